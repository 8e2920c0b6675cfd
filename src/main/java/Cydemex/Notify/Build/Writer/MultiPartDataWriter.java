package Cydemex.Notify.Build.Writer;

import Cydemex.Notify.Compose.VoiceComposer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/**
 * This is the class for writing multi-part form data.
 */
public final class MultiPartDataWriter extends KeyValueDataWriter
{
    // the random boundary string for parts separation
    private String _boundary = null;

    /**
     * Creates a new instance of the <code>MultiPartDataWriter</code> class.
     */
    public MultiPartDataWriter()
    {
        // The boundary is 20 dashes followed by the 32 hex digits of a random UUID with its dashes
        // removed. It is fixed per instance, so one writer serves one request body.
        String randomText = UUID.randomUUID().toString().replace("-", "");
        _boundary = String.format("--------------------%s", randomText);
    }

    /**
     * Gets the multi-part form data boundary string.
     * @return The multi-part form data boundary string.
     */
    public String getDataBoundary()
    {
        // The value returned here is the same string that starts every part this writer produces.
        return _boundary;
    }

    /**
     * Writes a Text-To-Speech request message.
     *
     * @param msgsList Reference to a List of VoiceComposer objects.
     * @param os Reference to an OutputStream object.
     * @throws Exception
     */
    @Override
    public void writeVoiceRequest(List<VoiceComposer> msgsList, OutputStream os) throws Exception
    {
        if(msgsList == null || msgsList.isEmpty())
            throw new Exception("Invalid reference to messages list for writing voice message request.");

        if( msgsList.size() > 1 )
            throw new Exception("There must be only one message object for writing key/value message request.");

        // get reference to the first (only) object in the list
        VoiceComposer vmc = msgsList.get(0);

        StringBuilder sb = new StringBuilder();

        // write the main text-to-speech message data
        writeVoiceMessageData(vmc, sb);
        // The text fields go to the stream before the file part. If opening the file fails, those
        // fields have already been written.
        writeRequestData(sb.toString(), os);

        // for offline voice, add the contents of the file
        if( vmc.isOfflineVoice() )
        {
            // The offline voice value is used both as the path to open and as the filename in the
            // part header.
            String fileName = vmc.getOfflineVoice();
            String fileKeyName = "voice_file";
            
            // part header
            sb = new StringBuilder();
            sb.append(String.format("%s\n", _boundary));
            sb.append(String.format("Content-Disposition: form-data; name=%s; filename=%s\n", fileKeyName, fileName));
            sb.append("Content-Type: application/octet-stream\n\n");
            writeRequestData(sb.toString(), os);

            // file contents
            try (FileInputStream fis = new FileInputStream(fileName))
            {
                // The file is copied in 256 KiB (262144-byte) chunks, so it is never held in
                // memory whole.
                byte[] dataBuffer = new byte[262144];
                int bytesRead;

                while( (bytesRead = fis.read(dataBuffer)) != -1 )
                {
                    // Only the bytes read in this pass are written; the last chunk is usually
                    // shorter than the buffer.
                    os.write(dataBuffer, 0, bytesRead);
                }
            }
            // the file part ends with a line break, as every text part does
            writeRequestData("\n", os);
        }

        // the closing boundary ends the body
        writeRequestData(String.format("%s--\n", _boundary), os);
    }

    /**
     * Writes a key/value pair of data to a <code>StringBuilder</code> object.
     *
     * @param sb The <code>StringBuilder</code> into which the key/value pair
     * is to be written.
     * @param key The key or identifier string.
     * @param value The corresponding value.
     */
    @Override
    protected void appendKeyValueData(StringBuilder sb, String key, String value)
    {
        // Each part is the boundary line, a Content-Disposition line and a blank line, followed by
        // the value and a line break. For example, key "to" with value "0241" gives
        // "<boundary>\nContent-Disposition: form-data; name=to\n\n0241\n".
        sb.append(String.format("%s\n", _boundary));
        sb.append(String.format("Content-Disposition: form-data; name=%s\n\n", key));
        sb.append(String.format("%s\n", value));
    }
}
