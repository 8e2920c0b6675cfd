/*
 * Sends one SMS to two numbers, giving one of them a caller-chosen message id, and then asks for
 * delivery status in two ways. DestinationsDeliveryRequest asks for listed ids within one message
 * reference, and MessageDeliveryRequest asks for every destination of a reference. Each request is
 * then resubmitted with an unknown id or reference, and it must fail with the matching handshake.
 */
package Cydemex.Notify.Request;

import static org.junit.jupiter.api.Assertions.*;

import Cydemex.Notify.Enums.DestinationStatus;
import Cydemex.Notify.Enums.RequestHandshake;
import Cydemex.Notify.Response.MessageResponse;
import Cydemex.Notify.Service;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Store.MessageDestination;
import Cydemex.Notify.Store.MessageReport;

import org.junit.jupiter.api.Test;

class DeliveryRequestTest {
    /**
     * Caller-supplied message id for the first destination, so the delivery query can ask for that
     * destination alone.
     */
    static final String ID = "dlv-000000000000000000000000000001";

    @Test
    void reportsDeliveryOfAskedAndOfAllDestinations() throws Exception {
        AuthProfile ap = Service.authenticatedProfile();
        SMSRequest send = new SMSRequest(ap);
        send.setMessage("Delivery check");
        send.setSender("NotifyDemo");
        send.addDestination("0241234567", ID);
        send.addDestination("0201234567");
        // This reference identifies the sent message to both delivery requests that follow.
        String reference = ((MessageResponse) send.submit()).getReports().getItem(0).getReference();

        DestinationsDeliveryRequest asked = new DestinationsDeliveryRequest(ap);
        asked.setMessageReference(reference);
        asked.addMessageId(ID);
        MessageReport report = ((MessageResponse) asked.submit()).getReports().getItem(0);
        assertTrue(report.isDeliveryReport());
        // Only the asked id is reported; the second destination of the message is left out.
        assertEquals(1, report.getDestinationsCount());
        MessageDestination destination = report.getDestinations().iterator().next();
        assertEquals(ID, destination.getMessageId());
        assertEquals(DestinationStatus.DS_DELIVERED, destination.getStatus());
        assertNotNull(destination.getReportDateTime());

        MessageDeliveryRequest all = new MessageDeliveryRequest(ap);
        // setTemplateId takes the message reference returned by the send.
        all.setTemplateId(reference);
        report = ((MessageResponse) all.submit()).getReports().getItem(0);
        assertEquals(2, report.getDestinationsCount());
        for (MessageDestination d : report.getDestinations())
            assertEquals(DestinationStatus.DS_DELIVERED, d.getStatus());

        // The request keeps the earlier id and adds one the service never issued, so the whole
        // submit throws.
        asked.addMessageId("dlv-000000000000000000000000000404");
        RequestException ex = assertThrows(RequestException.class, asked::submit);
        assertEquals(RequestHandshake.HSHK_ERR_MR_DESTINATIONS, ex.getRequestHandShake());
        all.setTemplateId("no-such-reference");
        ex = assertThrows(RequestException.class, all::submit);
        assertEquals(RequestHandshake.HSHK_ERR_MR_REFERENCE_ID, ex.getRequestHandShake());
    }
}
