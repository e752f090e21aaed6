/*
 * Gives each thread its own lazily created object chosen by kind: a new Calendar for kind 0 and a
 * new DateFormatCache for any other kind.
 */
package net.lormelix.util;

import java.util.Calendar;
import java.util.function.Supplier;

public final class ThreadLocalHolder extends ThreadLocal
{

    public final byte kind;

    public ThreadLocalHolder(Supplier supplier, byte kind)
    {
        this.kind = kind;
    }

    @Override
    public Object initialValue()
    {
        switch(kind)
        {
            case 0:
                return Calendar.getInstance();

            default:
                return new DateFormatCache();
        }
    }
}
