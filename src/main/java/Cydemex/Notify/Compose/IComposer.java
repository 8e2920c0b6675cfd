/*
 * Declares how a message is built up: adding destination numbers one at a time or in bulk,
 * finding, updating and removing them by number or by destination id, and setting the message
 * text, default number prefix and delivery notification URL.
 */
package Cydemex.Notify.Compose;

import Cydemex.Notify.Collections.ComposerDestinationsList;
import Cydemex.Notify.Enums.DataContentType;
import Cydemex.Notify.Enums.DestinationMode;
import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Enums.NumberAddInfo;

import java.util.List;

public interface IComposer {
    //  destinations
    NumberAddInfo addDestination(String number) throws Exception;
    /**
     * The addDestination overloads add an optional throwEx flag and an optional custom message id
     * to the number.
     */
    NumberAddInfo addDestination(String number, boolean throwEx) throws Exception;
    NumberAddInfo addDestination(String number, String customMessageId) throws Exception;
    NumberAddInfo addDestination(String number, boolean throwEx, String customMessageId) throws Exception;

    /**
     * Takes every number in one String, while the addDestinationsFromCollection overloads take an
     * array or a List; all return an int rather than a NumberAddInfo per number.
     */
    int addDestinationsFromTextStream(String numbers) throws Exception;
    int addDestinationsFromCollection(String[] numbers) throws Exception;
    int addDestinationsFromCollection(String[] numbers, boolean throwEx) throws Exception;
    int addDestinationsFromCollection(List<String> numbers) throws Exception;
    int addDestinationsFromCollection(List<String> numbers, boolean throwEx) throws Exception;

    String getDestinationCountry(String number) throws Exception;
    String[] getDefaultDestinationCountry() throws Exception;
    String[] getDefaultTimeZone() throws Exception;

    ComposerDestinationsList getDestinations() throws Exception; //  returns destination details
    int getDestinationsCount() throws Exception;    //  returns number of specified destinations
    /**
     * Write mode, removal and update each come in a by-number and a by-id form, so a destination
     * can be reached through either key.
     */
    DestinationMode getDestinationWriteMode(String number) throws Exception;
    DestinationMode getDestinationWriteModeById(String destinationId) throws Exception;
    boolean destinationExists(String number) throws Exception;
    void clearDestinations() throws Exception;
    boolean removeDestination(String number) throws Exception;
    boolean removeDestinationById(String destId) throws Exception;

    //  content
    void setMessage(String message) throws Exception;

    //  common
    String getMessage() throws Exception;
    void setDefaultNumberPrefix(String numPrefix) throws Exception;
    String getDefaultNumberPrefix() throws Exception;
    MessageCategory getCategory() throws Exception;
    /**
     * Takes a number and returns a String message id, while messageIdExists checks an id.
     */
    String getMessageId(String number) throws Exception;
    boolean messageIdExists(String id) throws Exception;
    Object[] getNotifyURLInfo() throws Exception;
    List<String[]> getRouteCountries() throws Exception;
    boolean notifyDeliveries() throws Exception;

    //  actions
    void setNotifyURL(String url, DataContentType type) throws Exception;
    boolean updateDestination(String number, String newNumber) throws Exception;
    boolean updateDestinationById(String destId, String newNumber) throws Exception;
}
