/*
 * Exercises SMSRequest against the local service set up by Service. The tests cover a plain send
 * with progress and completion listeners, and the static submitComposer overloads for API key,
 * login and password, or profile. They also cover a personalised message sent form-encoded, and
 * MultiSMSRequest carrying two messages in one submit. Each test reads the reports of the
 * MessageResponse and checks the text and each destination's number, country, id, validation and
 * status.
 */
package Cydemex.Notify.Request;

import static org.junit.jupiter.api.Assertions.*;

import Cydemex.Notify.Compose.SMSComposer;
import Cydemex.Notify.Enums.DataContentType;
import Cydemex.Notify.Enums.DestinationStatus;
import Cydemex.Notify.Enums.DestinationValidation;
import Cydemex.Notify.Enums.MessageValidation;
import Cydemex.Notify.Response.MessageResponse;
import Cydemex.Notify.Service;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Store.MessageDestination;
import Cydemex.Notify.Store.MessageReport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class SMSRequestTest {
    /**
     * Caller-chosen message id. A destination added without one gets an id from the service, which
     * the first test expects to be 36 characters long.
     */
    static final String ID = "sms-000000000000000000000000000001";

    @Test
    void submitsWithProfileAndReportsProgress() throws Exception {
        AuthProfile ap = Service.authenticatedProfile();
        SMSRequest request = new SMSRequest(ap);
        // The non-ASCII é checks that the text comes back unchanged.
        request.setMessage("Your order has shipped to the café.");
        request.setSender("NotifyDemo");
        // A local number without a dial code. The report shows it as 233241234567: the leading 0
        // is dropped and 233 is prefixed.
        request.addDestination("0241234567");
        request.addDestination("+2348031234567", ID);
        List<Integer> progress = new ArrayList<Integer>();
        List<Object> completed = new ArrayList<Object>();
        // Listeners are registered before submit so they receive its events. The last progress
        // value must be 100, and completion fires once with the request as its source.
        request.addSubmitProgressListener(e -> progress.add(e.getPercentage()));
        request.addSubmitCompletedListener(e -> completed.add(e.getSource()));

        MessageReport report = ((MessageResponse) request.submit()).getReports().getItem(0);
        assertEquals(100, progress.get(progress.size() - 1));
        assertEquals(List.of(request), completed);
        assertEquals(MessageValidation.MV_OK, report.getValidation());
        assertEquals("Your order has shipped to the café.", report.getMessage());
        assertEquals(2, report.getDestinationsCount());
        Iterator<MessageDestination> destinations = report.getDestinations().iterator();
        MessageDestination ghana = destinations.next();
        assertEquals("233241234567", ghana.getPhoneNumber());
        assertEquals("Ghana", ghana.getCountry());
        assertEquals(36, ghana.getMessageId().length());
        assertEquals(DestinationStatus.DS_SUBMIT_ENROUTE, ghana.getStatus());
        MessageDestination nigeria = destinations.next();
        assertEquals("Nigeria", nigeria.getCountry());
        assertEquals(ID, nigeria.getMessageId());
        assertEquals(DestinationValidation.DV_OK, nigeria.getValidation());
    }

    @Test
    void submitsComposerWithKeyLoginOrProfile() throws Exception {
        AuthProfile ap = Service.authenticatedProfile();
        SMSComposer composer = new SMSComposer();
        composer.setMessage("Static submit");
        composer.setSender("NotifyDemo");
        composer.addDestination("+233201234567");

        // The same composer is sent three times. Each send is a separate message, so the key and
        // login sends get different references.
        MessageReport byKey = ((MessageResponse) SMSRequest.submitComposer(composer, Service.API_KEY)).getReports().getItem(0);
        MessageReport byLogin = ((MessageResponse) SMSRequest.submitComposer(composer, Service.LOGIN, Service.PASSWORD)).getReports().getItem(0);
        List<Integer> progress = new ArrayList<Integer>();
        List<Object> completed = new ArrayList<Object>();
        // This overload also takes a progress listener and a completion listener, which must see
        // 100 last and exactly one completion.
        MessageReport byProfile = ((MessageResponse) SMSRequest.submitComposer(composer, ap,
                e -> progress.add(e.getPercentage()), e -> completed.add(e))).getReports().getItem(0);

        for (MessageReport report : List.of(byKey, byLogin, byProfile)) {
            assertEquals("Static submit", report.getMessage());
            assertEquals(DestinationStatus.DS_SUBMIT_ENROUTE, report.getDestinations().iterator().next().getStatus());
        }
        assertNotEquals(byKey.getReference(), byLogin.getReference());
        assertEquals(100, progress.get(progress.size() - 1));
        assertEquals(1, completed.size());
        // An unknown key fails the handshake, and the exception message is the handshake's text.
        RequestException ex = assertThrows(RequestException.class, () -> SMSRequest.submitComposer(composer, "wrong-key"));
        assertEquals("Request handshake failure! User authentication failed.", ex.getMessage());
    }

    @Test
    void submitsPersonalisedMessageUrlEncoded() throws Exception {
        // No-argument constructor; the profile is attached afterwards with setAuthProfile.
        SMSRequest request = new SMSRequest();
        request.setAuthProfile(Service.authenticatedProfile());
        request.setRequestContentType(DataContentType.DCT_WWW_URL_ENCODED);
        // Placeholders are filled in order from each destination's value array. For example, Ama
        // and GHS 5 give "Dear Ama, your balance is GHS 5.".
        request.setMessage("Dear {$name}, your balance is {$amount}.");
        request.setSender("NotifyDemo");
        request.addDestination("0241234567", new String[] { "Ama", "GHS 5" });
        // The same number is added a second time with other values and its own id, which is ID
        // with "sms" replaced by "psn". The report keeps both entries.
        request.addDestination("0241234567", new String[] { "Kofi", "GHS 7.50" }, ID.replace("sms", "psn"));
        // The country of a local number can be looked up before anything is submitted.
        assertEquals("Ghana", request.getDestinationCountry("0241234567"));

        MessageReport report = ((MessageResponse) request.submit()).getReports().getItem(0);
        assertTrue(report.isPersonalised());
        Iterator<MessageDestination> destinations = report.getDestinations().iterator();
        assertEquals("Dear Ama, your balance is GHS 5.", destinations.next().getMessage());
        MessageDestination second = destinations.next();
        assertEquals("Dear Kofi, your balance is GHS 7.50.", second.getMessage());
        assertEquals(ID.replace("sms", "psn"), second.getMessageId());
    }

    @Test
    void submitsSeveralMessagesInOneRequest() throws Exception {
        MultiSMSRequest request = new MultiSMSRequest(Service.authenticatedProfile());
        for (String text : new String[] { "First of two", "Second of two" }) {
            // Each composer comes from createMessage, is filled in, and is then added. Reports
            // come back in the order of the addMessage calls.
            SMSComposer composer = request.createMessage();
            composer.setMessage(text);
            composer.setSender("NotifyDemo");
            composer.addDestination("0551234567");
            request.addMessage(composer);
        }

        MessageResponse response = (MessageResponse) request.submit();
        assertEquals(2, response.getReports().getCount());
        assertEquals("First of two", response.getReports().getItem(0).getMessage());
        assertEquals("Second of two", response.getReports().getItem(1).getMessage());
    }
}
