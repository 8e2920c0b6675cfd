package Cydemex.Notify.Compose;

/**
 * Voice content: a template reference, or a local voice file with an optional reference.
 */
public interface IVoiceComposer {
    void setTemplateReference(String ref) throws Exception;
    void setOfflineVoice(String fileName) throws Exception;
    void setOfflineVoice(String fileName, String reference) throws Exception;
    String getTemplateReference() throws Exception;
    String getOfflineVoice() throws Exception;
    boolean isOfflineVoice() throws Exception;
}
