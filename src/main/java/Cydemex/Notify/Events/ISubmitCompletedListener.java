package Cydemex.Notify.Events;

/**
 * Listener for the completion of a request submission.
 */
public interface ISubmitCompletedListener {
    void submitCompleted(SubmitCompletedEvent e);
}
