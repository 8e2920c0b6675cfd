/*
 * Growable list of MessageReport objects in an ArrayList made by the constructor; addItem checks
 * the Object it receives per IDataList and getItem returns it as MessageReport.
 */
package Cydemex.Notify.Collections;

import Cydemex.Notify.Store.MessageReport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MessageReportList implements IDataList, Iterable<MessageReport> {
    private List<MessageReport> _reportsList = null;

    public MessageReportList() {
        _reportsList = new ArrayList<>();
    }

    @Override
    public void addItem(Object item) throws Exception {
        // Only MessageReport instances pass, so the cast below is always valid.
        if (item == null || !(item instanceof MessageReport)) {
            throw new Exception("Invalid object type for adding to message report list.");
        }

        this._reportsList.add((MessageReport) item);
    }

    @Override
    public MessageReport getItem(int idx) throws Exception {
        // For 2 reports, index 1 passes and 2 fails because 2 > 1.
        if (idx < 0 || idx > this._reportsList.size() - 1) {
            throw new Exception("Index out of range for getting message report item.");
        }

        return this._reportsList.get(idx);
    }

    @Override
    public int getCount() {
        return this._reportsList.size();
    }

    @Override
    public Iterator<MessageReport> iterator() {
        // Iteration runs in insertion order.
        return this._reportsList.listIterator();
    }
}
