/*
 * Example: authenticates, prints the credit balance, sends an SMS to two numbers, and prints the
 * message reports and their delivery status. It runs against the stand-in service (see README).
 */
import Cydemex.Notify.Request.CreditBalanceRequest;
import Cydemex.Notify.Request.MessageDeliveryRequest;
import Cydemex.Notify.Request.NotifyRequest;
import Cydemex.Notify.Request.SMSRequest;
import Cydemex.Notify.Response.CreditBalanceResponse;
import Cydemex.Notify.Response.MessageResponse;
import Cydemex.Notify.Store.AuthProfile;
import Cydemex.Notify.Store.MessageDestination;
import Cydemex.Notify.Store.MessageReport;

/**
 * Sets the connection, authenticates, reads the balance, then sends one SMS and asks for the
 * delivery of each message it produced, in that order.
 */
public class SendExample {
    public static void main(String[] args) throws Exception {
        // The host is set through a static call, so it is set before any request is made.
        NotifyRequest.setHost("localhost");
        // The port comes from the first command-line argument, or 8080 when there is none; an
        // argument that is not a number makes parseInt throw and ends the run.
        NotifyRequest.useSecureConnection(false, args.length > 0 ? Integer.parseInt(args[0]) : 8080);

        AuthProfile profile = new AuthProfile("5f0c2a9e7b3d4e18a6c1d2b3e4f50617");
        // Authentication must come before the other requests, because it loads the account
        // settings into the profile and the general message settings into MessageUtil; a failure
        // throws out of main.
        profile.authenticate();

        // submit returns the general APIResponse type, so it is cast to the response type this
        // request gives.
        CreditBalanceResponse balance = (CreditBalanceResponse) new CreditBalanceRequest(profile).submit();
        System.out.printf("Balance: %.2f %s%n", balance.getBalance(), balance.getCurrencyCode());

        SMSRequest request = new SMSRequest(profile);
        request.setSender("NotifyDemo");
        request.setMessage("Hello from the Notify client library.");
        request.addDestination("0241234567");
        request.addDestination("+2348031234567");
        MessageResponse response = (MessageResponse) request.submit();

        // Each report's reference is what the delivery request below is keyed on.
        for (MessageReport report : response.getReports()) {
            System.out.printf("Message %s: %s%n", report.getReference(), report.getValidation());
            for (MessageDestination d : report.getDestinations())
                System.out.printf("  sent to %s (%s), id %s: %s%n", d.getPhoneNumber(), d.getCountry(), d.getMessageId(), d.getStatus());

            MessageDeliveryRequest delivery = new MessageDeliveryRequest(profile);
            delivery.setTemplateId(report.getReference());
            // Only the first report of the delivery response is read, through getItem(0).
            for (MessageDestination d : ((MessageResponse) delivery.submit()).getReports().getItem(0).getDestinations())
                System.out.printf("  delivery to %s: %s at %s%n", d.getPhoneNumber(), d.getStatus(), d.getReportDateTime());
        }
    }
}
