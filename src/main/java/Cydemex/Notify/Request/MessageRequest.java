/*
 * Adds sender, scheduling and per-destination editing to a compose request by forwarding each
 * override to the inherited _composer, cast to MessageComposer once assertComposer has run. No
 * state of its own is kept here, and results and exceptions come straight from the composer.
 * Subclasses still have to supply loadTemplates. getReferenceId is answered with the composer's
 * template id.
 */
package Cydemex.Notify.Request;

import Cydemex.Notify.Collections.MessageDestinationsList;
import Cydemex.Notify.Compose.IMessageComposer;
import Cydemex.Notify.Compose.ISchedule;
import Cydemex.Notify.Compose.MessageComposer;
import Cydemex.Notify.Store.AuthProfile;

import java.util.Date;
import java.util.List;

/**
 * Being abstract, this class is never created directly; a concrete subclass gives loadTemplates
 * and has to leave a MessageComposer in _composer, otherwise every cast below fails.
 */
public abstract class MessageRequest extends ComposeRequest 
                                     implements IMessageComposer, ISchedule
{
    public MessageRequest() {}    
    public MessageRequest(AuthProfile ap) throws Exception
    {
        super(ap);
    }    

    /**
     * The only abstract member declared here, so it is the one piece each subclass must supply
     * itself.
     */
    public abstract List<String> loadTemplates() throws Exception;

    @Override
    public void setSender(String sender) throws Exception
    {
        // assertComposer comes before the cast in each forwarding method, so whatever it checks
        // runs before _composer is used; dropping it from one method leaves that path without the
        // check.
        assertComposer();
        ((MessageComposer)_composer).setSender(sender);
    }

    @Override
    public String getSender() throws Exception 
    {
        assertComposer();
        return ((MessageComposer)_composer).getSender();
    }
    
    //ISchedule methods
    @Override
    public boolean schedule() throws Exception 
    {
        assertComposer();
        return ((MessageComposer)_composer).schedule();
    }
    @Override
    public boolean isScheduled() throws Exception
    {
        assertComposer();
        return ((MessageComposer)_composer).isScheduled();
    }
    @Override
    public Object[] getScheduleInfo() throws Exception 
    {
        assertComposer();
        return ((MessageComposer)_composer).getScheduleInfo();
    }
    @Override
    public void setScheduleDateTime(Date date) throws Exception
    {
        assertComposer();
        ((MessageComposer)_composer).setScheduleDateTime(date);
    }
    @Override
    public void setScheduleDateTime(Date date, String utcOffset) throws Exception
    {
        // The offset string, and in the next overload the region and city, are passed through
        // unchanged; their format and meaning are decided by MessageComposer.
        assertComposer();
        ((MessageComposer)_composer).setScheduleDateTime(date, utcOffset);
    }
    @Override
    public void setScheduleDateTime(Date date, String region, String city) throws Exception
    {
        assertComposer();
        ((MessageComposer)_composer).setScheduleDateTime(date, region, city);
    }
    @Override
    public void refreshScheduledDestinationsUpdate(MessageDestinationsList destsList) throws Exception 
    {
        assertComposer();
        ((MessageComposer)_composer).refreshScheduledDestinationsUpdate(destsList);
    }    
    @Override
    public void validateDestinationSenderName(String phoneNumber) throws Exception 
    {
        assertComposer();
        ((MessageComposer)_composer).validateDestinationSenderName(phoneNumber);
    }
    @Override
    public boolean removeDestinationById(String messageId) throws Exception 
    {
        // Destinations are addressed by message id; the boolean is whatever MessageComposer
        // reports for the removal or update.
        assertComposer();
        return ((MessageComposer)_composer).removeDestinationById(messageId);
    }
    @Override
    public boolean updateDestinationById(String messageId, String phoneNumber) throws Exception 
    {
        assertComposer();
        return ((MessageComposer)_composer).updateDestinationById(messageId, phoneNumber);
    }

    @Override
    public String getTemplateId() throws Exception {
        assertComposer();
        return ((MessageComposer)_composer).getTemplateId();
    }

    @Override
    public String getReferenceId() throws Exception {
        // Going through getTemplateId rather than the composer keeps the same assertComposer
        // check, and a subclass that overrides getTemplateId changes the reference id too.
        return this.getTemplateId();
    }
}
