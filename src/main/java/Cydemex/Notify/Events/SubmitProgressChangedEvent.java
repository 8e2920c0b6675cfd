package Cydemex.Notify.Events;

import java.util.EventObject;

/**
 * Fired by a request as its submission progresses, with the percentage reached.
 */
public class SubmitProgressChangedEvent extends EventObject {
    private int _percentage;

    public SubmitProgressChangedEvent(Object source, int percentage) {
        super(source);
        this._percentage = percentage;
    }

    public int getPercentage() {
        return this._percentage;
    }
}
