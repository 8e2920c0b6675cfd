/*
 * Collects PersonalisedValues objects and reads each back as the String array its export gives;
 * getItem hands out a copy of that array rather than the array itself. addItem has the IDataList
 * shape, but the class does not implement that interface.
 */
package Cydemex.Notify.Collections;

import Cydemex.Notify.Store.PersonalisedValues;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PersonalisedValuesList implements Iterable<PersonalisedValues> {
    private List<PersonalisedValues> _valuesContainer = null;

    public PersonalisedValuesList() {
        this._valuesContainer = new ArrayList<>();
    }

    /**
     * Gathers every item's exported array in insertion order.
     */
    private List<String[]> export() {
        List<String[]> valuesList = new ArrayList<>();

        for (PersonalisedValues pv : this._valuesContainer) {
            valuesList.add(pv.export());
        }

        return valuesList;
    }

    public void addItem(Object item) throws Exception {
        // Rejects null and other types, so the cast below cannot fail.
        if (item == null || !(item instanceof PersonalisedValues)) {
            throw new Exception("Invalid reference to object for adding personalised values list item.");
        }

        this._valuesContainer.add((PersonalisedValues) item);
    }

    public int getCount() {
        return this._valuesContainer.size();
    }

    @Override
    public Iterator<PersonalisedValues> iterator() {
        return this._valuesContainer.listIterator();
    }

    public String[] getItem(int idx) throws Exception {
        if (idx < 0 || idx > this._valuesContainer.size() - 1) {
            throw new Exception("Index out of range for getting personalised values.");
        }

        String[] values = this._valuesContainer.get(idx).export();
        // Changes a caller makes to the returned copy do not reach the array that export returned.
        String[] duplicate = new String[values.length];
        System.arraycopy(values, 0, duplicate, 0, values.length);

        return duplicate;
    }
}
