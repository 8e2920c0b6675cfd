package Cydemex.Notify.Events;

/**
 * Listener for the submission progress of a request.
 */
public interface ISubmitProgressListener {
    void submitProgressChanged(SubmitProgressChangedEvent e);
}
