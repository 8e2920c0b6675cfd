/*
 * Composes messages that can be scheduled, and switches destination handling between a plain and a
 * scheduled mode according to the _isScheduled flag. For a loaded scheduled message, destinations
 * come from a MessageDestinationsReader over string data, and later updates are replayed through
 * refreshScheduledDestinationsUpdate. Removals and updates of scheduled entries are recorded as
 * destinations marked DM_DELETE or DM_UPDATE rather than simply edited. Before sending,
 * validateDestinationSenderName checks the sender against per-country route filters and the
 * account's registered senders from _userData. Schedule date, time and offset are held in a shared
 * Schedule instance.
 */
package Cydemex.Notify.Compose;

import Cydemex.Notify.Build.Reader.MessageDestinationsReader;
import Cydemex.Notify.Collections.MessageDestinationsList;
import Cydemex.Notify.Enums.DestinationMode;
import Cydemex.Notify.Enums.DestinationStatus;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Store.ComposerDestination;
import Cydemex.Notify.Store.MessageDestination;
import Cydemex.Notify.Utils.MessageUtil;
import Cydemex.Notify.Utils.PhoneUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public abstract class MessageComposer extends Composer implements IMessageComposer, ISchedule {

    protected String _sender;
    protected String _templateId;
    /**
     * Holds the requested send time and offset; setting a time here does not change _isScheduled,
     * which marks a message loaded as already scheduled.
     */
    protected Schedule _scheduler = new Schedule();
    /**
     * Package-private so that factory methods in this package, such as VoiceComposer.create, can
     * set it directly; no setter exists here.
     */
    boolean _isScheduled = false;

    public MessageComposer() {
        super();
        _sender = null;
        _templateId = null;
    }

    /**
     * Same as the default constructor but passes the profile to Composer, which may throw.
     */
    public MessageComposer(AuthProfile ap) throws Exception {
        super(ap);
        _sender = null;
        _templateId = null;
    }

    @Override
    public String getSender() {
        return _sender;
    }

    @Override
    public void setSender(String sender) throws Exception {
        if (sender == null || sender.isEmpty()) {
            throw new Exception("Missing or invalid message sender identifier.");
        }
        _sender = sender;

    }

    @Override
    public String getTemplateId() {
        return _templateId;
    }

    @Override
    public String getReferenceId() {
        return getTemplateId();
    }

    @Override
    public Object[] getScheduleInfo() {
        Date dateTime = _scheduler.getDateTime();
        String offset = _scheduler.getUTCOffset();
        return new Object[]{dateTime, offset};
    }

    @Override
    public boolean schedule() {
        return (_scheduler.getDateTime() != null);
    }

    @Override
    public boolean isScheduled() throws Exception {
        return _isScheduled;
    }

    /**
     * Replaces all current destinations with those parsed from data and returns how many were
     * added; data must be a non-empty String and the message must already be flagged as scheduled.
     */
    public static int populateScheduledDestinations(MessageComposer mc, Object data) throws Exception {
        if (mc == null) {
            throw new Exception("Invalid message object reference for populating scheduled destinations.");
        }
        if (!mc.isScheduled()) {
            throw new Exception("Message has not been scheduled for populating destinations.");
        }
        if (data == null || !(data instanceof String) || ((String) data).isEmpty()) {
            throw new Exception("Invalid data for populating message destinations.");
        }
        // Clearing first means a second call replaces the list instead of appending duplicates.
        mc.clearDestinations();
        return readScheduledDestinations(mc, data);
    }

    private static int readScheduledDestinations(Composer mc, Object data) throws Exception {
        MessageDestinationsReader dr = new MessageDestinationsReader();
        dr.setData(data);
        int destsCount = 0;
        MessageDestination md;
        while ((md = dr.getNextItem()) != null) {
            String messageId = md.getMessageId();
            String phoneNumber = md.getPhoneNumber();
            Object destData = md.getData();

            // Loaded entries start with mode DM_NONE and the scheduled flag set, so later edits
            // can tell them from newly added ones.
            ComposerDestination compDest = mc.createComposerDestination(phoneNumber, messageId, DestinationMode.DM_NONE, destData, true);
            // add this to destinations
            // country code
            String countryCode = null;
            // A number that cannot be formatted still becomes a destination, with a null country
            // code.
            HashMap<String, String> numberInfo = mc.formatPhoneNumber(phoneNumber);
            if (numberInfo != null) {
                countryCode = numberInfo.get("countryCode");
            }
            mc.addDestination(compDest, countryCode);
            destsCount++;
        }
        return destsCount;
    }

    @Override
    public void refreshScheduledDestinationsUpdate(MessageDestinationsList destsList) throws Exception {
        if (destsList == null) {
            throw new Exception("Invalid object reference to message destinations collection.");
        }
        if (!isScheduled()) {
            throw new Exception("The message has not been scheduled for refreshing updated destinations.");
        }
        for (MessageDestination mDest : destsList) {
            if (mDest.getStatus() == DestinationStatus.DS_SCHEDULE_DELETED) {
                removeDestination(mDest);
            } else {
                resetScheduledDestination(mDest.getMessageId());
            }
        }
    }

    /**
     * Rebuilds an existing destination with the same phone number and data but mode DM_NONE,
     * clearing any pending update or delete mark; the country code is looked up before the old
     * entry is removed and the new one added.
     */
    private void resetScheduledDestination(String messageId) throws Exception {
        if (messageId == null) {
            throw new Exception("Invalid message identifier for resetting destination mode.");
        }
        if (!_messageIdsMap.containsKey(messageId)) {
            throw new Exception(String.format("Message identifier '%s' does not exist.", messageId));
        }
        ComposerDestination preCompDest = getMappedDestinationById(messageId);
        String phoneNumber = preCompDest.getPhoneNumber();
        Object data = preCompDest.getData();

        ComposerDestination newCompDest = createComposerDestination(phoneNumber, messageId, DestinationMode.DM_NONE, data, true);
        String countryCode = getDestinationCountryCode(phoneNumber);
        removeDestination(preCompDest);
        addDestination(newCompDest, countryCode);

    }

    /**
     * Returns false when the message id is unknown or maps to no destination, otherwise the result
     * of removing the mapped ComposerDestination.
     */
    private boolean removeDestination(MessageDestination md) throws Exception {
        if (!isScheduled()) {
            throw new Exception("Message destination objects can only be removed from loaded scheduled messages.");
        }
        String messageId = md.getMessageId();
        if (_messageIdsMap.containsKey(messageId)) {
            ComposerDestination cd = getMappedDestinationById(messageId);
            if (cd != null) {
                return removeDestination(cd);
            }
        }
        return false;
    }

    @Override
    public boolean removeDestinationById(String messageId) throws Exception {
        if (!isScheduled()) {
            return super.removeDestinationById(messageId);
        } else {
            if (messageIdExists(messageId)) {
                ComposerDestination cd = getComposerDestinationById(messageId);
                ComposerDestination tempCd = null;
                if (cd.isScheduled()) {
                    // a scheduled destination is replaced by one flagged for deletion
                    tempCd = createComposerDestination(null, messageId, DestinationMode.DM_DELETE, null, true);

                }
                removeDestination(cd);
                if (tempCd != null) {
                    addDestination(tempCd);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean updateDestinationById(String messageId, String phoneNumber) throws Exception {
        if (!isScheduled()) {
            return super.updateDestinationById(messageId, phoneNumber);
        } else {
            if (phoneNumber == null || phoneNumber.isEmpty() || !PhoneUtil.isValidPhoneNumber(phoneNumber)) {
                throw new Exception("Invalid phone number for updating message destination.");
            }

            HashMap<String, String> numInfo = formatPhoneNumber(phoneNumber, true);
            String fmtdNumber = numInfo.get("number");
            String countryCode = numInfo.get("countryCode");

            if (messageIdExists(messageId)) {
                ComposerDestination cd = getComposerDestinationById(messageId);
                return updateDestination(cd, fmtdNumber);
            } else {
                ComposerDestination cd = createComposerDestination(fmtdNumber, messageId, DestinationMode.DM_UPDATE, null, true);
                addDestination(cd, countryCode);
                return true;
            }
        }
    }

    @Override
    protected HashMap<String, Object> createDestinationMap(String phoneNumber, String messageId, DestinationMode mode, Object data, boolean scheduled) throws Exception {
        if ((messageId == null || messageId.isEmpty()) && isScheduled()) {
            messageId = generateMessageId();
        }
        return super.createDestinationMap(phoneNumber, messageId, mode, data, scheduled);
    }

    private String generateMessageId() {
        String messageId;
        // Draws again on the rare chance the UUID is already a key in _messageIdsMap.
        do {
            messageId = UUID.randomUUID().toString();
        } while (_messageIdsMap.containsKey(messageId));
        return messageId;
    }

    @Override
    protected HashMap<String, Object> validateDestinationUpdate(String prePhoneNumber, String newPhoneNumber) throws Exception {
        if (prePhoneNumber == null || prePhoneNumber.isEmpty()) {
            throw new Exception("Invalid reference to previous phone number for updating destination.");
        }
        if (newPhoneNumber == null || newPhoneNumber.isEmpty()) {
            throw new Exception("Invalid reference to new phone number for updating destination.");
        }
        HashMap<String, String> preNumInfo = formatPhoneNumber(prePhoneNumber);
        HashMap<String, String> newNumInfo = formatPhoneNumber(newPhoneNumber);
        if (preNumInfo == null) {
            throw new Exception("Invalid or unsupported previous phone number for updating destination.");
        }
        if (newNumInfo == null) {
            throw new Exception("Invalid or unsupported new phone number for updating destination.");
        }
        // A scheduled message may lack the old number locally or already hold the new one, so
        // these list checks are skipped.
        if (!isScheduled()) {
            if (!formattedDestinationExists(preNumInfo.get("number"))) {
                throw new Exception(String.format("Phone number '%s' does not exist in the destinations list.", prePhoneNumber));
            }
            if (formattedDestinationExists(newNumInfo.get("number"))) {
                throw new Exception(String.format("Phone number '%s' alrady exists in the destinations list.", newPhoneNumber));
            }
        }
        HashMap<String, Object> numInfoData = new HashMap<String, Object>();
        numInfoData.put("pre", preNumInfo);
        numInfoData.put("new", newNumInfo);
        return numInfoData;
    }

    /**
     * Throws when the route filter for the destination's country requires a registered sender and
     * none matches, or when it forbids numeric senders. Does nothing if the number cannot be
     * formatted, no user data is loaded, no sender is set (a voice sender is optional), or the
     * number is not in the list.
     */
    @Override
    public void validateDestinationSenderName(String phoneNumber) throws Exception {
        HashMap<String, String> numberInfo = formatPhoneNumber(phoneNumber);
        if (numberInfo == null) {
            return;
        }
        String fmtdNumber = numberInfo.get("number");
        if (_userData != null && _sender != null && formattedDestinationExists(fmtdNumber)) {
            String countryCode = (String) _destinationsKeyMap.get(fmtdNumber).get(__DEST_COUNTRYCODE_LABEL__);
            HashMap<String, HashMap<String, Object>> routeFilters = _userData.getRouteFilters();
            if (countryCode != null && !countryCode.isEmpty() && routeFilters.containsKey(countryCode)) {
                String countryName = routeFilters.get(countryCode).get("countryName").toString();
                // The route filter must hold Boolean values under "registerSender" and
                // "numericSenderAllowed", as they are unboxed directly.
                boolean regSender = (boolean) routeFilters.get(countryCode).get("registerSender");
                if (regSender) {
                    checkSenderRegistration(countryCode, countryName);
                }
                if (MessageUtil.isNumericSender(_sender)) {
                    // the sender name appears to be numeric, test whether it is allowed
                    boolean numericSenderAllowed = (boolean) routeFilters.get(countryCode).get("numericSenderAllowed");
                    if (!numericSenderAllowed) {
                        throw new Exception(String.format("Numeric message sender are not allowed in sending messages to '%s'.", countryName));
                    }
                }
            }
        }
    }

    // checks whether the sender is registered for the message category and the given country
    private void checkSenderRegistration(String countryCode, String countryName) throws Exception {
        HashMap<String, Object> senders = _userData.getMessageSenders();
        String categoryLabel = MessageUtil.getMessageCategoryLabel(_category);
        boolean senderMatched = false;
        if (senders != null && senders.containsKey(categoryLabel)) {
            HashMap<String, Object> sendersList = (HashMap<String, Object>) senders.get(categoryLabel);
            for (String senderName : sendersList.keySet()) {
                boolean caseSensitive = (boolean) ((HashMap<String, Object>) sendersList.get(senderName)).get("sensitive");
                String[] countryCodes = (String[]) ((HashMap<String, Object>) sendersList.get(senderName)).get("countryCodes");
                if (isMessageSenderMatch(senderName, caseSensitive) && senderCountryCodeExists(countryCodes, countryCode)) {
                    senderMatched = true;
                    break;
                }
            }
            if (!senderMatched) {
                throw new Exception(String.format("Message sender '%s' is not permitted for sending messages to %s.", _sender, countryName));
            }
        } else {
            throw new Exception(String.format("Message sender name '%s' is not permitted for sending messages to %s. Please make a request from your account.", _sender, countryName));
        }
    }

    // checks whether the given country code is in the list (case insensitive)
    private boolean senderCountryCodeExists(String[] countryCodes, String testCode) {
        for (String code : countryCodes) {
            if (code.equalsIgnoreCase(testCode)) {
                return true;
            }
        }
        return false;
    }

    // compares the _sender and testSender whether or not they match (case sensitive, insensitive)
    private boolean isMessageSenderMatch(String testSender, boolean caseSensitive) {
        return (caseSensitive) ? _sender.equals(testSender) : _sender.equalsIgnoreCase(testSender);
    }

    @Override
    public void setScheduleDateTime(Date dateTime) throws Exception {
        _scheduler.setScheduleDateTime(dateTime);
    }

    @Override
    public void setScheduleDateTime(Date dateTime, String utcOffset) throws Exception {
        _scheduler.setScheduleDateTime(dateTime, utcOffset);
    }

    @Override
    public void setScheduleDateTime(Date dateTime, String region, String city) throws Exception {
        _scheduler.setScheduleDateTime(dateTime, region, city);
    }
}
