/*
 * Checks that the XML writer and the URL-encoded writer turn the same composers into the expected
 * request bodies. Each test builds composers on account settings loaded offline and hands one
 * write to writeXmlAndUrlEncoded, which runs it through both writers. The tests cover a
 * personalised scheduled SMS, an update of a scheduled message, delivery requests for a message
 * and for some of its destinations, and a USSD message.
 */
package Cydemex.Notify.Build.Writer;

import static org.junit.jupiter.api.Assertions.*;

import Cydemex.Notify.Account;
import Cydemex.Notify.Compose.MessageComposer;
import Cydemex.Notify.Compose.SMSComposer;
import Cydemex.Notify.Compose.USSDComposer;
import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Store.UserData;
import Cydemex.Notify.Utils.RequestUtil;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DataWriterTest {
    static final String ID_1 = "msg-000000000000000000000000000001";
    static final String ID_2 = "msg-000000000000000000000000000002";
    static final String ID_3 = "msg-000000000000000000000000000003";

    UserData userData;

    @BeforeEach
    void setUp() throws Exception {
        // Settings are reloaded before every test, and loadSettings also stores the general
        // message settings in MessageUtil.
        userData = Account.loadSettings();
    }

    /**
     * Lets one lambda run unchanged against both writers.
     */
    interface Write {
        void to(DataWriter dw, ByteArrayOutputStream os) throws Exception;
    }

    /**
     * Returns the XML body at index 0 and the URL-encoded body at index 1; each writer gets its
     * own stream, read back as UTF-8.
     */
    static String[] writeXmlAndUrlEncoded(Write write) throws Exception {
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        ByteArrayOutputStream urlEncoded = new ByteArrayOutputStream();
        write.to(new XmlDataWriter(), xml);
        write.to(new UrlEncodedDataWriter(), urlEncoded);
        return new String[] { xml.toString("UTF-8"), urlEncoded.toString("UTF-8") };
    }

    @Test
    void writesPersonalisedScheduledSMS() throws Exception {
        SMSComposer sms = new SMSComposer();
        sms.setUserData(userData);
        sms.setMessage("Hi {$name} & co");
        sms.setSender("NotifyDemo");
        sms.addDestination("0241234567", new String[] { "Ama" }, ID_1);
        sms.addDestination("+2348031234567", new String[] { "Obi" });
        // The date is parsed with the same RequestUtil.DATE_TIME_FORMAT that the writer uses, so
        // the written dateTime matches the text given here.
        sms.setScheduleDateTime(new SimpleDateFormat(RequestUtil.DATE_TIME_FORMAT).parse("2027-01-05 10:30:00"), "+01:00");

        String[] bodies = writeXmlAndUrlEncoded((dw, os) -> dw.writeSMSRequest(List.of(sms), os));
        // In XML the '&' of the text is escaped while {$name} stays as written, numbers are
        // written in international form without '+' (0241234567 becomes 233241234567 under the
        // account's dial code), and an id element appears only for the destination given one.
        assertEquals("<request><messages><message><category>sms</category><text>Hi {$name} &amp; co</text><type>0</type>"
                + "<sender>NotifyDemo</sender><isPsnd>true</isPsnd><schedule><dateTime>2027-01-05 10:30:00</dateTime>"
                + "<utcOffset>+01:00</utcOffset></schedule><destinations><item><to>233241234567</to><id>" + ID_1 + "</id>"
                + "<values><value>Ama</value></values></item><item><to>2348031234567</to><values><value>Obi</value></values>"
                + "</item></destinations></message></messages></request>", bodies[0]);
        // In the URL-encoded form a destination with an id is written as number@id, destinations
        // are joined by ',', and the values of all destinations are joined by "__#" in destination
        // order; no isPsnd field appears.
        assertEquals("category=sms&text=Hi+%7B%24name%7D+%26+co&type=0&sender=NotifyDemo&schedule=2027-01-05+10%3A30%3A00"
                + "&utcOffset=%2B01%3A00&to=233241234567%40" + ID_1 + "%2C2348031234567&values=Ama__%23Obi", bodies[1]);
    }

    @Test
    void writesScheduledMessageUpdate() throws Exception {
        HashMap<String, Object> properties = new HashMap<String, Object>();
        properties.put("templateId", "ref-1");
        properties.put("category", MessageCategory.MC_SMS);
        properties.put("scheduled", true);
        // The properties mark the composer as an already scheduled message with reference ref-1,
        // which the update request writes first.
        SMSComposer sms = SMSComposer.create(properties);
        sms.setUserData(userData);
        sms.setMessage("Old text");
        sms.setSender("NotifyDemo");
        // Both loaded destinations count as scheduled, so only the changes made below are written.
        assertEquals(2, MessageComposer.populateScheduledDestinations(sms, "<data><destinations>"
                + "<item><to>233241234567</to><messageId>" + ID_1 + "</messageId></item>"
                + "<item><to>233201234567</to><messageId>" + ID_2 + "</messageId></item></destinations></data>"));
        sms.setMessage("New text");
        sms.addDestination("0551234567", ID_3);
        // Updating by id keeps ID_1 and changes only the number, so it lands in the update
        // section.
        sms.updateDestinationById(ID_1, "0271234567");
        sms.removeDestinationById(ID_2);

        String[] bodies = writeXmlAndUrlEncoded((dw, os) -> dw.writeScheduledMessageUpdateRequest(sms, os));
        assertEquals("<request><reference>ref-1</reference><category>sms</category><text>New text</text><type>0</type>"
                + "<sender>NotifyDemo</sender><destinations><add><item><to>233551234567</to><id>" + ID_3 + "</id></item></add>"
                + "<update><item><to>233271234567</to><id>" + ID_1 + "</id></item></update>"
                + "<delete><item><id>" + ID_2 + "</id></item></delete></destinations></request>", bodies[0]);
        // The three lists use different orders: to-add is number@id, to-update is id@number, and
        // to-delete carries only the id, since the number is not written for a deleted
        // destination.
        assertEquals("reference=ref-1&category=sms&text=New+text&type=0&sender=NotifyDemo&to-add=233551234567%40" + ID_3
                + "&to-update=" + ID_1 + "%40233271234567&to-delete=" + ID_2, bodies[1]);
    }

    @Test
    void writesDeliveryRequests() throws Exception {
        String[] bodies = writeXmlAndUrlEncoded((dw, os) -> dw.writeMessageDeliveryRequest("ref-1", os));
        assertEquals("<request><reference>ref-1</reference></request>", bodies[0]);
        assertEquals("reference=ref-1", bodies[1]);

        // Delivery for chosen destinations lists their message ids; the URL-encoded form joins
        // them with ','.
        bodies = writeXmlAndUrlEncoded((dw, os) -> dw.writeDestinationsDeliveryRequest("ref-1", List.of(ID_1, ID_2), os));
        assertEquals("<request><reference>ref-1</reference><destinations><id>" + ID_1 + "</id><id>" + ID_2 + "</id>"
                + "</destinations></request>", bodies[0]);
        assertEquals("reference=ref-1&to=" + ID_1 + "%2C" + ID_2, bodies[1]);
    }

    @Test
    void writesUSSDMessage() throws Exception {
        USSDComposer ussd = new USSDComposer();
        ussd.setUserData(userData);
        ussd.setMessage("Reply 1 to confirm");
        ussd.setSender("NotifyDemo");
        ussd.addDestination("0241234567");

        // writeUSSDRequest takes one composer, not a list, and writes category ussd from the
        // USSDComposer's category.
        String[] bodies = writeXmlAndUrlEncoded((dw, os) -> dw.writeUSSDRequest(ussd, os));
        assertEquals("<request><messages><message><category>ussd</category><text>Reply 1 to confirm</text><type>0</type>"
                + "<sender>NotifyDemo</sender><destinations><item><to>233241234567</to></item></destinations>"
                + "</message></messages></request>", bodies[0]);
        assertEquals("category=ussd&text=Reply+1+to+confirm&type=0&sender=NotifyDemo&to=233241234567", bodies[1]);
    }
}
