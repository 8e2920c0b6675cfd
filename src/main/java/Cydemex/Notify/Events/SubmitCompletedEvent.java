package Cydemex.Notify.Events;

import java.util.EventObject;

/**
 * Fired by a request once its submission has completed.
 */
public class SubmitCompletedEvent extends EventObject {
    public SubmitCompletedEvent(Object source) {
        super(source);
    }
}
