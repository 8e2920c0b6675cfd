/*
 * Tests the life cycle of scheduled messages through ScheduledMessageRequest. It lists them with
 * and without a time window, loads one into a composer with its destinations, edits and saves it,
 * cancels it, and dispatches one at once. The helpers support these steps: schedule sends a
 * two-number SMS due at a given time and returns its reference, and references collects template
 * ids. statuses maps each phone number of a reference to its delivery status, so a test can check
 * what the service holds after each step.
 */
package Cydemex.Notify.Request;

import static org.junit.jupiter.api.Assertions.*;

import Cydemex.Notify.Collections.MessageComposerList;
import Cydemex.Notify.Compose.MessageComposer;
import Cydemex.Notify.Compose.SMSComposer;
import Cydemex.Notify.Enums.DataContentType;
import Cydemex.Notify.Enums.DestinationMode;
import Cydemex.Notify.Enums.DestinationStatus;
import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Enums.RequestHandshake;
import Cydemex.Notify.Response.MessageResponse;
import Cydemex.Notify.Service;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Store.ComposerDestination;
import Cydemex.Notify.Store.MessageDestination;
import Cydemex.Notify.Store.MessageReport;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class ScheduledMessageRequestTest {
    /**
     * One hour in milliseconds, for Date arithmetic.
     */
    static final long HOUR = 3600 * 1000L;

    static String schedule(AuthProfile ap, String text, Date due) throws Exception {
        SMSRequest request = new SMSRequest(ap);
        request.setMessage(text);
        request.setSender("NotifyDemo");
        request.addDestination("0241234567");
        request.addDestination("0201234567");
        // The due time is paired with a UTC offset string, and a loaded composer returns both from
        // getScheduleInfo.
        request.setScheduleDateTime(due, "+01:00");
        MessageReport report = ((MessageResponse) request.submit()).getReports().getItem(0);
        // A scheduled send reports its first destination as scheduled, not en route.
        assertEquals(DestinationStatus.DS_SUBMIT_SCHEDULED, report.getDestinations().iterator().next().getStatus());
        return report.getReference();
    }

    static List<String> references(MessageComposerList messages) throws Exception {
        List<String> references = new ArrayList<String>();
        for (MessageComposer mc : messages)
            references.add(mc.getTemplateId());
        return references;
    }

    static HashMap<String, DestinationStatus> statuses(AuthProfile ap, String reference) throws Exception {
        MessageDeliveryRequest delivery = new MessageDeliveryRequest(ap);
        delivery.setTemplateId(reference);
        HashMap<String, DestinationStatus> statuses = new HashMap<String, DestinationStatus>();
        // Keyed by phone number, so a later entry for the same number would replace an earlier
        // one.
        for (MessageDestination d : ((MessageResponse) delivery.submit()).getReports().getItem(0).getDestinations())
            statuses.put(d.getPhoneNumber(), d.getStatus());
        return statuses;
    }

    @Test
    void loadsUpdatesAndCancelsScheduledMessage() throws Exception {
        AuthProfile ap = Service.authenticatedProfile();
        // The time is cut to whole seconds so the due time read back can equal this Date. For
        // example, 12345 ms becomes 12 s, 200 days of seconds are added, and the total is
        // multiplied back to milliseconds.
        Date due = new Date((System.currentTimeMillis() / 1000 + 200 * 24 * 3600) * 1000);
        // other is due three hours earlier, outside the one-hour window queried below.
        String other = schedule(ap, "Another scheduled message", new Date(due.getTime() - 3 * HOUR));
        String reference = schedule(ap, "Meeting at noon,\nat the café", due);

        ScheduledMessageRequest request = new ScheduledMessageRequest(ap);
        assertTrue(references(request.loadMessages(MessageCategory.MC_SMS)).containsAll(List.of(other, reference)));
        // The window runs from one hour before due to one hour after, with the same offset. It
        // holds reference but not other.
        List<String> ranged = references(request.loadMessages(MessageCategory.MC_SMS, new Date(due.getTime() - HOUR),
                new Date(due.getTime() + HOUR), "+01:00"));
        assertTrue(ranged.contains(reference));
        assertFalse(ranged.contains(other));

        // The loads and updates that follow in this test are sent form-encoded.
        request.setRequestContentType(DataContentType.DCT_WWW_URL_ENCODED);
        SMSComposer loaded = (SMSComposer) request.loadMessage(reference);
        assertEquals(reference, loaded.getTemplateId());
        assertEquals("Meeting at noon,\nat the café", loaded.getMessage());
        assertArrayEquals(new Object[] { due, "+01:00" }, loaded.getScheduleInfo());
        // loadDestinations fills the composer's destinations and returns how many it read: the 2
        // numbers scheduled.
        assertEquals(2, request.loadDestinations(loaded));

        // Three edits are made on the composer: one destination added, one number changed, and one
        // removed by its message id.
        loaded.setMessage("Meeting at one");
        loaded.addDestination("0551234567");
        loaded.updateDestination("0241234567", "0271234567");
        loaded.removeDestinationById(loaded.getMessageId("0201234567"));
        // The report counts 3 destinations: the added, the changed and the removed one. Afterwards
        // the composer keeps only the 2 that remain, each with write mode DM_NONE.
        MessageReport report = request.updateMessage(loaded).getReports().getItem(0);
        assertEquals(3, report.getDestinationsCount());
        assertEquals(2, loaded.getDestinationsCount());
        for (ComposerDestination cd : loaded.getDestinations())
            assertEquals(DestinationMode.DM_NONE, cd.getWriteMode());

        HashMap<String, DestinationStatus> statuses = statuses(ap, reference);
        assertEquals(DestinationStatus.DS_SUBMIT_SCHEDULED, statuses.get("233551234567"));
        assertEquals(DestinationStatus.DS_SUBMIT_SCHEDULED, statuses.get("233271234567"));
        // The removed number stays on the message with a deleted status. 0271234567 has taken the
        // place of 0241234567.
        assertEquals(DestinationStatus.DS_SCHEDULE_DELETED, statuses.get("233201234567"));
        SMSComposer reloaded = (SMSComposer) request.loadMessage(reference);
        assertEquals("Meeting at one", reloaded.getMessage());
        assertEquals(2, request.loadDestinations(reloaded));

        // Cancelling takes the message off the scheduled list, and a later dispatch fails with the
        // cancelled handshake.
        request.cancelSchedule(loaded);
        assertEquals(DestinationStatus.DS_SCHEDULE_CANCELLED, statuses(ap, reference).get("233551234567"));
        assertFalse(references(request.loadMessages(MessageCategory.MC_SMS)).contains(reference));
        RequestException ex = assertThrows(RequestException.class, () -> request.dispatchMessage(loaded));
        assertEquals(RequestHandshake.HSHK_ERR_SM_CANCELLED, ex.getRequestHandShake());
    }

    @Test
    void dispatchesScheduledMessageNow() throws Exception {
        AuthProfile ap = Service.authenticatedProfile();
        // Due a day ahead, then sent at once by dispatchMessage.
        String reference = schedule(ap, "Dispatch me", new Date(System.currentTimeMillis() + 24 * HOUR));
        ScheduledMessageRequest request = new ScheduledMessageRequest(ap);
        MessageComposer loaded = request.loadMessage(reference);

        request.dispatchMessage(loaded);
        assertEquals(DestinationStatus.DS_DELIVERED, statuses(ap, reference).get("233241234567"));
        // Once dispatched, the schedule cannot be cancelled, and an unknown reference cannot be
        // loaded.
        RequestException ex = assertThrows(RequestException.class, () -> request.cancelSchedule(loaded));
        assertEquals(RequestHandshake.HSHK_ERR_SM_PROCESSED, ex.getRequestHandShake());
        ex = assertThrows(RequestException.class, () -> request.loadMessage("no-such-reference"));
        assertEquals(RequestHandshake.HSHK_ERR_SM_NOT_SCHEDULED, ex.getRequestHandShake());
    }
}
