/*
 * Tests AuthProfile authentication by API key and by login and password. It also checks what an
 * authenticated profile gives a composer: the default dial code, number normalising, country
 * lookup, and a schedule offset from a time zone. The failing cases are a wrong key, a wrong
 * password and an empty key.
 */
package Cydemex.Notify.Store;

import static org.junit.jupiter.api.Assertions.*;

import Cydemex.Notify.Compose.SMSComposer;
import Cydemex.Notify.Enums.RequestHandshake;
import Cydemex.Notify.Enums.TextMessageType;
import Cydemex.Notify.Request.RequestException;
import Cydemex.Notify.Request.SMSRequest;
import Cydemex.Notify.Service;

import java.util.Date;

import org.junit.jupiter.api.Test;

class AuthProfileTest {
    @Test
    void authenticatesWithApiKeyOrLoginAndLoadsSettings() throws Exception {
        AuthProfile byKey = Service.authenticatedProfile();
        assertTrue(byKey.authenticated());
        AuthProfile byLogin = new AuthProfile(Service.LOGIN, Service.PASSWORD);
        // A profile is not authenticated until authenticate() succeeds.
        assertFalse(byLogin.authenticated());
        byLogin.authenticate();
        assertTrue(byLogin.authenticated());
        assertEquals("233", byLogin.getUserData().getDefaultDialCode());

        SMSComposer composer = new SMSComposer(byKey);
        composer.addDestination("0241234567");
        // With the profile's default dial code 233, the local number 0241234567 is stored as
        // 233241234567.
        assertTrue(composer.destinationExists("233241234567"));
        assertEquals("Ghana", composer.getDestinationCountry("0241234567"));
        // The message type helpers are static and convert between names and TextMessageType values
        // both ways.
        assertEquals(5, SMSRequest.getMessageTypes().size());
        assertEquals(TextMessageType.UNICODE, SMSRequest.messageTypeToEnum("unicode"));
        assertEquals("Flash", SMSRequest.messageTypeToStr(TextMessageType.FLASH_TEXT));
        // Region and city name a time zone, and the schedule info keeps the offset it resolves to,
        // +01:00 here.
        composer.setScheduleDateTime(new Date(), "Africa", "Lagos");
        assertEquals("+01:00", composer.getScheduleInfo()[1]);
    }

    @Test
    void wrongCredentialsFailWithTheirHandshake() throws Exception {
        Service.authenticatedProfile();
        AuthProfile wrongKey = new AuthProfile("not-the-key");
        RequestException ex = assertThrows(RequestException.class, wrongKey::authenticate);
        assertEquals(RequestHandshake.HSHK_ERR_UA_AUTH, ex.getRequestHandShake());
        // A failed authenticate leaves the profile unauthenticated.
        assertFalse(wrongKey.authenticated());

        ex = assertThrows(RequestException.class, () -> new AuthProfile(Service.LOGIN, "wrong").authenticate());
        assertEquals(RequestHandshake.HSHK_ERR_UA_AUTH, ex.getRequestHandShake());
        // An empty key fails with a plain message rather than a handshake enum.
        Exception missing = assertThrows(Exception.class, () -> new AuthProfile("").authenticate());
        assertEquals("Missing or invalid API key for authentication.", missing.getMessage());
    }
}
