/*
 * Builds SMS messages whose text may contain {$name} variables, and in personalised mode stores,
 * for each destination number, one or more arrays of values that fill those variables in order.
 * setMessage fixes the text and the personalised flag. The addDestination overloads validate and
 * format a number, then hand the entry to the storage inherited from MessageComposer, with the
 * values wrapped in PersonalisedValues. The preview, lookup, update and remove methods find a
 * number's entries by comparing comma-joined values. Scheduled entries that are changed or removed
 * are re-added with DM_UPDATE or DM_DELETE modes instead of disappearing. Set the message before
 * adding personalised destinations, because value checks throw when no text is set.
 */
package Cydemex.Notify.Compose;

import Cydemex.Notify.Collections.PersonalisedValuesList;
import Cydemex.Notify.Enums.DestinationMode;
import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Enums.NumberAddInfo;
import Cydemex.Notify.Enums.TextMessageType;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Store.ComposerDestination;
import Cydemex.Notify.Store.PersonalisedValues;
import Cydemex.Notify.Utils.MessageUtil;
import Cydemex.Notify.Utils.PhoneUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the message text, the personalised flag and the text type here. Sender, user data,
 * category, template, scheduling and destination storage come from MessageComposer.
 */
public class SMSComposer extends MessageComposer implements ISMSComposer {
	private String _wpushUrl; // WAP push service indication or URL
	/**
	 * True when destinations must carry one value per variable occurrence. Only setMessage assigns
	 * it.
	 */
	private boolean _isPsnd;
	/**
	 * Read by getMessageCount to pick the per-part length limits.
	 */
	private TextMessageType _type;
	// \{\$[a-zA-Z_][a-zA-Z0-9]+\}
	private static final String VARS_PATTERN = MessageUtil.encodeString("\\{\\$[a-zA-Z_][a-zA-Z0-9]+\\}");
	/**
	 * setSender applies this limit to senders that PhoneUtil accepts as phone numbers, and
	 * ALPHA_NUMERIC_SENDER_MAX_LEN to all other senders.
	 */
	public static final int NUMERIC_SENDER_MAX_LEN = 18;
	public static final int ALPHA_NUMERIC_SENDER_MAX_LEN = 11;
	
	/**
	 * Without a profile the type falls back to GSM_DEFAULT.
	 */
	public SMSComposer() {
		this._type = TextMessageType.GSM_DEFAULT;
		this._category = MessageCategory.MC_SMS;
	}
	
	/**
	 * The default text type comes from the profile's user data, so p must be non-null here.
	 */
	public SMSComposer(AuthProfile p) throws Exception {
		super(p);
		this._category = MessageCategory.MC_SMS;
		this._type = p.getUserData().getDefaultTextMessageType();
	}
	
	/**
	 * Accepts only a HashMap. Recognised keys are "authProfile", "templateId" (which requires
	 * "category" as well) and "scheduled"; any other keys are ignored.
	 */
	public static SMSComposer create(Object obj) throws Exception {
		if (obj == null || !(obj instanceof HashMap)) {
			throw new Exception("Invalid data for initialising SMS composer.");
		}
		
		@SuppressWarnings("unchecked")
		HashMap<String, Object> param = (HashMap<String, Object>)obj;
		if (param == null) {
			throw new Exception("Invalid data for initialising text message composer.");
		}
		
		AuthProfile ap = null;
		String templateId = null;
		boolean isScheduled = false;
		
		// A missing key means no profile and the no-argument constructor is used, but a key
		// present with a null value is rejected.
		if (param.containsKey("authProfile")) {
			ap = (AuthProfile)param.get("authProfile");
			if (ap == null || !(ap instanceof AuthProfile)) {
				throw new Exception("Invalid reference to authentication profile for initialising message composer.");
			}
		}
		
		// A template identifier must be non-empty and must come with a category, because the
		// category is applied together with it.
		if (param.containsKey("templateId")) {
			templateId = (String)param.get("templateId");
			if (templateId == null || templateId.isEmpty()) {
				throw new Exception("Invalid message identifier for initialising SMS composer.");
			}
			
			if (!param.containsKey("category")) {
				throw new Exception("Missing message category specifier for initialising SMS composer.");
			}
		}
		
		if (param.containsKey("scheduled")) {
			// Unboxing means a null value throws NullPointerException and a non-Boolean value
			// throws ClassCastException.
			isScheduled = (boolean)param.get("scheduled");
		}
		
		SMSComposer tm = ap == null ? new SMSComposer() : new SMSComposer(ap);
		// With a template, the caller's category replaces the MC_SMS set by the constructor.
		if (templateId != null && !templateId.isEmpty()) {
			tm._templateId = templateId;
			tm._category = (MessageCategory)param.get("category");
		}
		
		tm._isScheduled = isScheduled;
		return tm;
	}
	
	@Override
	public String[] getPersonalisedMessagePreview(String phoneNumber) throws Exception {
		validatePersonalisedMessagePreview(phoneNumber);
		PersonalisedValuesList pvl = getPersonalisedValues(phoneNumber);
		String[] messages = new String[pvl.getCount()];
		int idx = 0;
		
		for (PersonalisedValues pv : pvl) {
			messages[idx++] = getPersonalisedMessagePreview(phoneNumber, pv);
		}
		
		return messages;
	}
	
	@Override
	public String getPersonalisedMessagePreview(String phoneNumber, String[] values) throws Exception {
		validatePersonalisedMessagePreview(phoneNumber);
		if (!personalisedValuesExists(phoneNumber, values)) {
			throw new Exception("The specified personalised values do not exist.");
		}
		
		// Untrimmed tokens such as "{$name}" are needed so the whole token, braces and dollar
		// included, is replaced.
		String[] variables = getMessageVariables(false);
		String preview = this._message;
		for (int i = 0; i < variables.length; i++) {
			// For example, "Hi {$name}, code {$code1}" with values ["Ann","42"] becomes "Hi Ann,
			// code 42". personalisedValuesExists has already thrown unless values.length equals
			// the token count, so values[i] is in range.
			preview = preview.replace(variables[i], values[i]);
		}
		
		return preview;
	}
	
	@Override
	public String getPersonalisedMessagePreview(String phoneNumber, PersonalisedValues pv) throws Exception {
		return getPersonalisedMessagePreview(phoneNumber, pv.export());
	}
	
	@Override
	public int getMessageVariablesCount() throws Exception {
		return getMessageVariablesCount(this._message);
	}
	
	/**
	 * Rejects an empty number first, then a number not among destinations, then a message that is
	 * not personalised.
	 */
	private void validatePersonalisedMessagePreview(String phoneNumber) throws Exception {
		if (phoneNumber == null || phoneNumber.isEmpty()) {
			throw new Exception("Invalid phone number for message preview.");
		}
		
		if (!destinationExists(phoneNumber)) {
			throw new Exception(String.format("'%s' does not exist in destinations list.", phoneNumber));
		}
		
		if (!isPersonalised()) {
			throw new Exception("Message is not personalised for generating preview.");
		}
	}
	
	/**
	 * getMessageVariables returns null for null or empty text, which counts as zero variables.
	 */
	public static int getMessageVariablesCount(String message) throws Exception {
		String[] varsList = getMessageVariables(message);
		return varsList == null ? 0 : varsList.length;
	}
	
	@Override
	public int getMessageCount() throws Exception {
		return getMessageCount(this._message, this._type);
	}
	
	/**
	 * Returns 0 for empty text and -1 when MessageUtil has no info for the type. Otherwise the
	 * first part may hold singleLen characters and each extra part takes concatLen more.
	 */
	public static int getMessageCount(String message, TextMessageType type) throws Exception {
		if (message == null || message.isEmpty()) {
			return 0;
		}
		
		HashMap<String, Object> typeInfo = MessageUtil.getMessageTypeInfo(type);
		if (typeInfo == null) {
			return -1;
		}
		
		int singleLen = Integer.parseInt(typeInfo.get("singleLen").toString());
		int concatLen = Integer.parseInt(typeInfo.get("concatLen").toString());
		int messageLen = message.length();
		int messageCount = 1;
		int remainingLen = messageLen;
		
		// For example, with singleLen 160 and concatLen 153, a 320-character text goes 320 to 167
		// (2 parts), then 167 to 14 (3 parts), and the result is 3.
		while (remainingLen > singleLen) {
			++messageCount;
			remainingLen -= concatLen;
		}
		
		return messageCount;
	}
	
	@Override
	public String[] getMessageVariables() throws Exception {
		return getMessageVariables(this._message, true);
	}
	
	@Override
	public String[] getMessageVariables(boolean trim) throws Exception {
		return getMessageVariables(this._message, trim);
	}
	
	public static String[] getMessageVariables(String message) throws Exception {
		return getMessageVariables(message, true);
	}
	
	/**
	 * Returns null for null or empty text, or an empty array when the text has no tokens. Tokens
	 * come back in text order, and a token that appears twice is listed twice.
	 */
	public static String[] getMessageVariables(String message, boolean trim) throws Exception {
		if (message == null || message.isEmpty()) {
			return null;
		}
		
		List<String> varsList = new ArrayList<String>();
		// The pattern string is kept encoded in VARS_PATTERN and decoded before each compile.
		Matcher m = Pattern.compile(MessageUtil.decodeString(VARS_PATTERN)).matcher(message);
		
		while (m.find()) {
			String name = m.group();
			// Trimmed names drop the surrounding "{$" and "}". Untrimmed names keep the literal
			// token for substitution.
			if (trim) {
				name = trimVariable(name);
			}
			varsList.add(name);
		}
		
		return varsList.toArray(new String[0]);
	}
	
	private static String trimVariable(String variable) throws Exception {
		if (variable == null || variable.isEmpty()) {
			throw new Exception("Invalid reference for trimming variable.");
		}
		
		// Strips every '{', '$' and '}' character, so "{$name}" becomes "name".
		String patt = "[\\{\\$\\}]";
		return variable.replaceAll(patt, "");
	}
	
	@Override
	public String[] getRegisteredSenderIds() throws Exception {
		if (this._userData == null) {
			return null;
		}
		
		HashMap<String, Object> sendersInfo = this._userData.getMessageSenders();
		String smsCategoryLabel = MessageUtil.getMessageCategoryLabel(MessageCategory.MC_SMS);
		if (sendersInfo == null || sendersInfo.isEmpty()) {
			return null;
		}
		
		if (!sendersInfo.containsKey(smsCategoryLabel)) {
			return null;
		}
		
		@SuppressWarnings("unchecked")
		String[] senders = extractSenderIds((HashMap<String, Object>)sendersInfo.get(smsCategoryLabel));
		
		return senders;
	}
	
	/**
	 * The sender identifiers are the map's keys, in HashMap iteration order, which is unspecified.
	 */
	private String[] extractSenderIds(HashMap<String, Object> sendersMap) {
		String[] senders = new String[sendersMap.size()];
		int idx = 0;
		
		for (Map.Entry<String, Object> entry : sendersMap.entrySet()) {
			senders[idx++] = entry.getKey();
		}
		
		return senders;
	}
	
	/**
	 * With throwEx false, empty values, a count mismatch or an empty value return a rejection code
	 * instead of throwing. A missing message text throws either way.
	 */
	private NumberAddInfo assertPersonalisedValues(String phoneNumber, boolean throwEx, String[] values) throws Exception {
		if (values == null || values.length == 0) {
			if (!throwEx) {
				return NumberAddInfo.NAI_REJTD_VALUES_EMPTY;
			}
			
			throw new Exception("Invalid reference to personalised values.");
		}
		
		// The values can only be checked against the variables of an already set message.
		if (this._message == null || this._message.isEmpty()) {
			throw new Exception("Message text has not been set for validating personalised values.");
		}
		
		String[] varsList = this.getMessageVariables();
		
		// The count is per token occurrence. For example, a message with two tokens and three
		// values gives NAI_REJTD_VALUES_COUNT, and a message with no tokens yields an empty array,
		// so any values mismatch.
		if (varsList == null || varsList.length != values.length) {
			if (!throwEx) {
				return NumberAddInfo.NAI_REJTD_VALUES_COUNT;
			}
			
			throw new Exception("Mismatch variables and values count.");
		}
		
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null || values[i].isEmpty()) {
				if (!throwEx) {
					return NumberAddInfo.NAI_REJTD_VALUES_MISVAL;
				}
				
				throw new Exception("Missing or invalid personalised value at position " + (i + 1) + " for phone number '" + phoneNumber + "'.");
			}
		}
		
		return NumberAddInfo.NAI_OK;
	}
	
	@Override
	public void setSender(String sender) throws Exception {
		if (sender == null || sender.isEmpty()) {
			throw new Exception("Invalid message sender text.");
		}
		
		if (PhoneUtil.isValidPhoneNumber(sender)) {
			if (sender.length() > NUMERIC_SENDER_MAX_LEN) {
				throw new Exception(String.format("Numeric message sender must not be more than %d characters.", NUMERIC_SENDER_MAX_LEN));
			}
		}
		else {
			if (sender.length() > ALPHA_NUMERIC_SENDER_MAX_LEN) {
				throw new Exception(String.format("Alphanumeric message sender must not be more than %d characters.", ALPHA_NUMERIC_SENDER_MAX_LEN));
			}
		}
		
		super.setSender(sender);
	}
	
	@Override
	public void setMessage(String message) throws Exception {
		// Personalisation is inferred from the text. Any token makes it personalised, and null or
		// empty text reaches the two-argument overload with false and throws there.
		setMessage(message, getMessageVariablesCount(message) > 0);
	}
	
	@Override
	public void setMessage(String message, boolean isPsnd) throws Exception {
		if (message == null || message.isEmpty()) {
			throw new Exception("Invalid message text.");
		}
		
		int varsCount = getMessageVariablesCount(message);
		if (isPsnd) {
			if (varsCount == 0) {
				throw new Exception("Message does not contain variables for personalising.");
			}
		}
		
		// Checks against the current text apply only when a message was already set, so the first
		// setMessage never clears destinations.
		String currMessage = getMessage();
		if (currMessage != null && !currMessage.isEmpty()) {
			if (isScheduled()) {
				// For scheduled messages this throws on any personalisation change, so the
				// clearing below never runs for them.
				validateScheduledMessageTextUpdate(message, isPsnd);
			}

			// Switching between personalised and plain mode drops all destinations, so no entries
			// added under the old mode remain.
			if ((isPsnd && !isPersonalised()) || (!isPsnd && isPersonalised())) {
				clearDestinations();
			}
		}
		
		this._message = message;
		this._isPsnd = isPsnd;
	}
	
	/**
	 * A scheduled message keeps its mode. When personalised, it also keeps its variable count, so
	 * the value arrays already stored still match what assertPersonalisedValues expects.
	 */
	private void validateScheduledMessageTextUpdate(String newMessageText, boolean isPsnd) throws Exception {
		if (isPsnd && !isPersonalised()) {
			throw new Exception("Cannot replace non-personalised scheduled message with a personalised message.");
		}
		
		if (!isPsnd && isPersonalised()) {
			throw new Exception("Cannot replace a personalised scheduled message with non-personalised message.");
		}
		
		if (isPsnd && isPersonalised()) {
			int schedMsgVarsCount = getMessageVariablesCount();
			int newMessageVarsCount = getMessageVariablesCount(newMessageText);
			
			if (schedMsgVarsCount != newMessageVarsCount) {
				throw new Exception("Mismatch variables count in scheduled message text and replacement message text.");
			}
		}
	}
	
	@Override
	public TextMessageType getDefaultMessageType() throws Exception {
		if (this._userData == null) {
			return null;
		}
		
		return this._userData.getDefaultTextMessageType();
	}
	
	@Override
	public void setMessageType(String type) throws Exception {
		if (this._userData == null) {
			throw new Exception("User data has not been loaded.");
		}
		
		this._type = MessageUtil.messageTypeToEnum(type);
	}
	
	@Override
	public void setMessageType(TextMessageType type) {
		this._type = type;
	}
	
	@Override
	public TextMessageType getMessageType() {
		return this._type;
	}
	
	/**
	 * Builds types from the "id" of each entry MessageUtil loads. A null result falls back to five
	 * fixed types, while an empty list gives an empty result.
	 */
	public static List<TextMessageType> getMessageTypes() throws Exception {
		List<HashMap<String, Object>> loadedTypes = MessageUtil.getMessageTypes();
		List<TextMessageType> types = new ArrayList<TextMessageType>();
		
		if (loadedTypes != null) {
			for (HashMap<String, Object> item : loadedTypes) {
				types.add(TextMessageType.fromInt(Integer.parseInt(item.get("id").toString())));
			}
		}
		else {
			types.add(TextMessageType.GSM_DEFAULT);
			types.add(TextMessageType.UNICODE);
			types.add(TextMessageType.FLASH_TEXT);
			types.add(TextMessageType.FLASH_UNICODE);
			types.add(TextMessageType.WAP_PUSH);
		}
		
		return types;
	}
	
	@Override
	public NumberAddInfo addDestination(String phoneNumber) throws Exception {
		return addDestination(phoneNumber, true);
	}
	
	@Override
	public NumberAddInfo addDestination(String phoneNumber, String messageId) throws Exception {
		if (messageId != null && !messageId.isEmpty()) {
			return addDestination(phoneNumber, true, messageId);
		}
		
		throw new Exception("Invalid custom message identifier for destination.");
	}
	
	@Override
	public NumberAddInfo addDestination(String phoneNumber, boolean throwEx) throws Exception {
		String messageId = null;
		return addDestination(phoneNumber, throwEx, messageId);
	}
	
	@Override
	public NumberAddInfo addDestination(String phoneNumber, boolean throwEx, String messageId) throws Exception {
		if (this._message != null && !this._message.isEmpty()) {
			if (getMessageVariablesCount() > 0 && this._isPsnd) {
				if (!throwEx) {
					return NumberAddInfo.NAI_REJTD_VALUES_EMPTY;
				}
				
				throw new Exception("Missing personalised values for destination.");
			}
		}
		
		return super.addDestination(phoneNumber, throwEx, messageId);
	}
	
	@Override
	public NumberAddInfo addDestination(String phoneNumber, String[] values) throws Exception {
		return addDestination(phoneNumber, true, values);
	}
	
	@Override
	public NumberAddInfo addDestination(String phoneNumber, String[] values, String messageId) throws Exception {
		if (messageId == null || messageId.isEmpty()) {
			throw new Exception("Invalid custom message identifier for destination.");
		}
		
		validateCustomMessageId(messageId, true);
		return addDestination(phoneNumber, true, values, messageId);
	}
	
	@Override
	public NumberAddInfo addDestination(String phoneNumber, boolean throwEx, String[] values) throws Exception {
		return addDestination(phoneNumber, throwEx, values, null);
	}
	
	@Override
	public NumberAddInfo addDestination(String phoneNumber, boolean throwEx, String[] values, String messageId) throws Exception {
		if (phoneNumber == null || phoneNumber.isEmpty()) {
			if (!throwEx) {
				return NumberAddInfo.NAI_REJTD_INVALID;
			}
			
			throw new Exception("Invalid phone number for adding message destination.");
		}
		
		if (!PhoneUtil.isValidPhoneNumber(phoneNumber)) {
			if (!throwEx) {
				return NumberAddInfo.NAI_REJTD_INVALID;
			}
			
			throw new Exception(String.format("'%s' is not a valid phone number.", phoneNumber));
		}
		
		if (!isPersonalised()) {
			if (!throwEx) {
				return NumberAddInfo.NAI_REJTD_NON_PSND;
			}
			
			throw new Exception("Cannot add values to non-personalised message.");
		}
		
		NumberAddInfo NAI = validateCustomMessageId(messageId, throwEx);
		if (NAI != NumberAddInfo.NAI_OK) {
			return NAI;
		}
		
		NAI = assertPersonalisedValues(phoneNumber, throwEx, values);
		if (NAI != NumberAddInfo.NAI_OK) {
			return NAI;
		}
		
		// A null result means the number could not be formatted for a registered route. Otherwise
		// "number" and "countryCode" are used below.
		HashMap<String, String> numberInfo = formatPhoneNumber(phoneNumber);
		if (numberInfo == null) {
			if (!throwEx) {
				return NumberAddInfo.NAI_REJTD_ROUTE;
			}
			
			throw new Exception(String.format("Phone number '%s' is invalid or not allowed on registered routes.", phoneNumber));
		}
		
		String fmtdNumber = numberInfo.get("number");
		String countryCode = numberInfo.get("countryCode");
		// One formatted number may hold several entries, each with distinct values. Duplicates are
		// looked up under the formatted form so different spellings of the same number collide.
		PersonalisedValuesList valuesContainer = getDestinationPersonalisedValues(fmtdNumber);
		if (valuesContainer != null && personalisedValuesExist(valuesContainer, values)) {
			if (!throwEx) {
				return NumberAddInfo.NAI_REJTD_VALUES_EXIST;
			}
			
			throw new Exception(String.format("The personalised values already exist for destination '%s'.", fmtdNumber));
		}
		
		// The entry is stored under the formatted number with its country code, the optional
		// identifier and the wrapped values.
		PersonalisedValues pv = new PersonalisedValues(values);
		return addDestination(fmtdNumber, countryCode, messageId, pv);
	}
	
	@Override
	public NumberAddInfo addPersonalisedDestination(String phoneNumber, String[] values) throws Exception {
		return addDestination(phoneNumber, values);
	}
	
	@Override
	public NumberAddInfo addPersonalisedDestination(String phoneNumber, String[] values, String messageId) throws Exception {
		return addDestination(phoneNumber, values, messageId);
	}
	
	@Override
	public NumberAddInfo addPersonalisedDestination(String phoneNumber, boolean throwEx, String[] values) throws Exception {
		return addDestination(phoneNumber, throwEx, values);
	}
	
	@Override
	public NumberAddInfo addPersonalisedDestination(String phoneNumber, boolean throwEx, String[] values, String messageId) throws Exception {
		return addDestination(phoneNumber, throwEx, values, messageId);
	}
	
	@Override
	public DestinationMode getDestinationWriteMode(String phoneNumber, String[] values) throws Exception {
		if (!isPersonalised()) {
			throw new Exception("Message is not personalised for getting personalised destination mode.");
		}
		
		if (!destinationExists(phoneNumber)) {
			throw new Exception(String.format("Phone number '%s' does not exist in destinations list.", phoneNumber));
		}
		
		HashMap<String, String> numInfo = formatPhoneNumber(phoneNumber);
		String fmtdNumber = numInfo.get("number");
		List<ComposerDestination> compDestList = getMappedDestinations(fmtdNumber);
		
		for (ComposerDestination cd : compDestList) {
			PersonalisedValues pv = (PersonalisedValues)cd.getData();
			if (stringifyPersonalisedValues(pv.export()).equals(stringifyPersonalisedValues(values))) {
				return cd.getWriteMode();
			}
		}
		
		throw new Exception("The specified personalised values were not found for the destination.");
	}
	
	@Override
	public DestinationMode getPersonalisedDestinationWriteMode(String phoneNumber, String[] values) throws Exception {
		return getDestinationWriteMode(phoneNumber, values);
	}
	
	@Override
	public String getPersonalisedDestinationMessageId(String phoneNumber, String[] values) throws Exception {
		return getMessageId(phoneNumber, values);
	}
	
	@Override
	public String getMessageId(String phoneNumber, String[] values) throws Exception {
		if (!isPersonalised()) {
			return super.getMessageId(phoneNumber);
		}
		
		if (values == null || values.length == 0) {
			throw new Exception("Invalid reference to values list for custom message identifier.");
		}
		
		// This overload formats via getFormattedPhoneNumber and does not first check
		// destinationExists.
		List<ComposerDestination> destInfoList = getMappedDestinations(getFormattedPhoneNumber(phoneNumber));
		for (ComposerDestination destInfo : destInfoList) {
			PersonalisedValues pv = (PersonalisedValues)destInfo.getData();
			
			if (stringifyPersonalisedValues(pv.export()).equals(stringifyPersonalisedValues(values))) {
				return destInfo.getMessageId();
			}
		}
		
		throw new Exception("The specified personalised values were not found for the destination.");
	}
	
	/**
	 * Expects an already formatted number. It returns null when that number is not a destination,
	 * else a new list of each entry's values in mapped order.
	 */
	private PersonalisedValuesList getDestinationPersonalisedValues(String phoneNumber) throws Exception {
		if (formattedDestinationExists(phoneNumber)) {
			List<ComposerDestination> destInfoList = getMappedDestinations(phoneNumber);
			PersonalisedValuesList pvl = new PersonalisedValuesList();
			
			for (ComposerDestination di : destInfoList) {
				PersonalisedValues pv = (PersonalisedValues)di.getData();
				pvl.addItem(pv);
			}
			
			return pvl;
		}
		
		return null;
	}
	
	@Override
	public PersonalisedValuesList getPersonalisedValues(String phoneNumber) throws Exception {
		if (phoneNumber == null || phoneNumber.isEmpty()) {
			throw new Exception("Invalid reference to phone number for personalised message values.");
		}
		
		if (!isPersonalised()) {
			throw new Exception("Message is not personalised for getting destination personalised values.");
		}
		
		if (!destinationExists(phoneNumber)) {
			throw new Exception(String.format("Phone number '%s' does not exist for getting personalised values.", phoneNumber));
		}
		
		HashMap<String, String> numberInfo = formatPhoneNumber(phoneNumber);
		String fmtdNumber = numberInfo.get("number");
		
		return getDestinationPersonalisedValues(fmtdNumber);
	}
	
	@Override
	public String[] getPersonalisedValuesById(String messageId) throws Exception {
		if (messageId == null || messageId.isEmpty()) {
			throw new Exception("Invalid reference to message identifier for personalised message values.");
		}
		
		if (!messageIdExists(messageId)) {
			throw new Exception(String.format("Message identifier '%s' does not exist.", messageId));
		}
		
		ComposerDestination destInfo = getMappedDestinationById(messageId);
		PersonalisedValues pv = (PersonalisedValues)destInfo.getData();
		return pv != null ? pv.export() : null;
	}
	
	/**
	 * A null list counts as not found.
	 */
	private boolean personalisedValuesExist(PersonalisedValuesList valuesContainer, String[] values) throws Exception {
		if (valuesContainer != null) {
			for (PersonalisedValues pv : valuesContainer) {
				// Arrays are compared by their comma-joined text. For example, ["a","b"] and
				// ["a","b"] join to "a,b" and match.
				if (String.join(",", pv.export()).equals(String.join(",", values))) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	@Override
	public boolean personalisedValuesExists(String phoneNumber, String[] values) throws Exception {
		if (phoneNumber == null || phoneNumber.isEmpty()) {
			throw new Exception("Invalid phone number for verifying personalised values.");
		}
		
		if (!destinationExists(phoneNumber)) {
			return false;
		}
		
		HashMap<String, String> numberInfo = formatPhoneNumber(phoneNumber);
		String fmtdNumber = numberInfo.get("number");
		
		// Value arrays with the wrong shape throw before the lookup.
		assertPersonalisedValues(fmtdNumber, true, values);
		PersonalisedValuesList pvl = getPersonalisedValues(fmtdNumber);
		
		return personalisedValuesExist(pvl, values);
	}
	
	/**
	 * preValues is optional. When given, it must also fit the message variables, like newValues.
	 */
	private void validatePersonalisedValuesForUpdate(String phoneNumber, String[] newValues, String[] preValues) throws Exception {
		if (phoneNumber == null || phoneNumber.isEmpty()) {
			throw new Exception("Invalid phone number for updating personalised message values.");
		}
		
		if (!isPersonalised()) {
			throw new Exception("The message has not been personalised for updating values.");
		}
		
		if (!destinationExists(phoneNumber)) {
			throw new Exception(String.format("Phone number '%s' does not exist in the destinations list.", phoneNumber));
		}
		
		assertPersonalisedValues(phoneNumber, true, newValues);
		if (preValues != null) {
			assertPersonalisedValues(phoneNumber, true, preValues);
		}
	}
	
	@Override
	public boolean updatePersonalisedValuesById(String messageId, String[] newValues) throws Exception {
		if (messageId == null || messageId.isEmpty()) {
			throw new Exception("Invalid reference to message identifier for updating personalised message values.");
		}
		
		if (!messageIdExists(messageId)) {
			throw new Exception(String.format("Message identifier '%s' does not exist.", messageId));
		}
		
		ComposerDestination destInfo = getComposerDestinationById(messageId);
		PersonalisedValues pv = (PersonalisedValues)destInfo.getData();
		
		if (pv == null) {
			throw new Exception("The specified destination does not have personalised values for update.");
		}
		
		validatePersonalisedValuesForUpdate(destInfo.getPhoneNumber(), newValues, pv.export());
		return updatePersonalisedValues(destInfo, newValues);
	}
	
	@Override
	public boolean updatePersonalisedValues(String phoneNumber, String[] newValues) throws Exception {
		// The typed local selects the String[] preValues overload rather than the String messageId
		// one. A null preValues replaces every value set for the number.
		String[] preValues = null;
		return updatePersonalisedValues(phoneNumber, newValues, preValues);
	}
	
	@Override
	public boolean updatePersonalisedValues(String phoneNumber, String[] newValues, String messageId) throws Exception {
		if (phoneNumber == null || phoneNumber.isEmpty()) {
			throw new Exception("Invalid phone number for updating personalised message values.");
		}
		
		if (!PhoneUtil.isValidPhoneNumber(phoneNumber)) {
			throw new Exception("Invalid phone number for updating personalised message values.");
		}
		
		if (messageId == null || messageId.isEmpty()) {
			throw new Exception("Invalid message identifier for updating personalised values.");
		}
		
		// An identifier already in use is rejected, so the replacement cannot collide with another
		// entry.
		if (messageIdExists(messageId)) {
			throw new Exception(String.format("Message identifier '%s' already exists.", messageId));
		}
		
		HashMap<String, String> numberInfo = formatPhoneNumber(phoneNumber);
		String fmtdNumber = numberInfo.get("number");
		
		if (!formattedDestinationExists(fmtdNumber)) {
			throw new Exception(String.format("Phone number '%s' does not exist for updating personalised values.", phoneNumber));
		}
		
		return replacePersonalisedValues(fmtdNumber, newValues, messageId);
	}
	
	@Override
	public boolean updatePersonalisedValues(String phoneNumber, String[] newValues, String[] preValues) throws Exception {
		validatePersonalisedValuesForUpdate(phoneNumber, newValues, preValues);
		
		HashMap<String, String> numberInfo = formatPhoneNumber(phoneNumber);
		String fmtdNumber = numberInfo.get("number");
		
		if (preValues == null) {
			return replacePersonalisedValues(fmtdNumber, newValues, null);
		}
		
		// Prevents the update from creating two entries with the same values for one number.
		if (personalisedValuesExist(getPersonalisedValues(fmtdNumber), newValues)) {
			throw new Exception(String.format("The new personalised values already exist for destination '%s'.", fmtdNumber));
		}
		
		List<ComposerDestination> destInfoList = getComposerDestinations(fmtdNumber);
		for (ComposerDestination cd : destInfoList) {
			PersonalisedValues cpv = (PersonalisedValues)cd.getData();
			
			if (!stringifyPersonalisedValues(cpv.export()).equals(stringifyPersonalisedValues(preValues))) {
				continue;
			}
			
			return updatePersonalisedValues(cd, newValues);
			
		}
		
		return false;
	}
	
	/**
	 * Replaces an entry with one carrying the new values. The number, identifier and scheduled
	 * flag are kept, and false is returned without adding when removal fails.
	 */
	private boolean updatePersonalisedValues(ComposerDestination cd, String[] values) throws Exception {
		boolean scheduled = cd.isScheduled();
		String messageId = cd.getMessageId();
		String phoneNumber = cd.getPhoneNumber();
		// An entry already scheduled is marked DM_UPDATE. Others keep their current write mode.
		DestinationMode mode = scheduled ? DestinationMode.DM_UPDATE : cd.getWriteMode();
		PersonalisedValues npv = new PersonalisedValues(values);
		ComposerDestination newDestInfo = createComposerDestination(phoneNumber, messageId, mode, npv, scheduled);
		// The country code is read while the old entry is still present, so the re-added entry
		// keeps it.
		String countryCode = getDestinationCountryCode(phoneNumber);
		
		if (removeDestination(cd)) {
			addDestination(newDestInfo, countryCode);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true whenever it finishes without throwing. The identifier may be null.
	 */
	private boolean replacePersonalisedValues(String phoneNumber, String[] newValues, String messageId) throws Exception {
		if (!isPersonalised()) {
			throw new Exception("Message is not personalised for updating values.");
		}
		
		validatePersonalisedValuesForUpdate(phoneNumber, newValues, null);
		String fmtdNumber = getFormattedPhoneNumber(phoneNumber);
		String countryCode = getDestinationCountryCode(fmtdNumber);
		List<ComposerDestination> destInfoList = getComposerDestinations(fmtdNumber);
		// Every entry for the number is removed before the single replacement is added.
		removeDestinationsList(fmtdNumber, destInfoList);
		
		PersonalisedValues pv = new PersonalisedValues(newValues);
		// The new entry always starts in DM_ADD mode.
		ComposerDestination compDest = createComposerDestination(fmtdNumber, messageId, DestinationMode.DM_ADD, pv);
		
		addDestination(compDest, countryCode);
		return true;
	}
	
	@Override
	public boolean removePersonalisedValues(String phoneNumber, String[] values) throws Exception {
		if (phoneNumber == null || phoneNumber.isEmpty()) {
			throw new Exception("Invalid reference to phone number for removing personalised values.");
		}
		
		if (!isPersonalised()) {
			throw new Exception("Message has not been personalised for removing values.");
		}
		
		if (values == null || values.length == 0) {
			throw new Exception("Invalid reference to data for removing personalised values.");
		}
		
		if (!destinationExists(phoneNumber)) {
			return false;
		}
		
		HashMap<String, String> numberInfo = formatPhoneNumber(phoneNumber);
		String fmtdNumber = numberInfo.get("number");
		List<ComposerDestination> destInfoList = getMappedDestinations(fmtdNumber);
		String countryCode = getDestinationCountryCode(fmtdNumber);
		
		// A number's last value set cannot be removed here. Use removeDestination(phoneNumber,
		// values) for that.
		if (destInfoList.size() <= 1) {
			throw new Exception("Cannot remove personalised values for destination without multiple values.");
		}
		
		for (ComposerDestination compDest : destInfoList) {
			ComposerDestination replaceCompDest;
			PersonalisedValues cpv = (PersonalisedValues)compDest.getData();
			
			if (!stringifyPersonalisedValues(cpv.export()).equals(stringifyPersonalisedValues(values))) {
				continue;
			}
			
			replaceCompDest = null;
			// A scheduled entry is replaced by a DM_DELETE entry with the same identifier and
			// values, so the deletion is still recorded. An unscheduled entry is simply dropped.
			if (compDest.isScheduled()) {
				String messageId = compDest.getMessageId();
				
				replaceCompDest = createComposerDestination(fmtdNumber, messageId, DestinationMode.DM_DELETE, cpv, true);
			}
			
			removeDestination(compDest);
			if (replaceCompDest != null) {
				addDestination(replaceCompDest, countryCode);
			}
			
			// Only the first matching entry is handled.
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean removeDestination(String phoneNumber, String[] values) throws Exception {
		if (phoneNumber == null || phoneNumber.isEmpty()) {
			throw new Exception("Invalid phone number for removing message destination.");
		}
		
		if (values == null || values.length == 0) {
			throw new Exception("Invalid values for removing personalised message destination.");
		}
		
		if (!destinationExists(phoneNumber)) {
			throw new Exception(String.format("Phone number '%s' does not exist.", phoneNumber));
		}
		
		HashMap<String, String> numberInfo = formatPhoneNumber(phoneNumber);
		String fmtdNumber = numberInfo.get("number");
		List<ComposerDestination> mappedDests = getMappedDestinations(fmtdNumber);
		
		for (ComposerDestination compDest : mappedDests) {
			PersonalisedValues pv = (PersonalisedValues)compDest.getData();
			if (stringifyPersonalisedValues(pv.export()).equals(stringifyPersonalisedValues(values))) {
				return removeDestination(compDest);
			}
		}
		
		return false;
	}
	
	@Override
	public boolean removePersonalisedDestination(String phoneNumber, String[] values) throws Exception {
		return removeDestination(phoneNumber, values);
	}
	
	/**
	 * Equality here is on the joined text, so ["a,b","c"] and ["a","b,c"] both become "a,b,c" and
	 * compare equal.
	 */
	private String stringifyPersonalisedValues(String[] values) {
		return String.join(",", values);
	}
	
	@Override
	public boolean isPersonalised() {
		return this._isPsnd;
	}
	
	@Override
	public String getWapURL() {
		return this._wpushUrl;
	}
	
	@Override
	public void setWapURL(String url) throws Exception {
		if (url != null && !url.isEmpty()) {
			this._wpushUrl = url;
		}
		else {
			this._wpushUrl = null;
		}
	}
}
