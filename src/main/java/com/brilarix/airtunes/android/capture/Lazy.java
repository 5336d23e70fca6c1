/*
 * Creates the value on the first get and reuses it afterwards. Because get is synchronized,
 * concurrent callers share one produce call, but a null result is produced again on the next get.
 */
package com.brilarix.airtunes.android.capture;

public final class Lazy<T>
{
    private final Producer<T> supplier;

    private T value;

    public Lazy(Producer<T> supplier)
    {
        this.supplier = supplier;
    }

    public synchronized T get()
    {
        if (this.value == null)
        {
            value = supplier.produce();
        }
        return this.value;
    }

}
