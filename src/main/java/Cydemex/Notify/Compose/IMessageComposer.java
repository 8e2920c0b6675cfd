/*
 * Covers a message's sender: setting and reading it, and validating it against a destination
 * number.
 */
package Cydemex.Notify.Compose;

public interface IMessageComposer {
    void setSender(String sender) throws Exception;

    String getSender() throws Exception;

    void validateDestinationSenderName(String number) throws Exception;
}
