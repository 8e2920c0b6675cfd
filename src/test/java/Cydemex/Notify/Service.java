package Cydemex.Notify;

import Cydemex.Notify.Request.NotifyRequest;
import Cydemex.Notify.Store.AuthProfile;

import service.MessagingService;

/**
 * Starts the stand-in service once for the test run, points the library at it, and gives an
 * authenticated profile of its account.
 */
public class Service {
    public static final String API_KEY = "5f0c2a9e7b3d4e18a6c1d2b3e4f50617";
    public static final String LOGIN = "demo";
    public static final String PASSWORD = "demo-pass";

    private static int _port = 0;

    public static synchronized AuthProfile authenticatedProfile() throws Exception {
        if (_port == 0) {
            _port = MessagingService.start(0);
            NotifyRequest.setHost("localhost");
            NotifyRequest.useSecureConnection(false, _port);
        }
        AuthProfile ap = new AuthProfile(API_KEY);
        ap.authenticate();
        return ap;
    }
}
