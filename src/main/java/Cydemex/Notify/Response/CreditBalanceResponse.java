package Cydemex.Notify.Response;

import Cydemex.Notify.Utils.XMLUtil;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Container class for credit balance request response from the Cydemex Notify API service.
 */
public class CreditBalanceResponse extends APIResponse{
    /**
     * Defaults are 0.0 and not priced. The currency strings stay null until create fills them.
     */
    private float _balance;
    private String _currencyName;
    private String _currencyCode;
    private boolean _isCurrencyPriced;

    /**class constructor*/
    private CreditBalanceResponse(){
        this._balance = 0.0f;
        this._isCurrencyPriced = false;
    }

    /**
     * Creates a CreditBalanceResponse object that extracts needed data from a specified APIResponse object.
     * @param apiResp The APIResponse object to have its data extracted by this method.
     * @return A CreditBalanceResponse object.
     */
    public static CreditBalanceResponse create(APIResponse apiResp) throws Exception{
        // The handshake is copied, not re-checked. apiResp already passed the assertion in
        // initResponse.
        CreditBalanceResponse cbr = new CreditBalanceResponse();
        cbr._httpStatusCode = apiResp.getHttpStatusCode();
        cbr._requestHandShake = apiResp.getRequestHandShake();
        HashMap<String, Object> balanceInfo = extractBalanceInfo(apiResp.getDataFragment());
        // The raw fragment is dropped after parsing, so getDataFragment returns null here.
        cbr._dataFragment = null;

        // The amount text is parsed as float, for example "12.50" becomes 12.5f. Non-numeric text
        // throws NumberFormatException.
        cbr._balance = Float.parseFloat(balanceInfo.get("amount").toString());
        cbr._currencyName = balanceInfo.get("currencyName").toString();
        cbr._currencyCode = balanceInfo.get("currencyCode").toString();
        // The cast holds because extractBalanceInfo stores a Boolean under this key.
        cbr._isCurrencyPriced = (Boolean)balanceInfo.get("currencyPriced");

        return cbr;
    }

    /**
     * Extracts the balance information from the data fragment of a specified APIResponse object.
     * @param dataFragment (String) The data fragment of the response.
     * @return A HashMap object containing the balance information extracted from the specified data 
     * fragment.
     * @throws Exception
     */
    private static HashMap<String, Object> extractBalanceInfo(String dataFragment) throws Exception{

        Document xmlDoc = XMLUtil.createXMLDocument(dataFragment);
        XPath xpath = XPathFactory.newInstance().newXPath();
        HashMap<String, Object> balanceInfo = new HashMap<String, Object>();
        // Paths start at the document root, so data must be the root element. A missing element
        // yields a null node, and getTextContent then throws NullPointerException.
        Node node = (Node)xpath.compile("data/balance/amount").evaluate(xmlDoc, XPathConstants.NODE);
        balanceInfo.put("amount", node.getTextContent());
        node = (Node)xpath.compile("data/balance/currencyName").evaluate(xmlDoc, XPathConstants.NODE);
        balanceInfo.put("currencyName", node.getTextContent());
        node = (Node)xpath.compile("data/balance/currencyCode").evaluate(xmlDoc, XPathConstants.NODE);
        balanceInfo.put("currencyCode", node.getTextContent());
        node = (Node)xpath.compile("data/balance/currencyPriced").evaluate(xmlDoc, XPathConstants.NODE);
        // Only "true" in any case maps to true. For example, "TRUE" is true and "1" is false.
        balanceInfo.put("currencyPriced", node.getTextContent().equalsIgnoreCase("true"));

        return balanceInfo;
    }

    /**
     * Gets the credit balance available for the user account.
     * @return (float) The credit balance available for the user account.
     */
    public float getBalance(){
        return this._balance;
    }

    /**
     * Gets the currency name used on the account.
     * @return (String) The account currency name.
     */
    public String getCurrencyName(){
        return this._currencyName;
    }

    /**
     * Gets the currency code used on the account.
     * @return (String) The account currency code.
     */
    public String getCurrencyCode(){
        return _currencyCode;
    }

    /**
     * Determines whether the user account is using priced currency.
     * @return (boolean) A boolean value that specifies whether the user is using a priced currency.
     * If it returns true, the currency used is priced.
     */
    public boolean IsCurrencyPriced(){
        return _isCurrencyPriced;
    }
}
