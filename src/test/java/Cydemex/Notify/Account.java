package Cydemex.Notify;

import Cydemex.Notify.Store.UserData;
import Cydemex.Notify.Utils.MessageUtil;
import Cydemex.Notify.Utils.XMLUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.w3c.dom.Document;

/**
 * The stand-in service's account settings, loaded offline as authentication would load them.
 */
public class Account {
    public static UserData loadSettings() throws Exception {
        Document xmlDoc = XMLUtil.createXMLDocument(Files.readString(Path.of("stubs/service/account.xml")));
        MessageUtil.extractGeneralSettings(xmlDoc);
        return UserData.create(xmlDoc);
    }
}
