/*
 * Wraps a caller-supplied list of ComposerDestination objects that must be non-null and non-empty
 * when constructed; after that it is only read by index, count and iteration, with no way to add
 * items.
 */
package Cydemex.Notify.Collections;

import Cydemex.Notify.Store.ComposerDestination;

import java.util.Iterator;
import java.util.List;

public class ComposerDestinationsList implements Iterable<ComposerDestination> {
    private List<ComposerDestination> _destsList = null;

    private ComposerDestinationsList() {

    }

    public ComposerDestinationsList(List<ComposerDestination> di) throws Exception {
        if (di == null) {
            throw new Exception("Invalid object referene for composer destinations list.");
        }

        if (di.isEmpty()) {
            throw new Exception("There are no items for creating composer destinations list.");
        }

        // Keeps the caller's list reference, so later changes to that list show here.
        this._destsList = di;
    }

    public ComposerDestination getItem(int idx) throws Exception {
        // With 3 items, indexes 0 to 2 pass and 3 fails.
        if (idx < 0 || idx > this._destsList.size() - 1) {
            throw new Exception("Index out of range for getting list item.");
        }

        return this._destsList.get(idx);
    }

    public int getCount() {
        return this._destsList.size();
    }

    public boolean isEmpty() {
        return this.getCount() == 0;
    }

    @Override
    public Iterator<ComposerDestination> iterator() {
        return this._destsList.listIterator();
    }
}
