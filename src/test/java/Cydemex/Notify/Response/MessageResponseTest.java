/*
 * Tests response parsing without the service. APIResponse.create takes an array of HTTP status,
 * content type and body; it checks the handshake and extracts the data fragment, and
 * MessageResponse.create reads message reports from that fragment. The cases are a plain XML
 * report, the same report compressed under the vendor gzbin content type, a body that cannot be
 * decoded, and empty data. They also cover a handshake failure and the scheduled flag of
 * MessagePropertiesReader.
 */
package Cydemex.Notify.Response;

import static org.junit.jupiter.api.Assertions.*;

import Cydemex.Notify.Build.Reader.MessagePropertiesReader;
import Cydemex.Notify.Enums.DestinationStatus;
import Cydemex.Notify.Enums.DestinationValidation;
import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Enums.MessageValidation;
import Cydemex.Notify.Enums.RequestHandshake;
import Cydemex.Notify.Enums.TextMessageType;
import Cydemex.Notify.Request.RequestException;
import Cydemex.Notify.Store.MessageDestination;
import Cydemex.Notify.Store.MessageReport;
import Cydemex.Notify.Utils.RequestUtil;

import org.junit.jupiter.api.Test;

class MessageResponseTest {
    /**
     * One message with one destination in the service's XML layout. Its numeric ids are read into
     * the enums asserted below, and &amp; must come out as &.
     */
    static final String REPORT = "<response><handshake><id>0</id></handshake><data><messages><message>"
            + "<reference>R1</reference><validation><id>1302</id></validation><category>1</category><text>Hi &amp; bye</text>"
            + "<type>0</type><sender>NotifyDemo</sender><personalised>true</personalised><delivery>true</delivery>"
            + "<destinationsCount>1</destinationsCount><destinations><item><to>233241234567</to><country>Ghana</country>"
            + "<messageId>M1</messageId><message>Hi &amp; bye</message><status><id>2110</id></status>"
            + "<validation><id>2201</id></validation><messageCount>1</messageCount>"
            + "<submitDateTime>2027-01-05 10:30:00</submitDateTime><reportDateTime>2027-01-05 10:31:00</reportDateTime>"
            + "<values><value>Ama</value></values></item></destinations></message></messages></data></response>";

    @Test
    void readsMessageReportFragment() throws Exception {
        // The array holds the status code, content type and body, in that order.
        MessageResponse response = MessageResponse.create(APIResponse.create(new Object[] { 200, "application/xml", REPORT }));
        assertEquals(1, response.getReports().getCount());
        MessageReport report = response.getReports().getItem(0);
        assertEquals("R1", report.getReference());
        assertEquals(MessageValidation.MV_OK, report.getValidation());
        assertEquals(MessageCategory.MC_SMS, report.getMessageCategory());
        assertEquals(TextMessageType.GSM_DEFAULT, report.getMessageType());
        assertEquals("Hi & bye", report.getMessage());
        assertTrue(report.isPersonalised() && report.isDeliveryReport());

        MessageDestination destination = report.getDestinations().iterator().next();
        assertEquals("233241234567", destination.getPhoneNumber());
        assertEquals("Ghana", destination.getCountry());
        assertEquals("M1", destination.getMessageId());
        assertEquals(DestinationStatus.DS_DELIVERED, destination.getStatus());
        assertEquals(DestinationValidation.DV_OK, destination.getValidation());
        assertNotNull(destination.getReportDateTime());
        assertEquals("Hi & bye", destination.getMessage());
    }

    @Test
    void decodesCompressedResponseAndKeepsEmptyData() throws Exception {
        // compressData produces a body that the gzbin content type tells APIResponse to decode
        // before it parses.
        String body = RequestUtil.compressData(REPORT);
        MessageResponse response = MessageResponse.create(APIResponse.create(new Object[] { 200, "application/vnd.cydemex.zbm.gzbin+xml", body }));
        assertEquals("R1", response.getReports().getItem(0).getReference());

        // A body that cannot be decoded is reported with a generic message.
        Exception ex = assertThrows(Exception.class, () -> APIResponse.create(new Object[] { 200, "application/vnd.cydemex.zbm.gzbin+xml", "not base64!" }));
        assertEquals("Invalid response data for submitted request.", ex.getMessage());

        APIResponse empty = APIResponse.create(new Object[] { 200, "application/xml", "<response><handshake><id>0</id></handshake><data></data></response>" });
        // Empty data is kept as the fragment text and yields zero reports rather than an error.
        assertEquals("<data></data>", empty.getDataFragment());
        assertEquals(0, MessageResponse.create(empty).getReports().getCount());
    }

    @Test
    void marksLoadedMessagesScheduledAsTheReaderIsTold() throws Exception {
        MessagePropertiesReader reader = new MessagePropertiesReader();
        reader.setDataFragment("<messages><message><reference>R1</reference><category>2</category>"
                + "<schedule><dateTime>2027-01-05 10:30:00</dateTime><utcOffset>+00:00</utcOffset></schedule></message></messages>");
        // The flag given to the reader decides isScheduled on the loaded messages, even though
        // this fragment has a schedule element.
        reader.isScheduled(false);
        assertFalse(reader.getMessages().getItem(0).isScheduled());
    }

    @Test
    void throwsHandshakeFailureWithItsHandshake() {
        // A nonzero handshake id makes create throw even with HTTP 200. The exception carries the
        // handshake enum and its text.
        RequestException ex = assertThrows(RequestException.class, () -> APIResponse.create(new Object[] { 200, "application/xml",
                "<response><handshake><id>1203</id></handshake><data></data></response>" }));
        assertEquals(RequestHandshake.HSHK_ERR_UA_AUTH, ex.getRequestHandShake());
        assertEquals("Request handshake failure! User authentication failed.", ex.getMessage());
    }
}
