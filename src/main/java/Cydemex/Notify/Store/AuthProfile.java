package Cydemex.Notify.Store;

import Cydemex.Notify.Enums.AuthModel;
import Cydemex.Notify.Request.AuthRequest;
import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Utils.MessageUtil;
import Cydemex.Notify.Utils.XMLUtil;

import org.w3c.dom.Document;

/**
 * An account's credentials, either an API key or a login and password. Authenticating loads the
 * account settings into the profile's UserData and the general message settings into MessageUtil.
 */
public class AuthProfile
{
    private AuthModel _authModel;
    private String _authApiKey;
    private String _authLogin;
    private String _authPassword;
    private UserData _userData = null;
    private boolean _authenticated = false;

    public AuthProfile(String apiKey)
    {
        this._authModel = AuthModel.API_KEY;
        this._authApiKey = apiKey;
    }

    public AuthProfile(String login, String password)
    {
        this._authModel = AuthModel.PORTAL_PASS;
        this._authLogin = login;
        this._authPassword = password;
    }

    /**
     * A failed request throws and leaves the profile as it was.
     */
    public void authenticate() throws Exception
    {
        APIResponse apiResp = new AuthRequest(this).submit();
        Document xmlDoc = XMLUtil.createXMLDocument(apiResp.getDataFragment());
        this._userData = UserData.create(xmlDoc);
        MessageUtil.extractGeneralSettings(xmlDoc);
        this._authenticated = true;
    }

    public boolean authenticated() { return _authenticated; }
    public AuthModel getAuthModel() { return _authModel; }
    public String getAuthApiKey() { return _authApiKey; }
    public String getAuthLogin() { return _authLogin; }
    public String getAuthPassword() { return _authPassword; }
    public UserData getUserData() { return _userData; }
}
