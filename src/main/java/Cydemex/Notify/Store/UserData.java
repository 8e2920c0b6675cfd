/*
 * Loads a user's messaging settings from an XML document with XPath queries under
 * data/settings/user: time zone, default text message type, default destination route, per-country
 * route filters and message senders. create must run first, since it is the only place these
 * fields are filled. formatPhoneNumber then uses the default route and the route filters to
 * normalise a phone number and match it to a country. A number whose length fits the default route
 * gets a dial code prepended. Each filter is then tried through its network pattern, then its
 * area-code pattern, then a country-wide length pattern. The default dial code is copied lazily
 * from the default route unless setDefaultDialCode has set a checked value.
 */
package Cydemex.Notify.Store;

import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Enums.TextMessageType;
import Cydemex.Notify.Utils.MessageUtil;
import Cydemex.Notify.Utils.PhoneUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class UserData
{
    /**
     * create overwrites this with the messageType setting.
     */
    private TextMessageType _textMsgType = TextMessageType.GSM_DEFAULT;        
    /**
     * Keyed by country code. Each inner map holds networksFilter and areaCodesFilter (String or
     * null), countryName, dialCode, cnum_minlen and cnum_maxlen as text, and usesAreaCodes,
     * registerSender and numericSenderAllowed as Booleans.
     */
    private HashMap<String, HashMap<String, Object>> _routeFilters;
    /**
     * Holds the sender maps under the SMS and voice category labels, plus a "countries" map.
     */
    private HashMap<String, Object> _messageSenders;
    /**
     * Text values for countryName, countryCode, dialCode, minNumLen and maxNumLen.
     */
    private HashMap<String, Object> _defaultRoute;
    private String _timeZone;
    /**
     * Null until setDefaultDialCode runs or a lazy copy from _defaultRoute fills it.
     */
    private String _defDialCode;
    
    private UserData() { }

    /**
     * The timeZone and messageType nodes are required. If either is absent, evaluate returns null
     * and getTextContent throws a NullPointerException. messageType text must parse as an integer.
     */
    public static UserData create(Document xmlDoc) throws Exception
    {
        UserData ud = new UserData();

        XPath xpath = XPathFactory.newInstance().newXPath();

        Node node = (Node)xpath.compile("data/settings/user/timeZone").evaluate(xmlDoc, XPathConstants.NODE);
        ud._timeZone = node.getTextContent();
        node = (Node)xpath.compile("data/settings/user/messageType").evaluate(xmlDoc, XPathConstants.NODE);
        ud._textMsgType = TextMessageType.fromInt(Integer.parseInt(node.getTextContent()));        
        ud._defaultRoute = extractDefaultRouteInfo(xmlDoc);
        ud._routeFilters = extractRouteFilters(xmlDoc);
        ud._messageSenders = extractMessageSenders(xmlDoc);
        
        return ud;
    }

    /**
     * Returns null when there is no messageSenders element, so getMessageSenders can return null.
     * A category entry is added only when its label-named child exists, but "countries" is added
     * whenever the base node exists.
     */
    private static HashMap<String, Object> extractMessageSenders(Document xmlDoc) throws Exception
    {
        XPath xpath = XPathFactory.newInstance().newXPath();

        Node baseNode = (Node)xpath.compile("data/settings/user/messageSenders").evaluate(xmlDoc, XPathConstants.NODE);
        if (baseNode == null) return null;

        HashMap<String, Object> messageSenders = new HashMap<String, Object>();
        String smsLabel = MessageUtil.getMessageCategoryLabel(MessageCategory.MC_SMS);
        String voiceLabel = MessageUtil.getMessageCategoryLabel(MessageCategory.MC_VOICE);                

        if (xpath.compile(smsLabel).evaluate(baseNode, XPathConstants.NODE) != null)        
            messageSenders.put(smsLabel, pullSenders(baseNode, smsLabel));        
        if (xpath.compile(voiceLabel).evaluate(baseNode, XPathConstants.NODE) != null)        
            messageSenders.put(voiceLabel, pullSenders(baseNode, voiceLabel));
        
        messageSenders.put("countries", pullSenderCountries(baseNode, xpath));
        return messageSenders;
    }

    /**
     * Maps country code to country name. Each country needs name and code children, and a repeated
     * code keeps the later name.
     */
    private static HashMap<String, String> pullSenderCountries(Node baseNode, XPath xpath) throws Exception
    {
        NodeList ctrysNodes = (NodeList)xpath.compile("countries/country").evaluate(baseNode, XPathConstants.NODESET);
        if(ctrysNodes == null)
        {
            return null;
        }

        HashMap<String, String> countries = new HashMap<String, String>();
        for(int i = 0; i < ctrysNodes.getLength(); i++)
        {
            Node n = (Node)xpath.compile("name").evaluate(ctrysNodes.item(i), XPathConstants.NODE);
            String countryName = n.getTextContent();

            n = (Node)xpath.compile("code").evaluate(ctrysNodes.item(i), XPathConstants.NODE);
            String countryCode = n.getTextContent();

            countries.put(countryCode, countryName);
        }

        return countries;
    }

    /**
     * Returns a map from sender name to a map with "sensitive" (Boolean) and "countryCodes"
     * (String[]). Senders with no country codes are skipped, and a repeated name keeps the last
     * sender.
     */
    private static Object pullSenders(Node node, String catLabel) throws Exception
    {
        XPath xpath = XPathFactory.newInstance().newXPath();

        // A category label L gives the path L/sender relative to the messageSenders node.
        NodeList selNodes = (NodeList)xpath.compile(String.format("%s/sender", catLabel)).evaluate(node, XPathConstants.NODESET);
        HashMap<String, HashMap<String, Object>> sendersList = new HashMap<String, HashMap<String, Object>>();
        
        if (selNodes != null)
        {        
            for (int i = 0; i < selNodes.getLength(); i++)
            {
                Node n = (Node)xpath.compile("name").evaluate(selNodes.item(i), XPathConstants.NODE);
                String senderName = n.getTextContent();       

                n = (Node)xpath.compile("caseSensitive").evaluate(selNodes.item(i), XPathConstants.NODE);
                // Only the text "true", in any case, counts as case sensitive; any other text
                // gives false.
                boolean sensitive = n.getTextContent().equalsIgnoreCase("true");

                NodeList ctryCodesNodes = (NodeList)xpath.compile("countryCodes/code").evaluate(selNodes.item(i), XPathConstants.NODESET);
                if (ctryCodesNodes == null || ctryCodesNodes.getLength() == 0) continue;

                String[] senderCtryCodes = new String[ctryCodesNodes.getLength()];
                for (int j = 0; j < ctryCodesNodes.getLength(); j++)
                    senderCtryCodes[j] = ctryCodesNodes.item(j).getTextContent();

                HashMap<String, Object> sender = new HashMap<String, Object>();
                sender.put("sensitive", sensitive);
                sender.put("countryCodes", senderCtryCodes);
                sendersList.put(senderName, sender);
            }
        }

        return sendersList;
    }

    /**
     * All five child elements are required. Values stay as text, and isNationalPhoneNumber parses
     * the length bounds later.
     */
    private static HashMap<String, Object> extractDefaultRouteInfo(Document xmlDoc) throws Exception
    {
        HashMap<String, Object> hm = new HashMap<String, Object>();
        XPath xpath = XPathFactory.newInstance().newXPath();
        Node baseNode = (Node)xpath.compile("data/settings/user/defDestination").evaluate(xmlDoc, XPathConstants.NODE);

        Node node = (Node)xpath.compile("countryName").evaluate(baseNode, XPathConstants.NODE);
        hm.put("countryName", node.getTextContent());

        node = (Node)xpath.compile("countryCode").evaluate(baseNode, XPathConstants.NODE);
        hm.put("countryCode", node.getTextContent());

        node = (Node)xpath.compile("dialCode").evaluate(baseNode, XPathConstants.NODE);
        hm.put("dialCode", node.getTextContent());

        node = (Node)xpath.compile("minNumLen").evaluate(baseNode, XPathConstants.NODE);
        hm.put("minNumLen", node.getTextContent());

        node = (Node)xpath.compile("maxNumLen").evaluate(baseNode, XPathConstants.NODE);
        hm.put("maxNumLen", node.getTextContent());

        return hm;
    }

    /**
     * A later filter with the same countryCode replaces an earlier one.
     */
    private static HashMap<String, HashMap<String, Object>> extractRouteFilters(Document xmlDoc) throws Exception
    {
        HashMap<String, HashMap<String, Object>> hm = new HashMap<String, HashMap<String, Object>>();
        XPath xpath = XPathFactory.newInstance().newXPath();

        NodeList nodes = (NodeList)xpath.compile("data/settings/user/routeFilters/filter").evaluate(xmlDoc, XPathConstants.NODESET);
        
        for(int i = 0; i < nodes.getLength(); i++)
        {
            Node n = (Node)xpath.compile("countryCode").evaluate(nodes.item(i), XPathConstants.NODE);
            String countryCode = n.getTextContent();
            HashMap<String, Object> h = new HashMap<String, Object>();
            
            n = (Node)xpath.compile("networksFilter").evaluate(nodes.item(i), XPathConstants.NODE);
            // A missing element and the text "null" in any case are both stored as null, and
            // formatPhoneNumber skips the network match for null.
            h.put("networksFilter", (n != null && !n.getTextContent().equalsIgnoreCase("null") ? n.getTextContent() : null));

            n = (Node)xpath.compile("areaCodesFilter").evaluate(nodes.item(i), XPathConstants.NODE);
            h.put("areaCodesFilter", (n != null && !n.getTextContent().equalsIgnoreCase("null") ? n.getTextContent() : null));

            n = (Node)xpath.compile("countryName").evaluate(nodes.item(i), XPathConstants.NODE);
            h.put("countryName", n.getTextContent());

            n = (Node)xpath.compile("usesAreaCodes").evaluate(nodes.item(i), XPathConstants.NODE);
            h.put("usesAreaCodes", n.getTextContent().equalsIgnoreCase("true"));

            n = (Node)xpath.compile("dialCode").evaluate(nodes.item(i), XPathConstants.NODE);
            h.put("dialCode", n.getTextContent());

            n = (Node)xpath.compile("cnum_minlen").evaluate(nodes.item(i), XPathConstants.NODE);
            h.put("cnum_minlen", n.getTextContent());

            n = (Node)xpath.compile("cnum_maxlen").evaluate(nodes.item(i), XPathConstants.NODE);
            h.put("cnum_maxlen", n.getTextContent());

            n = (Node)xpath.compile("registerSender").evaluate(nodes.item(i), XPathConstants.NODE);
            h.put("registerSender", n.getTextContent().equalsIgnoreCase("true"));

            n = (Node)xpath.compile("numericSenderAllowed").evaluate(nodes.item(i), XPathConstants.NODE);
            h.put("numericSenderAllowed", n.getTextContent().equalsIgnoreCase("true"));

            hm.put(countryCode, h);
        }

        return hm;
    }    

    /**
     * The result always has the keys "number" and "countryCode", and formatPhoneNumber returns it
     * for a matched route.
     */
    public static HashMap<String, String> createDestinationCountryMap(String phoneNumber, String countryCode)
    {
        HashMap<String, String> numberInfo = new HashMap<String, String>();
        numberInfo.put("number", phoneNumber);
        numberInfo.put("countryCode", countryCode);

        return numberInfo;
    }

    /**
     * Compares exact text, so "0233" would not match a filter whose dialCode is "233".
     */
    private boolean hasCountryDialCode(String dialCode)
    {
        for(Map.Entry<String, HashMap<String, Object>> kvp : _routeFilters.entrySet())
        {
            if(kvp.getValue().get("dialCode").toString().equals(dialCode)) return true;
        }

        return false;
    }

    public void setDefaultDialCode(String dialCode) throws Exception
    {
        if(dialCode == null || dialCode.isEmpty())
        {
            throw new Exception("Invalid value for setting default dial code.");
        }

        // Removes a leading '+' or "00", so "+233" and "00233" both reduce to "233". Parsing
        // followed by Integer.toString also drops any leading zeros from the stored value.
        String cleanedCode = dialCode.replaceAll("^(\\+|00)", "");
        if(cleanedCode == null || cleanedCode.isEmpty())
        {
            throw new Exception(String.format("Invalid value '%s' for setting default dial code.", dialCode));
        }
        // For "+0044", the anchored pattern removes only the "+", leaving "0044", and parseInt
        // gives 44.
        int code = 0;
        try
        {
            code = Integer.parseInt(cleanedCode);
        }
        catch(NumberFormatException ex)
        {
            throw new Exception("Invalid value for default dial code: " + ex.getMessage());
        }

        // The code without its prefix must equal some route filter's dialCode text exactly.
        if(!hasCountryDialCode(Integer.toString(code)))
        {
            throw new Exception(String.format("Country dial code '%s' is not applicable to user routes.", dialCode));
        }
        // Stored without a prefix or leading zeros, so formatPhoneNumber prepends plain digits
        // such as "44".
        _defDialCode = Integer.toString(code);
    }

    /**
     * Falls back to the default route's dialCode when no code has been set.
     */
    public String getDefaultDialCode()
    {
        if(_defDialCode == null || _defDialCode.isEmpty())
        {
            setDefaultDialCodeCopy(_defaultRoute);
        }
        return _defDialCode;
    }

    private void setDefaultDialCodeCopy(HashMap<String, Object> defRoute)
    {
        _defDialCode = defRoute.get("dialCode").toString();
    }    

    /**
     * True when some route accepts the number. With throwEx false, a null, empty or unmatched
     * number gives false rather than an exception.
     */
    public boolean isRoutesPhoneNumber(String phonenum) throws Exception
    {
        HashMap<String, String> numberInfo = formatPhoneNumber(phonenum);
        return (numberInfo != null);
    }

    public HashMap<String, String> formatPhoneNumber(String phoneNumber) throws Exception
    {
        return formatPhoneNumber(phoneNumber, false);
    }

    /**
     * The result map's number is the full number with its dial code. Filters are visited in
     * HashMap order, which is unspecified, so when several countries could match, that order
     * decides which one is returned.
     */
    public HashMap<String, String> formatPhoneNumber(String phoneNumber, boolean throwEx) throws Exception
    {
        if(phoneNumber == null || phoneNumber.isEmpty())
        {
            if(throwEx)
            {
                throw new Exception("Invalid phone number for formatting.");
            }
            return null;
        }
        
        String fmtdNumber = PhoneUtil.stripPhoneNumberPrefixes(phoneNumber);
        
        // numbers without a dial code get the default one prepended
        if(isNationalPhoneNumber(fmtdNumber, _defaultRoute))
        {
            // A code set through setDefaultDialCode takes precedence over the default route's.
            if(_defDialCode == null || _defDialCode.isEmpty())
            {
                setDefaultDialCodeCopy(_defaultRoute);
            }
            // With dial code "233" and default lengths 9 to 10, the stripped input "241234567" (9
            // digits) becomes "233241234567".
            fmtdNumber = String.format("%s%s", _defDialCode, fmtdNumber);
        }

        for(Map.Entry<String, HashMap<String, Object>> kvp : _routeFilters.entrySet())
        {
            String countryCode = kvp.getKey();
            int cNumMinLen = Integer.parseInt(kvp.getValue().get("cnum_minlen").toString());
            int cNumMaxLen = Integer.parseInt(kvp.getValue().get("cnum_maxlen").toString());                
            String pattern = (String)kvp.getValue().get("networksFilter");
            String dialCode = kvp.getValue().get("dialCode").toString();
            // The length bounds apply to the digits after the dial code: dialCode 233 with min and
            // max 9 gives ^233[0-9]{9,9}$, which matches "233241234567".
            String countryWidePattern = String.format("^%s[0-9]{%d,%d}$", dialCode, cNumMinLen, cNumMaxLen);                

            if(pattern != null)
            {
                // The filter is anchored, so it must match the whole of fmtdNumber.
                String filterStr = String.format("^(?:%s%s)$", dialCode, pattern);
                Matcher m = Pattern.compile(filterStr).matcher(fmtdNumber);
                if(m.find())
                {
                    // Because the pattern is anchored, group() is the whole of fmtdNumber.
                    return createDestinationCountryMap(m.group(), countryCode);
                }
            }

            // Area codes are tried only when the network filter is absent or did not match, and
            // only for filters flagged usesAreaCodes.
            if((Boolean)kvp.getValue().get("usesAreaCodes"))
            {
                pattern = (String)kvp.getValue().get("areaCodesFilter");
                String filterStr = String.format("^(?:%s%s)$", dialCode, pattern);
                Matcher m = Pattern.compile(filterStr).matcher(fmtdNumber);
                if(m.find())
                {
                    return createDestinationCountryMap(m.group(), countryCode);
                }
            }

            // Last check for this country: the dial code followed by an allowed number of digits.
            if(MessageUtil.isRegexMatch(countryWidePattern, fmtdNumber))
            {
                return createDestinationCountryMap(fmtdNumber, countryCode);
            }
        }

        // Reached when no route filter accepted the number.
        if(throwEx)
        {
            throw new Exception(String.format("Phone number '%s' is not permitted on routes.", phoneNumber));
        }
        return null;
    }

    /**
     * Only the length is checked against the default route's range. With bounds 9 to 10,
     * "241234567" counts as national and "233241234567" (12 digits) does not.
     */
    private boolean isNationalPhoneNumber(String phonenum, HashMap<String, Object> defRoute)
    {
        int len = phonenum.length();
        int minLen = Integer.parseInt((String)defRoute.get("minNumLen"));
        int maxLen = Integer.parseInt((String)defRoute.get("maxNumLen"));
        
        return(len >= minLen && len <= maxLen);
    }

    /**
     * Each entry is {countryName, countryCode, dialCode}, in unspecified HashMap order.
     */
    public List<String[]> getRouteCountries() throws Exception
    {
        if(_routeFilters == null) throw new Exception("Route countries have not been loaded.");

        List<String[]> countriesList = new ArrayList<String[]>();
        for(Map.Entry<String, HashMap<String, Object>> kvp : _routeFilters.entrySet())
        {
            String countryCode = kvp.getKey();
            String countryName = kvp.getValue().get("countryName").toString();
            String dialCode = kvp.getValue().get("dialCode").toString();

            countriesList.add(new String[] { countryName, countryCode, dialCode });
        }
        
        return countriesList;
    }

    /**
     * These getters return the internal maps themselves, so a caller's changes alter this object's
     * routing and sender data.
     */
    public HashMap<String, Object> getDefaultRouteInfo() { return _defaultRoute; }
    public HashMap<String, HashMap<String, Object>> getRouteFilters() { return _routeFilters; }
    public HashMap<String, Object> getMessageSenders() { return _messageSenders; }
    public TextMessageType getDefaultTextMessageType() { return _textMsgType; }
    /**
     * Splits on "/", so "Africa/Accra" gives ["Africa", "Accra"], and a null time zone gives null.
     */
    public String[] getDefaultTimeZone()
    {
        if (_timeZone != null)
        {
            return _timeZone.split("/");
        }

        return null;
    }
}
