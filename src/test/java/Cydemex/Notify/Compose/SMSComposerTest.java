/*
 * Exercises SMSComposer on account settings loaded offline, with a fresh composer for every test.
 * The tests cover adding destinations from single numbers, collections and free text; the
 * rejection reasons, which are either returned or thrown; changes by number or by message id; the
 * default dial code; personalised messages; part counts; sender rules per route; and scheduling.
 * Numbers are compared in their formatted form, so national and international spellings of one
 * number are treated as the same destination.
 */
package Cydemex.Notify.Compose;

import static org.junit.jupiter.api.Assertions.*;

import Cydemex.Notify.Account;
import Cydemex.Notify.Enums.NumberAddInfo;
import Cydemex.Notify.Enums.TextMessageType;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SMSComposerTest {
    static final String ID_1 = "msg-000000000000000000000000000001";
    static final String ID_2 = "msg-000000000000000000000000000002";

    SMSComposer composer;

    @BeforeEach
    void setUp() throws Exception {
        composer = new SMSComposer();
        // User data supplies the routes and the default dial code that the destination checks and
        // formatting depend on.
        composer.setUserData(Account.loadSettings());
    }

    @Test
    void addsDestinationsFromNumberCollectionAndTextStream() throws Exception {
        assertEquals(NumberAddInfo.NAI_OK, composer.addDestination("0241234567"));
        assertEquals(NumberAddInfo.NAI_OK, composer.addDestination("+2348031234567", ID_1));
        // Only "+233201234567" is added: "12ab" is not a phone number, and "233241234567" is the
        // 0241234567 already held.
        assertEquals(1, composer.addDestinationsFromCollection(new String[] { "+233201234567", "12ab", "233241234567" }));
        assertEquals(1, composer.addDestinationsFromCollection(List.of("0551234567")));
        // Three numbers are found in the text, but 0241234567 already exists, so 2 are added; with
        // the earlier 1+1+1+1 this makes 6.
        assertEquals(2, composer.addDestinationsFromTextStream("Call 0271234567 or +2348091234567, not 0241234567."));

        assertEquals(6, composer.getDestinationsCount());
        assertTrue(composer.destinationExists("+233241234567"));
        // The national form resolves to Ghana through the default dial code.
        assertEquals("Ghana", composer.getDestinationCountry("0241234567"));
        assertEquals("Nigeria", composer.getDestinationCountry("2348031234567"));
        assertEquals(ID_1, composer.getMessageId("+2348031234567"));
        // 0201234567 was added from the collection without an id, so it has none.
        assertNull(composer.getMessageId("0201234567"));
    }

    @Test
    void rejectsDestinationsAsAddInfoOrAsExceptions() throws Exception {
        composer.addDestination("0241234567", ID_1);
        // With false, a rejection is returned as a NumberAddInfo; the calls without it throw
        // instead, as shown below.
        assertEquals(NumberAddInfo.NAI_REJTD_INVALID, composer.addDestination("", false));
        assertEquals(NumberAddInfo.NAI_REJTD_INVALID, composer.addDestination("02412x4567", false));
        assertEquals(NumberAddInfo.NAI_REJTD_ROUTE, composer.addDestination("+447911123456", false));
        // a Ghana number with one digit too many is not cut down to the part that a route matches
        assertEquals(NumberAddInfo.NAI_REJTD_ROUTE, composer.addDestination("2332412345678", false));
        assertEquals(NumberAddInfo.NAI_REJTD_EXISTS, composer.addDestination("+233241234567", false));
        assertEquals(NumberAddInfo.NAI_REJTD_MSGID_EXISTS, composer.addDestination("0201234567", false, ID_1));
        assertEquals(NumberAddInfo.NAI_REJTD_MSGID_LENGTH, composer.addDestination("0201234567", false, "msg-1"));
        // This id passes the length check but fails the format check.
        assertEquals(NumberAddInfo.NAI_REJTD_MSGID_INVALID, composer.addDestination("0201234567", false, "msg_msg_msg_msg_msg_msg_msg_msg_"));

        Exception ex = assertThrows(Exception.class, () -> composer.addDestination("+447911123456"));
        assertEquals("'+447911123456' is not a valid destination on permitted routes.", ex.getMessage());
        ex = assertThrows(Exception.class, () -> composer.addDestination("0241234567"));
        assertEquals("Phone number '0241234567' already exists.", ex.getMessage());
        assertThrows(Exception.class, () -> composer.addDestination("0201234567", "msg-1"));
        // None of the rejected adds changed the destinations, so only the first one remains.
        assertEquals(1, composer.getDestinationsCount());
    }

    @Test
    void removesAndUpdatesDestinationsByNumberAndById() throws Exception {
        composer.addDestination("0241234567");
        composer.addDestination("0201234567", ID_1);
        composer.addDestination("0271234567", ID_2);

        // Updating by number replaces the number, so the old one no longer exists and the new one
        // does.
        assertTrue(composer.updateDestination("0241234567", "0551234567"));
        assertFalse(composer.destinationExists("0241234567"));
        assertTrue(composer.destinationExists("0551234567"));
        // Updating by id keeps ID_1 on the new number.
        assertTrue(composer.updateDestinationById(ID_1, "+2348031234567"));
        assertEquals(ID_1, composer.getMessageId("2348031234567"));
        assertFalse(composer.destinationExists("0201234567"));

        assertTrue(composer.removeDestination("0551234567"));
        assertTrue(composer.removeDestinationById(ID_2));
        assertFalse(composer.messageIdExists(ID_2));
        // Of the three numbers, one is removed by number and one by id, leaving the number that
        // carries ID_1.
        assertEquals(1, composer.getDestinationsCount());
        // Removing a number that is gone throws, and so does updating to a number that is not
        // valid.
        assertThrows(Exception.class, () -> composer.removeDestination("0551234567"));
        assertThrows(Exception.class, () -> composer.updateDestination("2348031234567", "0201234567x"));
    }

    @Test
    void setsDefaultDialCodeGivenWithPrefix() throws Exception {
        // The dial code is stored without its '+'.
        composer.setDefaultNumberPrefix("+500");
        assertEquals("500", composer.getDefaultNumberPrefix());
        // "+44" throws with the same settings.
        assertThrows(Exception.class, () -> composer.setDefaultNumberPrefix("+44"));
    }

    @Test
    void personalisesMessageWithValuesPreviewsAndVariables() throws Exception {
        composer.setMessage("Hello {$name}, you owe {$amount}.");
        assertTrue(composer.isPersonalised());
        // Variable names come back without the {$ } marks by default, and with them when false is
        // passed.
        assertArrayEquals(new String[] { "name", "amount" }, composer.getMessageVariables());
        assertArrayEquals(new String[] { "{$name}", "{$amount}" }, composer.getMessageVariables(false));

        assertEquals(NumberAddInfo.NAI_OK, composer.addDestination("0241234567", new String[] { "Ama", "GHS 5" }));
        // In a personalised message one number can be added again with another set of values, here
        // also with a message id.
        assertEquals(NumberAddInfo.NAI_OK, composer.addDestination("0241234567", new String[] { "Kofi", "GHS 7" }, ID_1));
        assertEquals("Hello Kofi, you owe GHS 7.", composer.getPersonalisedMessagePreview("0241234567", new String[] { "Kofi", "GHS 7" }));
        // Without values, the preview gives one text for each value set of the number, here 2.
        assertEquals(2, composer.getPersonalisedMessagePreview("+233241234567").length);
        assertArrayEquals(new String[] { "Kofi", "GHS 7" }, composer.getPersonalisedValuesById(ID_1));

        // A second number with no values, with one value for two variables, with an empty value,
        // and with a set it already has gives the four value rejections in that order.
        assertEquals(NumberAddInfo.NAI_REJTD_VALUES_EMPTY, composer.addDestination("0201234567", false));
        assertEquals(NumberAddInfo.NAI_REJTD_VALUES_COUNT, composer.addDestination("0201234567", false, new String[] { "Yaw" }));
        assertEquals(NumberAddInfo.NAI_REJTD_VALUES_MISVAL, composer.addDestination("0201234567", false, new String[] { "Yaw", "" }));
        assertEquals(NumberAddInfo.NAI_REJTD_VALUES_EXIST, composer.addDestination("0241234567", false, new String[] { "Ama", "GHS 5" }));

        // The set given last is replaced by the first one.
        assertTrue(composer.updatePersonalisedValues("0241234567", new String[] { "Ama", "GHS 9" }, new String[] { "Ama", "GHS 5" }));
        assertTrue(composer.personalisedValuesExists("0241234567", new String[] { "Ama", "GHS 9" }));
        assertTrue(composer.removePersonalisedValues("0241234567", new String[] { "Kofi", "GHS 7" }));
        // Removing a value set also removes the message id that came with it.
        assertFalse(composer.messageIdExists(ID_1));

        // A number given in national form is found under its formatted number.
        assertTrue(composer.updatePersonalisedValues("0241234567", new String[] { "Esi", "GHS 3" }, ID_2));
        // With one set left, this call ends with that single set holding the new values and ID_2.
        assertArrayEquals(new String[] { "Esi", "GHS 3" }, composer.getPersonalisedValuesById(ID_2));
        assertEquals(1, composer.getPersonalisedValues("0241234567").getCount());

        SMSComposer plain = new SMSComposer();
        plain.setMessage("No variables here.");
        // The plain composer has no variables, so values are refused; asking setMessage for a
        // personalised text without variables throws.
        assertEquals(NumberAddInfo.NAI_REJTD_NON_PSND, plain.addDestination("0241234567", false, new String[] { "x" }));
        assertThrows(Exception.class, () -> plain.setMessage("No variables here.", true));
    }

    @Test
    void countsMessagePartsByTypeLengths() throws Exception {
        char[] text = new char[321];
        Arrays.fill(text, 'a');
        String message = new String(text);
        // In GSM_DEFAULT, 160 characters fit one part and 161 need two; 321 give 3.
        assertEquals(1, SMSComposer.getMessageCount(message.substring(0, 160), TextMessageType.GSM_DEFAULT));
        assertEquals(2, SMSComposer.getMessageCount(message.substring(0, 161), TextMessageType.GSM_DEFAULT));
        assertEquals(3, SMSComposer.getMessageCount(message, TextMessageType.GSM_DEFAULT));
        // In Unicode, 71 characters already need two parts, and an empty text counts as 0.
        assertEquals(2, SMSComposer.getMessageCount(message.substring(0, 71), TextMessageType.UNICODE));
        assertEquals(0, SMSComposer.getMessageCount("", TextMessageType.UNICODE));

        // The type is set by name; at 137 Unicode characters the count is 2.
        composer.setMessageType("Unicode");
        composer.setMessage(message.substring(0, 137));
        assertEquals(2, composer.getMessageCount());
    }

    @Test
    void appliesSenderLengthAndRouteRules() throws Exception {
        Exception ex = assertThrows(Exception.class, () -> composer.setSender("MyShopName12"));
        // The limit is 11 characters, so 12 throws.
        assertEquals("Alphanumeric message sender must not be more than 11 characters.", ex.getMessage());
        composer.addDestination("0241234567");
        composer.addDestination("+2348031234567");

        composer.setSender("0244123456");
        // The check runs per destination route: a numeric sender is refused for Ghana.
        ex = assertThrows(Exception.class, () -> composer.validateDestinationSenderName("0241234567"));
        assertEquals("Numeric message sender are not allowed in sending messages to 'Ghana'.", ex.getMessage());

        composer.setSender("OtherName");
        composer.validateDestinationSenderName("0241234567");
        // "OtherName" passes for Ghana but is not permitted for Nigeria.
        ex = assertThrows(Exception.class, () -> composer.validateDestinationSenderName("2348031234567"));
        assertEquals("Message sender 'OtherName' is not permitted for sending messages to Nigeria.", ex.getMessage());

        composer.setSender("notifydemo");
        // "notifydemo" is accepted for Nigeria.
        composer.validateDestinationSenderName("2348031234567");
    }

    @Test
    void schedulesWithOffsetOrRegionAndCity() throws Exception {
        Date dateTime = new Date();
        // schedule() stays false until a date and time are set.
        assertFalse(composer.schedule());
        composer.setScheduleDateTime(dateTime, "+05:30");
        // getScheduleInfo returns the date and the offset as a two-element array.
        assertArrayEquals(new Object[] { dateTime, "+05:30" }, composer.getScheduleInfo());
        assertTrue(composer.schedule());

        composer.setScheduleDateTime(dateTime, "Africa", "Nairobi");
        // A region and city take the offset the loaded time zones give for them, here +03:00.
        assertEquals("+03:00", composer.getScheduleInfo()[1]);
        String[] defaultZone = composer.getDefaultTimeZone();
        // getDefaultTimeZone returns the region and the city in that order, and here they give
        // +00:00.
        composer.setScheduleDateTime(dateTime, defaultZone[0], defaultZone[1]);
        assertEquals("+00:00", composer.getScheduleInfo()[1]);

        assertThrows(Exception.class, () -> composer.setScheduleDateTime(dateTime, "+13:30"));
        assertThrows(Exception.class, () -> composer.setScheduleDateTime(dateTime, "Africa", "Paris"));
        // Validation runs before anything is stored, so both failed calls leave the earlier +00:00
        // in place.
        assertEquals("+00:00", composer.getScheduleInfo()[1]);
    }
}
