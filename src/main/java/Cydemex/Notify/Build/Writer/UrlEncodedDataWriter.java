/*
 * Builds a form-encoded key/value body for a voice request. writeVoiceRequest accepts exactly one
 * composer and has writeVoiceMessageData fill a StringBuilder. It then passes the finished string,
 * with the caller's stream, to writeRequestData.
 */
package Cydemex.Notify.Build.Writer;

import Cydemex.Notify.Compose.VoiceComposer;
import Cydemex.Notify.Utils.RequestUtil;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.List;

public class UrlEncodedDataWriter extends KeyValueDataWriter
{
    public void writeVoiceRequest(List<VoiceComposer> msgsList, OutputStream os)
            throws Exception
    {
        if (msgsList == null || msgsList.isEmpty())
            throw new Exception("Invalid reference to messages list for writing voice message data.");

        // A list of two or more composers is rejected, because one form body can hold the fields
        // of only one message.
        if (msgsList.size() > 1)
            throw new Exception("There must be only one message object for writing key/value message request.");

        VoiceComposer vmc = msgsList.get(0);
        StringBuilder sb = new StringBuilder();
        writeVoiceMessageData(vmc, sb);

        writeRequestData(sb.toString(), os);
    }    

    protected void appendKeyValueData(StringBuilder sb, String key, String value)
            throws Exception
    {
        // An '&' goes before a pair only when the builder already holds text, so keys a and b with
        // values x y and z give a=x+y&b=z. Only the value is URL-encoded, using the default text
        // encoding; the key is appended as given.
        sb.append
        (
                String.format(
                        "%s%s=%s",
                        (sb.length() == 0) ? "" : "&",
                        key,
                        URLEncoder.encode(value, RequestUtil.DEFAULT_TEXT_ENCODING)
                )
        );
    }
}
