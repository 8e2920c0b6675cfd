/*
 * Tests voice sends by template reference and by an audio file from disk. Both are sent as a
 * VoiceRequest and through the static submitComposer with key, profile or login. It also schedules
 * a voice message and cancels it through ScheduledMessageRequest. assertSent checks that the first
 * report is a voice message whose first destination is en route.
 */
package Cydemex.Notify.Request;

import static org.junit.jupiter.api.Assertions.*;

import Cydemex.Notify.Compose.MessageComposer;
import Cydemex.Notify.Compose.VoiceComposer;
import Cydemex.Notify.Enums.DestinationStatus;
import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Enums.RequestHandshake;
import Cydemex.Notify.Response.MessageResponse;
import Cydemex.Notify.Service;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Store.MessageReport;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.jupiter.api.Test;

class VoiceRequestTest {
    static void assertSent(Object response) throws Exception {
        MessageReport report = ((MessageResponse) response).getReports().getItem(0);
        assertEquals(MessageCategory.MC_VOICE, report.getMessageCategory());
        assertEquals(DestinationStatus.DS_SUBMIT_ENROUTE, report.getDestinations().iterator().next().getStatus());
    }

    @Test
    void sendsByTemplateAndWithVoiceFile() throws Exception {
        AuthProfile ap = Service.authenticatedProfile();
        File voiceFile = File.createTempFile("voice", ".mp3");
        voiceFile.deleteOnExit();
        // A small non-empty file is enough for the service to accept the upload. The empty file
        // used below is rejected.
        Files.write(voiceFile.toPath(), new byte[] { 'I', 'D', '3', 4, 0, 0, 1, 2, 3 });

        VoiceRequest byTemplate = new VoiceRequest(ap);
        byTemplate.setTemplateReference("tpl-welcome");
        byTemplate.setSender("NotifyVoice");
        byTemplate.addDestination("0241234567");
        assertSent(byTemplate.submit());
        VoiceRequest withFile = new VoiceRequest(ap);
        // A file path is given instead of a template, and no sender is set for this request.
        withFile.setOfflineVoice(voiceFile.getPath());
        withFile.addDestination("0241234567");
        assertSent(withFile.submit());

        VoiceComposer composer = new VoiceComposer();
        composer.addDestination("+233201234567");
        composer.setTemplateReference("tpl-welcome");
        assertSent(VoiceRequest.submitComposer(composer, Service.API_KEY));
        // The second argument is a name for the voice file. The composer still holds the template
        // set earlier, and the send succeeds.
        composer.setOfflineVoice(voiceFile.getPath(), "recorded-greeting");
        assertSent(VoiceRequest.submitComposer(composer, ap));

        // A newly created temp file is empty, so this send must fail with HSHK_ERR_MR_VOICE_FILE.
        composer.setOfflineVoice(File.createTempFile("empty", ".mp3").getPath());
        RequestException ex = assertThrows(RequestException.class, () -> VoiceRequest.submitComposer(composer, Service.LOGIN, Service.PASSWORD));
        assertEquals(RequestHandshake.HSHK_ERR_MR_VOICE_FILE, ex.getRequestHandShake());
    }

    @Test
    void loadsAndCancelsScheduledVoiceMessage() throws Exception {
        AuthProfile ap = Service.authenticatedProfile();
        // Whole seconds, two days ahead, so the schedule time read back can equal due.
        Date due = new Date((System.currentTimeMillis() / 1000 + 48 * 3600) * 1000);
        VoiceRequest request = new VoiceRequest(ap);
        request.setTemplateReference("tpl-reminder");
        request.addDestination("0241234567");
        request.setScheduleDateTime(due, "+00:00");
        String reference = ((MessageResponse) request.submit()).getReports().getItem(0).getReference();

        ScheduledMessageRequest scheduled = new ScheduledMessageRequest(ap);
        VoiceComposer loaded = null;
        // Scheduled voice messages are listed by category and matched on reference. If none
        // matches, loaded stays null and the next line throws.
        for (MessageComposer mc : scheduled.loadMessages(MessageCategory.MC_VOICE))
            if (mc.getTemplateId().equals(reference))
                loaded = (VoiceComposer) mc;
        assertEquals("tpl-reminder", loaded.getTemplateReference());
        assertArrayEquals(new Object[] { due, "+00:00" }, loaded.getScheduleInfo());
        assertEquals(1, scheduled.loadDestinations(loaded));

        scheduled.cancelSchedule(loaded);
        // After the cancel, the reference must no longer be listed.
        for (MessageComposer mc : scheduled.loadMessages(MessageCategory.MC_VOICE))
            assertNotEquals(reference, mc.getTemplateId());
    }
}
