/*
 * Voice variant of the message composer, fixing the category to MC_VOICE and holding the voice
 * content as a template reference, a local file name, or both. The create factory builds one from
 * a parameter map and sets the template id and scheduled flag directly, without the validation
 * that setters apply. Each content setter overwrites both fields, so the last call decides what
 * isOfflineVoice reports.
 */
package Cydemex.Notify.Compose;

import Cydemex.Notify.Enums.MessageCategory;
import Cydemex.Notify.Store.AuthProfile;

import java.util.HashMap;

public class VoiceComposer extends MessageComposer implements IVoiceComposer, ISchedule {

    private String _voiceFileName;
    private String _voiceRef;

    public VoiceComposer() {
        super();
        _category = MessageCategory.MC_VOICE;
    }

    public VoiceComposer(AuthProfile ap) throws Exception {
        super(ap);
        _category = MessageCategory.MC_VOICE;
    }

    /**
     * Takes the keys that SMSComposer.create takes: "authProfile" (AuthProfile), "templateId"
     * (String) and "scheduled" (Boolean).
     */
    public static VoiceComposer create(Object o) throws Exception {
        if (o == null || !(o instanceof HashMap)) {
            throw new Exception("Invalid data for initialising voice composer.");
        }
        // A missing "scheduled" key leaves the composer unscheduled; "templateId" may be absent,
        // leaving it null.
        @SuppressWarnings("unchecked")
        HashMap<String, Object> param = (HashMap<String, Object>) o;
        AuthProfile ap = (AuthProfile) param.get("authProfile");
        VoiceComposer vc = ap == null ? new VoiceComposer() : new VoiceComposer(ap);
        vc._templateId = (String) param.get("templateId");
        vc._isScheduled = param.containsKey("scheduled") && (boolean) param.get("scheduled");
        return vc;
    }

    @Override
    public void setTemplateReference(String ref) throws Exception {
        // Choosing a template reference clears any local file name, so isOfflineVoice becomes
        // false.
        if(ref == null || ref.isEmpty()) {
            throw new Exception("Invalid template reference for voice message.");
        }
        _voiceRef = ref;
        _voiceFileName = null;
    }

    @Override
    public void setOfflineVoice(String fileName) throws Exception {
        validateLocalFile(fileName);
        _voiceFileName = fileName;
        _voiceRef = null;
    }

    @Override
    public void setOfflineVoice(String fileName, String reference) throws Exception {
        if(reference == null || reference.isEmpty()) {
            throw new Exception("Invalid reference to local file for voice message.");
        }
        validateLocalFile(fileName);
        _voiceFileName = fileName;
        _voiceRef = reference;
    }

    /**
     * Checks only for null or empty names; whether the file exists is not tested.
     */
    private void validateLocalFile(String fileName) throws Exception {
        if(fileName == null || fileName.isEmpty()) {
            throw new Exception("Invalid local file name for voice message.");
        }
    }

    @Override
    public String getTemplateReference() {
        return _voiceRef;
    }

    @Override
    public String getOfflineVoice() {
        return _voiceFileName;
    }

    @Override
    public boolean isOfflineVoice() throws Exception {
        // True only for a non-empty file name, whether or not a reference is also set.
        return    (    _voiceFileName != null
                    && !_voiceFileName.isEmpty());
    }
}
