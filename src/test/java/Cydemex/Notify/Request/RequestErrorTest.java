/*
 * Checks that an HTTP error status from the service surfaces as an exception carrying the
 * service's message. It uses an anonymous NotifyRequest aimed at a resource that does not exist.
 */
package Cydemex.Notify.Request;

import static org.junit.jupiter.api.Assertions.*;

import Cydemex.Notify.Response.APIResponse;
import Cydemex.Notify.Service;

import org.junit.jupiter.api.Test;

class RequestErrorTest {
    @Test
    void httpErrorStatusEndsInExceptionWithItsMessage() throws Exception {
        // Called so the service is running and the library points at it. The returned profile is
        // not needed here.
        Service.authenticatedProfile();
        NotifyRequest unknownResource = new NotifyRequest() {
            @Override
            public APIResponse submit() throws Exception {
                // Resource, key and HTTP setup all run before super.submit(), so the base submit
                // has something to send.
                setRequestResource("message/unknown");
                setAuthApiKey(Service.API_KEY);
                initHttpRequest();
                return super.submit();
            }
        };
        Exception ex = assertThrows(Exception.class, unknownResource::submit);
        assertEquals("Request resource not found.", ex.getMessage());
    }
}
