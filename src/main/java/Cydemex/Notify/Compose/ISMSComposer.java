/*
 * Adds the SMS side of composing: a message type set from a String or a TextMessageType, an
 * optional WAP URL, and personalised messages in which each destination number carries a String
 * array of values. Personalised destinations can be added, looked up, previewed, updated and
 * removed by number plus values or by message id.
 */
package Cydemex.Notify.Compose;

import Cydemex.Notify.Collections.PersonalisedValuesList;
import Cydemex.Notify.Enums.DestinationMode;
import Cydemex.Notify.Enums.NumberAddInfo;
import Cydemex.Notify.Enums.TextMessageType;
import Cydemex.Notify.Store.PersonalisedValues;

public interface ISMSComposer {
    void setMessageType(String messageType) throws Exception;
    void setMessageType(TextMessageType messageType) throws Exception;
    /**
     * The flag marks the message as personalised, which isPersonalised reads back.
     */
    void setMessage(String message, boolean isPersonalised) throws Exception;
    void setWapURL(String url) throws Exception;
    
    int getMessageCount() throws Exception;
    TextMessageType getMessageType() throws Exception;
    String getMessage() throws Exception;
    String[] getMessageVariables() throws Exception;
    /**
     * The second form adds a trim flag.
     */
    String[] getMessageVariables(boolean trim) throws Exception;
    int getMessageVariablesCount() throws Exception;
    String getWapURL() throws Exception;
    TextMessageType getDefaultMessageType() throws Exception;
    String[] getRegisteredSenderIds() throws Exception; //  returns registered sender ids as an array
    boolean isPersonalised() throws Exception;
    /**
     * Given only a destination it returns a String array; given values as an array or a
     * PersonalisedValues it returns a single String.
     */
    String[] getPersonalisedMessagePreview(String destination) throws Exception;
    String getPersonalisedMessagePreview(String destination, String[] messageValues) throws Exception;
    String getPersonalisedMessagePreview(String mobileNumber, PersonalisedValues messageValues) throws Exception;
    /**
     * Both forms take the same number and values, as do the two message id lookups below.
     */
    DestinationMode getDestinationWriteMode(String number, String[] personalisedValues) throws Exception;
    DestinationMode getPersonalisedDestinationWriteMode(String number, String[] personalisedValues) throws Exception;
    String getMessageId(String number, String[] personalisedValues) throws Exception;
    String getPersonalisedDestinationMessageId(String number, String[] personalisedValues) throws Exception;

    //  destinations
    NumberAddInfo addDestination(String number, String[] personalisedValues) throws Exception;
    NumberAddInfo addDestination(String number, String[] personalisedValues, String messageId) throws Exception;
    NumberAddInfo addDestination(String number, boolean throwEx, String[] personalisedValues) throws Exception;
    NumberAddInfo addDestination(String number, boolean throwEx, String[] personalisedValues, String messageId) throws Exception;
    NumberAddInfo addPersonalisedDestination(String number, String[] personalisedValues) throws Exception;
    NumberAddInfo addPersonalisedDestination(String number, String[] personalisedValues, String messageId) throws Exception;
    NumberAddInfo addPersonalisedDestination(String number, boolean throwEx, String[] personalisedValues) throws Exception;
    NumberAddInfo addPersonalisedDestination(String number, boolean throwEx, String[] personalisedValues, String messageId) throws Exception;

    boolean personalisedValuesExists(String number, String[] personalisedValues) throws Exception;
    boolean removePersonalisedValues(String destination, String[] personalisedValues) throws Exception;
    boolean removePersonalisedDestination(String destination, String[] personalisedValues) throws Exception;
    boolean removeDestination(String number, String[] personalisedValues) throws Exception;

    /**
     * One number yields a whole PersonalisedValuesList, while a message id yields a single String
     * array.
     */
    PersonalisedValuesList getPersonalisedValues(String number) throws Exception;
    String[] getPersonalisedValuesById(String messageId) throws Exception;

    //  actions
    boolean updatePersonalisedValues(String destination, String[] newPersonalisedValues) throws Exception;
    boolean updatePersonalisedValues(String number, String[] newPersonalisedValues, String newMessageId) throws Exception;
    boolean updatePersonalisedValues(String number, String[] newPersonalisedValues, String[] prePersonalisedValues) throws Exception;
    boolean updatePersonalisedValuesById(String messageId, String[] newPersonalisedValues) throws Exception;
}
