/*
 * Growable list of MessageComposer objects backed by an ArrayList made in the constructor; addItem
 * takes Object per IDataList, so it checks the type itself, and getItem returns the narrowed type.
 */
package Cydemex.Notify.Collections;

import Cydemex.Notify.Compose.MessageComposer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MessageComposerList implements IDataList, Iterable<MessageComposer> {
    private List<MessageComposer> _messagesList = null;

    public MessageComposerList() {
        this._messagesList = new ArrayList<>();
    }

    @Override
    public void addItem(Object item) throws Exception {
        // Only MessageComposer instances pass, so the cast below cannot fail.
        if (item == null || !(item instanceof MessageComposer)) {
            throw new Exception("Invalid object type for adding to message container list.");
        }

        this._messagesList.add((MessageComposer) item);
    }

    @Override
    public int getCount() {
        return this._messagesList.size();
    }

    @Override
    public MessageComposer getItem(int idx) throws Exception {
        // An empty list gives a bound of -1, so every index is rejected.
        if (idx < 0 || idx > this._messagesList.size() - 1) {
            throw new Exception("Index out of range for getting message item.");
        }

        return this._messagesList.get(idx);
    }

    @Override
    public Iterator<MessageComposer> iterator() {
        return this._messagesList.listIterator();
    }
}
