/*
 * Keeps the list of phone-number destinations for one outgoing message, together with the message
 * text and an optional delivery-status callback URL and content type. Each destination lives in
 * three structures that the add, remove and update paths keep in step: the ordered _destinations
 * list, _messageIdsMap for entries carrying a custom identifier, and _destinationsKeyMap, which
 * groups entries under their formatted number with the country code. Raw numbers are normalised
 * through formatPhoneNumber, which uses the user data when present, so duplicate checks and
 * lookups compare formatted numbers rather than the caller's text. Removing or renumbering a
 * scheduled entry does not simply drop it: a replacement entry in delete or update mode is written
 * back with the same identifier.
 */
package Cydemex.Notify.Compose;

import Cydemex.Notify.Collections.ComposerDestinationsList;
import Cydemex.Notify.Enums.DataContentType;
import Cydemex.Notify.Enums.DestinationMode;
import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Enums.NumberAddInfo;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Store.ComposerDestination;
import Cydemex.Notify.Store.UserData;
import Cydemex.Notify.Utils.MessageUtil;
import Cydemex.Notify.Utils.PhoneUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Subclasses share the destination bookkeeping here. The AuthProfile constructor requires an
 * authenticated profile; the no-argument one leaves _userData null until setUserData, so lookups
 * that need route data return null or throw.
 */
public abstract class Composer implements IComposer {
	
	protected String _message;
	protected String _notifyURL;
	protected DataContentType _notifyContentType;
	protected UserData _userData;
	/**
	 * Every entry in insertion order; updates re-append, so a renumbered entry moves to the end.
	 */
	protected List<ComposerDestination> _destinations;
	/**
	 * Custom identifier to entry, holding only entries whose identifier is non-empty; one entry
	 * per identifier.
	 */
	protected HashMap<String,ComposerDestination> _messageIdsMap;
	/**
	 * Formatted number to a map holding "countryCode" (String) and "destInfo" (the live List of
	 * entries for that number); the key is dropped once its list empties.
	 */
	protected HashMap<String,HashMap<String,Object>> _destinationsKeyMap;
	Date _scheduleDateTime;
	String _scheduleUTCOffset;
	/**
	 * Nothing in this class assigns it, so getCategory returns whatever another class stored, or
	 * null.
	 */
	MessageCategory _category;
	
	public static final String CUSTOM_DATA_LABEL = "data";
	/**
	 * Keys of the per-number maps in _destinationsKeyMap; "countryCode" also keys the country in
	 * formatPhoneNumber results.
	 */
	protected static final String __DEST_INFO_LABEL__ = "destInfo";
	protected static final String __DEST_COUNTRYCODE_LABEL__ = "countryCode";
	
	public Composer() {
		initCommonData();
	}
	
	public Composer(AuthProfile ap) throws Exception {
		if (ap == null)
			throw new Exception("Invalid client data for initialising message object.");
		if (!ap.authenticated())
			throw new Exception("User profile has not been authenticated.");
		_userData = ap.getUserData();
		initCommonData();
	}
	
	private void initCommonData() {
		_notifyURL = null;
		_message = null;
		// XML is the content type reported by getNotifyURLInfo until setNotifyURL stores another.
		_notifyContentType = DataContentType.DCT_XML;
		_messageIdsMap = new HashMap<String,ComposerDestination>();
		_destinationsKeyMap = new HashMap<String,HashMap<String,Object>>();
		_destinations = new ArrayList<ComposerDestination>();
	}
	
	public void setUserData(UserData ud) throws Exception {
		if (ud == null)
			throw new Exception("Invalid user data object.");
		_userData = ud;
	}
	
	@Override
	public int getDestinationsCount() {
		return _destinations.size();
	}

	@Override
	public MessageCategory getCategory() throws Exception {
		return _category;
	}

	@Override
	public String getDestinationCountry(String phoneNumber) throws Exception {
		if (_userData == null)
			return null;
		if (!destinationExists(phoneNumber))
			return null;
		// Formatting is non-throwing here; a number that passed destinationExists has already
		// formatted to a non-null map.
		HashMap<String,String> numberInfo = formatPhoneNumber(phoneNumber,false);
		String fmtdNumber = numberInfo.get("number");
		String countryCode = getDestinationCountryCode(fmtdNumber);
		if ((countryCode == null) || countryCode.isEmpty())
			return null;
		HashMap<String,HashMap<String,Object>> filters = _userData.getRouteFilters();
		if (!filters.containsKey(countryCode))
			return null;
		return filters.get(countryCode).get("countryName").toString();
	}

	@Override
	public String[] getDefaultTimeZone() throws Exception {
		if (_userData == null)
			return null;
		return _userData.getDefaultTimeZone();
	}

	@Override
	public DestinationMode getDestinationWriteMode(String phoneNumber) throws Exception {
		if ((phoneNumber == null) || phoneNumber.isEmpty())
			throw new Exception("Invalid phone number for destination mode.");
		if (!destinationExists(phoneNumber))
			throw new Exception(String.format("Phone number '%s' does not exist in destinations list.", phoneNumber));
		HashMap<String,String> numInfo = formatPhoneNumber(phoneNumber);
		String fmtdNumber = numInfo.get("number");
		List<ComposerDestination> destInfoList = getMappedDestinations(fmtdNumber);
		if (destInfoList.size() > 1)
			throw new Exception("There are multiple destination data information.");
		return destInfoList.get(0).getWriteMode();
	}

	@Override
	public DestinationMode getDestinationWriteModeById(String messageId) throws Exception {
		if ((messageId == null) || messageId.isEmpty())
			throw new Exception("Invalid message identifier for getting destination mode.");
		if (!_messageIdsMap.containsKey(messageId))
			throw new Exception(String.format("Message identifier '%s' does not exist.", messageId));
		return _messageIdsMap.get(messageId).getWriteMode();
	}

	@Override
	public String[] getDefaultDestinationCountry() throws Exception {
		if (_userData == null)
			throw new Exception("Default destination country has not been loaded.");
		HashMap<String,Object> defRouteInfo = _userData.getDefaultRouteInfo();
		String countryName = defRouteInfo.get("countryName").toString();
		String countryCode = defRouteInfo.get("countryCode").toString();
		String dialCode = defRouteInfo.get("dialCode").toString();
		return new String[]{countryName, countryCode, dialCode};
	}
	
	/**
	 * A number already in the key map uses the code stored when its group was first created;
	 * otherwise the code comes from formatting, and null is returned when formatting gives no
	 * result.
	 */
	protected String getDestinationCountryCode(String phoneNumber) throws Exception {
		String countryCode;
		if (formattedDestinationExists(phoneNumber)){
			countryCode = (String)_destinationsKeyMap
				.get(phoneNumber).get(__DEST_COUNTRYCODE_LABEL__);
		}
		else {
			HashMap<String,String> numberInfo = formatPhoneNumber(phoneNumber,false);
			if (numberInfo == null)
				return null;
			countryCode = numberInfo.get(__DEST_COUNTRYCODE_LABEL__);
		}
		return countryCode;
	}

	@Override
	public int addDestinationsFromTextStream(String str)
			throws Exception {
		if ((str == null) || str.isEmpty())
			throw new Exception("Invalid text stream for adding message destinations.");
		int addedCount = 0;
		List<String> validList = PhoneUtil.extractPhoneNumbers(str);
		if (validList != null)
			addedCount = addDestinationsFromCollection(validList,false);
		return addedCount;
	}
	
	@Override
	public int addDestinationsFromCollection(String[] phoneNumbers) throws Exception {
		return addDestinationsFromCollection(phoneNumbers,false);
	}
	
	@Override
	public int addDestinationsFromCollection(String[] phoneNumbers, boolean throwEx) throws Exception {
		// A null collection counts as nothing added unless throwEx asks for an exception.
		if (phoneNumbers == null) {
			if (!throwEx)
				return 0;
			throw new Exception("Invalid collection for adding destinations.");
		}
		int count = 0;
		for(String phoneNum : phoneNumbers) {
			if (addDestination(phoneNum,throwEx) == NumberAddInfo.NAI_OK)
				count++;
		}
		return count;
	}
	
	@Override
	public int addDestinationsFromCollection(List<String> phoneNumbers) throws Exception {
		return addDestinationsFromCollection(phoneNumbers,false);
	}
	
	@Override
	public int addDestinationsFromCollection(List<String> phoneNumbers, boolean throwEx) throws Exception {
		if (phoneNumbers == null) {
			if (!throwEx)
				return 0;
			throw new Exception("Invalid collection for adding destinations.");
		}
		int count = 0;
		for(String phoneNum : phoneNumbers) {
			if (addDestination(phoneNum,throwEx) == NumberAddInfo.NAI_OK)
				count++;
		}
		return count;
	}

	@Override
	public void setNotifyURL(String url, DataContentType contentType) throws Exception {
		// A null or empty URL turns notifications off by storing "", and the content type keeps
		// its previous value.
		if ((url == null) || url.isEmpty()) {
			_notifyURL = "";
			return;
		}
		// The type is checked before either field is written, so a rejected call leaves the
		// previous URL and type in place.
		if ((contentType != DataContentType.DCT_XML) && (contentType != DataContentType.DCT_JSON) 
				&& (contentType != DataContentType.DCT_WWW_URL_ENCODED))
			throw new Exception("Invalid data content format specifier for delivery status notifications.");
		_notifyURL = url;
		_notifyContentType = contentType;
	}

	@Override
	public List<String[]> getRouteCountries() throws Exception {
		if (_userData == null)
			return null;
		return _userData.getRouteCountries();
	}

	@Override
	public Object[] getNotifyURLInfo() {
		// {url, contentType}; the URL is null before setNotifyURL is first called and "" once
		// notifications are turned off.
		return new Object[] { _notifyURL, _notifyContentType };
	}

	@Override
	public boolean notifyDeliveries() {
		// Both null and "" mean no callback.
		return ((_notifyURL != null) && !_notifyURL.isEmpty());
	}
	
	/**
	 * Expects an already formatted number; raw input must go through formatPhoneNumber first or
	 * the lookup misses.
	 */
	protected boolean formattedDestinationExists(String phoneNumber) {
		if ((_destinationsKeyMap == null) || _destinationsKeyMap.isEmpty())
			return false;
		return _destinationsKeyMap.containsKey(phoneNumber);
	}
	
	@Override
	public boolean destinationExists(String phoneNumber) throws Exception {
		if ((phoneNumber == null) || phoneNumber.isEmpty())
			throw new Exception("Invalid reference to phone number for verifying destination existence.");
		HashMap<String,String> numberInfo = formatPhoneNumber(phoneNumber);
		if (numberInfo == null)
			return false;
		return formattedDestinationExists(numberInfo.get("number"));
	}

	@Override
	public NumberAddInfo addDestination(String phoneNumber) throws Exception {
		return addDestination(phoneNumber,true);
	}
	
	@Override
	public NumberAddInfo addDestination(String phoneNumber, String messageId) throws Exception {
		if ((messageId == null) || messageId.isEmpty())
			throw new Exception("Invalid custom message identifier for destination.");
		validateCustomMessageId(messageId,true);
		return addDestination(phoneNumber,true,messageId);
	}

	@Override
	public NumberAddInfo addDestination(String phoneNumber, boolean throwEx) throws Exception {
		return addDestination(phoneNumber, throwEx, null);
	}
	
	@Override
	public NumberAddInfo addDestination(String phoneNumber, boolean throwEx, String messageId) throws Exception {
		if ((phoneNumber == null) || phoneNumber.isEmpty()) {
			if (!throwEx)
				return NumberAddInfo.NAI_REJTD_INVALID;
			throw new Exception("Invalid value for adding message destination.");
		}
		if (!PhoneUtil.isValidPhoneNumber(phoneNumber)) {
			if (!throwEx)
				return NumberAddInfo.NAI_REJTD_INVALID;
			throw new Exception(String.format("'%s' is not a valid phone number.", phoneNumber));
		}
		NumberAddInfo NAI;
		if ((NAI = validateCustomMessageId(messageId,throwEx)) != NumberAddInfo.NAI_OK)
			return NAI;
		HashMap<String,String> fmtdNumberInfo = formatPhoneNumber(phoneNumber);
		if (fmtdNumberInfo == null) {
			if (!throwEx)
				return NumberAddInfo.NAI_REJTD_ROUTE;
			throw new Exception(String.format("'%s' is not a valid destination on permitted routes.", phoneNumber));
		}
		String fmtdPhoneNumber = fmtdNumberInfo.get("number");
		if (formattedDestinationExists(fmtdPhoneNumber)) {
			if (!throwEx)
				return NumberAddInfo.NAI_REJTD_EXISTS;
			throw new Exception(String.format("Phone number '%s' already exists.", phoneNumber));
		}
		// The formatted number, not the caller's text, is stored, together with the country code
		// from formatting.
		return addDestination(fmtdPhoneNumber, fmtdNumberInfo.get(__DEST_COUNTRYCODE_LABEL__),messageId,null);
	}
	
	/**
	 * Registers the identifier and list entry first; since addDestination(cd) throws on a
	 * duplicate identifier before touching anything, a rejected entry never reaches the key map.
	 * The country code is stored only when the number's group is created; later entries for that
	 * number keep the first code.
	 */
	protected void addDestination(ComposerDestination cd, String countryCode) throws Exception {
		addDestination(cd);
		String destination = cd.getPhoneNumber();
		if (_destinationsKeyMap.containsKey(destination)) {
			HashMap<String,Object> hm = _destinationsKeyMap.get(destination);
			@SuppressWarnings("unchecked")
			List<ComposerDestination> diList = (List<ComposerDestination>)hm.get(__DEST_INFO_LABEL__);
			diList.add(cd);
		}
		else {
			HashMap<String,Object> hm = new HashMap<String,Object>();
			List<ComposerDestination> diList = new ArrayList<ComposerDestination>();
			diList.add(cd);
			hm.put(__DEST_COUNTRYCODE_LABEL__, countryCode);
			hm.put(__DEST_INFO_LABEL__, diList);
			_destinationsKeyMap.put(destination, hm);
		}
	}
	
	protected void addDestination(ComposerDestination cd) throws Exception {
		String messageId = cd.getMessageId();
		// Entries without an identifier go only into the list and key map.
		if ((messageId != null) && !messageId.isEmpty()) {
			if (_messageIdsMap.containsKey(messageId))
				throw new Exception(String.format("Message identifier '%s' already exists.", messageId));
			_messageIdsMap.put(messageId, cd);
		}
		_destinations.add(cd);
	}
	
	/**
	 * Every entry goes under the one country code given; if one throws, the entries before it stay
	 * added.
	 */
	protected void addDestinationsList(List<ComposerDestination> compDestList, String countryCode) throws Exception {
		if (compDestList == null)
			throw new Exception("Invalid reference for adding composer destinations collection.");
		for(ComposerDestination cd : compDestList) {
			addDestination(cd,countryCode);
		}
	}
	
	/**
	 * Builds an unscheduled DM_ADD entry; failures surface as exceptions, so the only value
	 * returned is NAI_OK.
	 */
	protected NumberAddInfo addDestination(String phoneNumber, String countryCode, String messageId, Object data) throws Exception {
		ComposerDestination di = createComposerDestination(
				phoneNumber, messageId, DestinationMode.DM_ADD, data);
		addDestination(di,countryCode);
		return NumberAddInfo.NAI_OK;
	}
	
	protected ComposerDestination createComposerDestination(String phoneNumber, String msgId, DestinationMode mode, Object data) throws Exception {
		// Defaults scheduled to false.
		return createComposerDestination(phoneNumber,msgId,mode,data,false);
	}
	
	protected ComposerDestination createComposerDestination(String phoneNumber, String messageId,
			DestinationMode mode, Object data, boolean scheduled) throws Exception {
		HashMap<String,Object> hm = createDestinationMap(
				phoneNumber,messageId,mode,data,scheduled);
		return ComposerDestination.create(hm);
	}
	
	/**
	 * Collects the entry fields under the keys "phoneNumber", "messageId", "destMode", "data" and
	 * "scheduled" for ComposerDestination.create.
	 */
	protected HashMap<String,Object> createDestinationMap(String phoneNumber, String messageId,
			DestinationMode mode, Object data, boolean scheduled) throws Exception {
		HashMap<String,Object> hm = new HashMap<String,Object>();
		hm.put("phoneNumber",phoneNumber);
		hm.put("messageId",messageId);
		hm.put("destMode",mode);
		hm.put("data",data);
		hm.put("scheduled",scheduled);
		return hm;
	}
	
	/**
	 * Returns false when cd is not in _destinations. Drops the number's key map entry once its
	 * list empties, so formattedDestinationExists stops reporting it. An entry without a number,
	 * as removeDestinationById leaves on a scheduled message, was never in the key map.
	 */
	protected boolean removeDestination(ComposerDestination cd) throws Exception {
		if (!_destinations.contains(cd))
			return false;
		String messageId = cd.getMessageId();
		String phoneNumber = cd.getPhoneNumber();
		if ((messageId != null) && !messageId.isEmpty()) {
			if (_messageIdsMap.containsKey(messageId)) {
				_messageIdsMap.remove(messageId);
			}
		}
		if (phoneNumber != null) {
			// The live list from the key map is changed directly, so the group shrinks along with
			// _destinations.
			List<ComposerDestination> compDestList = getMappedDestinations(phoneNumber);
			compDestList.remove(cd);
			if (compDestList.isEmpty()) {
				_destinationsKeyMap.remove(phoneNumber);
			}
		}
		_destinations.remove(cd);
		return true;
	}

	@Override
	public boolean removeDestination(String phoneNumber)
			throws Exception {
		if ((phoneNumber == null) || (phoneNumber.isEmpty()))
			throw new Exception("Invalid phone number for removing message destination.");
		if (!destinationExists(phoneNumber))
			throw new Exception(String.format("Phone number '%s' does not exist.", phoneNumber));
		HashMap<String,String> numberInfo = formatPhoneNumber(phoneNumber);
		String fmtdNumber = numberInfo.get("number");
		List<ComposerDestination> destInfoList = getMappedDestinations(fmtdNumber);
		// The live group list is passed, and removeDestinationsList walks it while removals shrink
		// it.
		removeDestinationsList(fmtdNumber,destInfoList);
		return true;
	}
	
	@Override
	public boolean removeDestinationById(String messageId) throws Exception {
		if ((messageId == null) || messageId.isEmpty())
			throw new Exception("Invalid message identifier for removing destination.");
		if (!messageIdExists(messageId))
			throw new Exception(String.format("Message identifier '%s' does not exist.", messageId));
		ComposerDestination cd = getComposerDestinationById(messageId);
		return removeDestination(cd);
	}
	
	/**
	 * Walks the list from its end because each removeDestination call deletes from this same live
	 * list; a forward index would skip entries. The country code is read before the loop since
	 * removing the last entry drops the number's key map entry. Scheduled entries are replaced by
	 * DM_DELETE copies with the same number, identifier and data. These copies are added only
	 * after all removals have freed their identifiers, because re-adding earlier would hit the
	 * duplicate-identifier throw. E.g. group [A scheduled, B unscheduled] ends as [A in DM_DELETE
	 * mode], with B gone.
	 */
	protected void removeDestinationsList(String phoneNumber, List<ComposerDestination> destsList) throws Exception {
		if (destsList.size() > 0) {
			List<ComposerDestination> replaceList = new ArrayList<ComposerDestination>();
			String countryCode = getDestinationCountryCode(phoneNumber);
			int count = destsList.size();
			while (count > 0) {
				count--;
				ComposerDestination compDest = destsList.get(count);
				if (compDest.isScheduled()) {
					String destination = compDest.getPhoneNumber();
					String messageId = compDest.getMessageId();
					Object data = compDest.getData();
					ComposerDestination newCompDest = createComposerDestination(
							destination,messageId,DestinationMode.DM_DELETE,data,true);
					// Built while walking backwards, so replacements go back in reverse of their
					// former order.
					replaceList.add(newCompDest);
				}
				removeDestination(compDest);
			}
			if (replaceList.size() > 0)
				addDestinationsList(replaceList,countryCode);
		}
	}
	
	/**
	 * Expects an identifier present in _messageIdsMap whose entry has a number; the result is that
	 * number's live group list.
	 */
	protected List<ComposerDestination> getDestinationInfoContainerById(String messageId) throws Exception {
		ComposerDestination di = _messageIdsMap.get(messageId);
		String phoneNumber = di.getPhoneNumber();
		return getMappedDestinations(phoneNumber);
	}
	
	/**
	 * Returns the list stored in the key map itself, not a copy, so changes through it alter the
	 * bookkeeping; throws when the number has no group.
	 */
	protected List<ComposerDestination> getMappedDestinations(String fmtdPhoneNumber) throws Exception {
		if ((fmtdPhoneNumber == null) || fmtdPhoneNumber.isEmpty())
			throw new Exception("Invalid phone number for destination data container.");
		if (!_destinationsKeyMap.containsKey(fmtdPhoneNumber))
			throw new Exception(String.format("'%s' does not exist in the destinations list.", fmtdPhoneNumber));
		@SuppressWarnings("unchecked")
		List<ComposerDestination> destInfo = 
			(List<ComposerDestination>)_destinationsKeyMap.get(fmtdPhoneNumber).get(__DEST_INFO_LABEL__);
		return destInfo;
	}
	
	protected ComposerDestination getMappedDestinationById(String messageId) throws Exception {
		if ((messageId == null) || messageId.isEmpty())
			throw new Exception("Invalid message identifier for composer destination.");
		if (!_messageIdsMap.containsKey(messageId))
			throw new Exception(String.format("Message identifier '%s' does not exist.", messageId));
		return _messageIdsMap.get(messageId);
	}
	
	protected ComposerDestination getComposerDestinationById(String messageId) throws Exception {
		return getMappedDestinationById(messageId);
	}
	
	protected List<ComposerDestination> getComposerDestinations(String phoneNumber) throws Exception {
		return getMappedDestinations(phoneNumber);
	}
	
	/**
	 * Checks run in order: already used, length outside
	 * CUSTOM_MSGID_MIN_LEN..CUSTOM_MSGID_MAX_LEN, then pattern. Each failure either returns its
	 * rejection code or throws, depending on throwEx.
	 */
	protected NumberAddInfo validateCustomMessageId(String messageId, boolean throwEx) throws Exception {
		// if custom identifier does not exist, no exception must be thrown.
		if ((messageId == null) || messageId.isEmpty()) {
			return NumberAddInfo.NAI_OK;
		}
		if (_messageIdsMap.containsKey(messageId)) {
			if (!throwEx)
				return NumberAddInfo.NAI_REJTD_MSGID_EXISTS;
			throw new Exception(String.format("Message identifier '%s' already exists.", messageId));
		}
		if ((messageId.length() < MessageUtil.CUSTOM_MSGID_MIN_LEN) ||
			(messageId.length() > MessageUtil.CUSTOM_MSGID_MAX_LEN)) {
			if (!throwEx)
				return NumberAddInfo.NAI_REJTD_MSGID_LENGTH;
			throw new Exception("Invalid length of message identifier.");
		}
		// The pattern is letters, digits and hyphen repeated at least CUSTOM_MSGID_MIN_LEN times.
		if (!MessageUtil.isRegexMatch(
				String.format("[%s]{%s,}",
						"A-Za-z0-9-",
						MessageUtil.CUSTOM_MSGID_MIN_LEN), messageId)) {
			if (!throwEx)
				return NumberAddInfo.NAI_REJTD_MSGID_INVALID;
			throw new Exception(String.format("Message identifier '%s' is not in the correct format.", messageId));
		}
		return NumberAddInfo.NAI_OK;
	}
	
	@Override
	public ComposerDestinationsList getDestinations() throws Exception {
		return new ComposerDestinationsList(_destinations);
	}

	@Override
	public String getMessageId(String phoneNumber) throws Exception {
		if ((phoneNumber == null) || (phoneNumber.isEmpty()))
			throw new Exception("Invalid phone number for destination message identifier.");
		HashMap<String,String> numberInfo = formatPhoneNumber(phoneNumber);
		if (numberInfo == null)
			return null;
		String fmtdNumber = numberInfo.get("number");
		if (!formattedDestinationExists(fmtdNumber))
			throw new Exception(String.format("Destination '%s' does not exist in the message destinations list.", phoneNumber));
		List<ComposerDestination> destInfoList = getMappedDestinations(fmtdNumber);
		if (destInfoList.size() > 1)
			throw new Exception(String.format("There are multiple composer destinations for phone number '%s'.", fmtdNumber));
		return destInfoList.get(0).getMessageId();
	}
	
	@Override
	public boolean messageIdExists(String messageId) throws Exception {
		if ((messageId == null) || messageId.isEmpty())
			throw new Exception("Invalid reference for verifying message identifier.");
		return _messageIdsMap.containsKey(messageId);
	}
	
	/**
	 * Without user data the number is passed to UserData.createDestinationCountryMap with no route
	 * data; otherwise the user data's own formatting rules apply.
	 */
	protected HashMap<String,String> formatPhoneNumber(String phoneNumber, boolean throwEx) throws Exception {
		if (_userData == null) {
			return UserData.createDestinationCountryMap(phoneNumber, null);
		}
		return _userData.formatPhoneNumber(phoneNumber,throwEx);
	}
	
	/**
	 * Unlike formatPhoneNumber, an unformattable number throws instead of giving null.
	 */
	protected String getFormattedPhoneNumber(String phoneNumber) throws Exception {
		if (phoneNumber == null || phoneNumber.isEmpty())
			throw new Exception("Invalid reference to phone number for destination message identifier.");
		HashMap<String,String> numberInfo = formatPhoneNumber(phoneNumber);
		if (numberInfo == null)
			throw new Exception("Invalid or unsupported phone number.");
		return numberInfo.get("number");
	}
	
	/**
	 * The single-argument form never asks the formatter to throw.
	 */
	protected HashMap<String,String> formatPhoneNumber(String phoneNumber) throws Exception {
		return formatPhoneNumber(phoneNumber,false);
	}
	
	@Override
	public void clearDestinations() {
		_messageIdsMap.clear();
		_destinations.clear();
		_destinationsKeyMap.clear();
	}

	@Override
	public void setDefaultNumberPrefix(String dialCode) throws Exception {
		if (_userData == null)
			throw new Exception("Authentication request has not been performed.");
		_userData.setDefaultDialCode(dialCode);
	}

	@Override
	public String getDefaultNumberPrefix() {
		return _userData == null ? null : _userData.getDefaultDialCode();
	}
	
	@Override
	public void setMessage(String message) throws Exception {
		if ((message == null) || message.isEmpty())
			throw new Exception("Invalid message text or label.");
		_message = message;
	}

	@Override
	public String getMessage() {
		return _message;
	}
	
	/**
	 * Both numbers must format; the result holds the two formatting maps under "pre" and "new" so
	 * callers can read each "number" and "countryCode".
	 */
	protected HashMap<String,Object> validateDestinationUpdate(String prePhoneNumber, String newPhoneNumber) throws Exception {
		if ((prePhoneNumber == null) || prePhoneNumber.isEmpty())
			throw new Exception("Invalid reference to previous phone number for updating destination.");
		if ((newPhoneNumber == null) || newPhoneNumber.isEmpty())
			throw new Exception("Invalid reference to new phone number for updating destination.");
		HashMap<String,String> preNumInfo = formatPhoneNumber(prePhoneNumber);
		HashMap<String,String> newNumInfo = formatPhoneNumber(newPhoneNumber);
		if (preNumInfo == null)
			throw new Exception("Invalid or unsupported previous phone number for updating destination.");
		if (newNumInfo == null)
			throw new Exception("Invalid or unsupported new phone number for updating destination.");
		HashMap<String,Object> numInfoData = new HashMap<String,Object>();
		numInfoData.put("pre", preNumInfo);
		numInfoData.put("new", newNumInfo);
		return numInfoData;
	}
	
	@Override
	public boolean updateDestinationById(String messageId, String newPhoneNumber) throws Exception {
		if ((messageId == null) || messageId.isEmpty())
			throw new Exception("Invalid message identifier for updating destination.");
		if (!messageIdExists(messageId))
			throw new Exception(String.format("Message Id '%s' does not exist.", messageId));
		if ((newPhoneNumber == null) || newPhoneNumber.isEmpty()
				|| !PhoneUtil.isValidPhoneNumber(newPhoneNumber))
			throw new Exception("Invalid phone number for updating destination.");
		HashMap<String,String> numInfo = formatPhoneNumber(newPhoneNumber);
		if (numInfo != null) {
			ComposerDestination cd = getComposerDestinationById(messageId);
			return updateDestination(cd,numInfo.get("number"));
		}
		return false;
	}
	
	@Override
	public boolean updateDestination(String prePhoneNumber, String newPhoneNumber) throws Exception {
		HashMap<String,Object> numInfoData = validateDestinationUpdate(
			prePhoneNumber,newPhoneNumber);
		String preFmtdNumber = ((HashMap<String,String>)numInfoData.get("pre")).get("number");
		String newFmtdNumber = ((HashMap<String,String>)numInfoData.get("new")).get("number");
		List<ComposerDestination> destsList = getMappedDestinations(preFmtdNumber);
		if (destsList.size() > 0) {
			int count = destsList.size();
			// Walks backwards because each updateDestination call removes the entry from this same
			// live list.
			while (count > 0) {
				count--;
				ComposerDestination compDest = destsList.get(count);
				updateDestination(compDest,newFmtdNumber);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Expects a formatted number and formats it again to get its country code. The replacement
	 * keeps the identifier, data and scheduled flag; a scheduled entry switches to DM_UPDATE,
	 * while others keep their mode. It is built before removal, but added only after
	 * removeDestination frees the identifier, so the duplicate check passes. If cd is not in the
	 * list, nothing is added and false is returned.
	 */
	protected boolean updateDestination(ComposerDestination cd, String newPhoneNumber) throws Exception {
		HashMap<String,String> numInfo = formatPhoneNumber(newPhoneNumber);
		String countryCode = numInfo.get("countryCode");
		Object destData = cd.getData();
		String messageId = cd.getMessageId();
		boolean scheduled = cd.isScheduled();
		DestinationMode destMode = cd.getWriteMode();
		if (scheduled)
			destMode = DestinationMode.DM_UPDATE;
		ComposerDestination newCompDest = createComposerDestination(
			newPhoneNumber,messageId,destMode,destData,scheduled);
		if (removeDestination(cd)){
			addDestination(newCompDest,countryCode);
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the stored formatted number; throws for an empty or unknown identifier.
	 */
	protected String getPhoneNumberFromMessageId(String messageId) throws Exception {
		if ((messageId == null) || messageId.isEmpty())
			throw new Exception("Invalid message identifier for getting destination phone number.");
		if (!_messageIdsMap.containsKey(messageId))
			throw new Exception(String.format("Message identifier '%s' does not exist.", messageId));
		return _messageIdsMap.get(messageId).getPhoneNumber();
	}
}
