/*
 * Growable list of MessageDestination objects in an ArrayList made by the constructor, filled
 * through the type-checked addItem and read by index, count or iterator.
 */
package Cydemex.Notify.Collections;

import Cydemex.Notify.Store.MessageDestination;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MessageDestinationsList implements IDataList, Iterable<MessageDestination> {
    private List<MessageDestination> _destinations = null;

    public MessageDestinationsList() {
        _destinations = new ArrayList<>();
    }

    @Override
    public void addItem(Object item) throws Exception {
        // Rejects null and other types, so the cast below cannot fail.
        if (item == null || !(item instanceof MessageDestination)) {
            throw new Exception("Invalid object reference for adding to message destinations list.");
        }

        this._destinations.add((MessageDestination) item);
    }

    @Override
    public Object getItem(int idx) throws Exception {
        if (idx < 0 || idx > this._destinations.size() - 1) {
            throw new Exception("Index is out of range for message destination item.");
        }

        return this._destinations.get(idx);
    }

    @Override
    public int getCount() {
        return this._destinations.size();
    }

    @Override
    public Iterator<MessageDestination> iterator() {
        // A ListIterator's remove changes this list directly.
        return this._destinations.listIterator();
    }
}
