/*
 * Contract for lists that are counted, read by index, and accept untyped items.
 */
package Cydemex.Notify.Collections;

public interface IDataList {
    int getCount();

    void addItem(Object item) throws Exception;

    Object getItem(int index) throws Exception;
}
