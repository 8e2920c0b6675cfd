package Cydemex.Notify.Compose;

import Cydemex.Notify.Enums.MessageCategory;

/**
 * Interactive data service message, composed as a text message of category MC_USSD.
 */
public class USSDComposer extends SMSComposer {

    public USSDComposer() {
        super();
        _category = MessageCategory.MC_USSD;
    }
}
