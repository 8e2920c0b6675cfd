/*
 * Checks that the account's credit balance drops after a send by exactly the number of message
 * parts charged to destinations the service accepted. It reads the balance, sends one long text to
 * a Ghana number and a UK number, checks each destination's outcome, then reads the balance again.
 */
package Cydemex.Notify.Request;

import static org.junit.jupiter.api.Assertions.*;

import Cydemex.Notify.Compose.SMSComposer;
import Cydemex.Notify.Enums.DestinationStatus;
import Cydemex.Notify.Enums.DestinationValidation;
import Cydemex.Notify.Enums.MessageValidation;
import Cydemex.Notify.Response.CreditBalanceResponse;
import Cydemex.Notify.Response.MessageResponse;
import Cydemex.Notify.Service;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Store.MessageDestination;
import Cydemex.Notify.Store.MessageReport;

import java.util.Iterator;

import org.junit.jupiter.api.Test;

class CreditBalanceRequestTest {
    @Test
    void balanceFallsByThePartsSentToAcceptedDestinations() throws Exception {
        AuthProfile ap = Service.authenticatedProfile();
        CreditBalanceResponse before = (CreditBalanceResponse) new CreditBalanceRequest(ap).submit();
        assertEquals("Ghana Cedi", before.getCurrencyName());
        assertEquals("GHS", before.getCurrencyCode());
        assertTrue(before.IsCurrencyPriced());

        // Without the account settings the composer takes any number; the service rejects the
        // one outside the account's routes.
        SMSComposer composer = new SMSComposer();
        composer.setMessage("x".repeat(200));
        composer.setSender("NotifyDemo");
        composer.addDestination("+233241234567");
        composer.addDestination("+447911123456");
        // submitComposer sends the composer with the given profile. Report 0 is the only message
        // in the response.
        MessageReport report = ((MessageResponse) SMSRequest.submitComposer(composer, ap)).getReports().getItem(0);
        Iterator<MessageDestination> destinations = report.getDestinations().iterator();
        // The 200-character text is counted as two parts for the accepted Ghana number.
        assertEquals(2, destinations.next().getMessageCount());
        MessageDestination rejected = destinations.next();
        assertEquals(DestinationStatus.DS_REJECTED_DESTINATION, rejected.getStatus());
        assertEquals(DestinationValidation.DV_ERR_DESTINATION, rejected.getValidation());
        assertEquals(MessageValidation.MV_OK, report.getValidation());

        CreditBalanceResponse after = (CreditBalanceResponse) new CreditBalanceRequest(ap).submit();
        // Only the accepted destination's two parts are charged, so the balance falls by 2. The
        // delta of 0.001 allows for floating-point error in the balance value.
        assertEquals(before.getBalance() - 2, after.getBalance(), 0.001);
    }
}
