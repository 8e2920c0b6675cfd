package Cydemex.Notify.Store;

/**
 * The personalised values of one destination, in the order of the message variables.
 */
public class PersonalisedValues
{
    private String[] _values;

    public PersonalisedValues(String[] values)
    {
        this._values = values;
    }

    public String[] export()
    {
        return this._values;
    }
}
