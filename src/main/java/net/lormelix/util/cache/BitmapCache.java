/*
 * Keeps bitmaps under arbitrary keys in an access-ordered map and counts their total size in
 * kilobytes. Each put adds the new bitmap's size, then trims from the least recently used end
 * until the total fits maxSize. A get moves its entry to the most recent end, so often-read
 * bitmaps survive longest. One lock object guards the map, the size and the counters, while the
 * static instances list has its own monitor.
 */
package net.lormelix.util.cache;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Least-recently-used bitmap cache whose size is counted in kilobytes. Every cache made is listed
 * in instances, so memory trims and the debug info can reach all of them.
 */
public class BitmapCache
{
    /**
     * Each constructor adds its cache here while holding the list's monitor, and nothing in this
     * class removes it; iterate it under that same monitor.
     */
    public static final ArrayList<BitmapCache> instances = new ArrayList<>();

    public final String name;
    /**
     * Guards map, size, hitCount, missCount, puts and evictions.
     */
    public final Object lock = new Object();
    /** kilobytes held / allowed */
    public int size;
    public int maxSize;
    public int hitCount;
    public int missCount;
    private int puts;
    private int evictions;
    /**
     * The true third argument selects access order: get and put move an entry to the end, so
     * iteration begins at the least recently used entry, which trimToSize evicts first.
     */
    private final LinkedHashMap<Object, Bitmap> map = new LinkedHashMap<>(0, 0.75f, true);

    public BitmapCache(int maxSizeKb, String name)
    {
        // Zero or less is rejected; with such a limit, the trimToSize(maxSize) after every put
        // would evict every entry.
        if(maxSizeKb <= 0)
            throw new IllegalArgumentException("maxSize <= 0");
        this.maxSize = maxSizeKb;
        this.name = name;
        synchronized(instances)
        {
            instances.add(this);
        }
    }

    public Bitmap get(Object key)
    {
        if(key == null)
            throw new NullPointerException("key == null");
        synchronized(lock)
        {
            Bitmap value = map.get(key);
            if(value != null)
                hitCount++;
            else
                missCount++;
            return value;
        }
    }

    public Bitmap put(Object key, Bitmap value)
    {
        if(key == null || value == null)
            throw new NullPointerException("key == null || value == null");
        Bitmap previous;
        synchronized(lock)
        {
            puts++;
            // A replaced bitmap is subtracted after the new one is added. For example, replacing a
            // 40 KB bitmap with a 100 KB one under the same key raises size by 60.
            size += sizeOf(value);
            previous = map.put(key, value);
            if(previous != null)
                size -= sizeOf(previous);
        }
        // Runs after the lock is released and takes it again, so other threads may act in between.
        // The entry just put is the most recent, so it is evicted last.
        trimToSize(maxSize);
        return previous;
    }

    public Bitmap remove(Object key)
    {
        if(key == null)
            throw new NullPointerException("key == null");
        synchronized(lock)
        {
            Bitmap previous = map.remove(key);
            if(previous != null)
                size -= sizeOf(previous);
            return previous;
        }
    }

    /** Evicts the least recently used entries until the cache holds at most maxSizeKb; -1 empties it. */
    public void trimToSize(int maxSizeKb)
    {
        synchronized(lock)
        {
            Iterator<Map.Entry<Object, Bitmap>> iterator = map.entrySet().iterator();
            // Stops once within the limit or when the map runs out. With -1 every entry goes,
            // because size stays at least 1 while any entry remains.
            while(size > maxSizeKb && iterator.hasNext())
            {
                Bitmap value = iterator.next().getValue();
                iterator.remove();
                size -= sizeOf(value);
                evictions++;
            }
            // Once nothing is held, any drift in size is reset to 0.
            if(map.isEmpty())
                size = 0;
        }
    }

    public int putCount()
    {
        synchronized(lock)
        {
            return puts;
        }
    }

    public int evictionCount()
    {
        synchronized(lock)
        {
            return evictions;
        }
    }

    /** Size of one bitmap in kilobytes; at least 1 so empty placeholders count too. */
    protected int sizeOf(Bitmap value)
    {
        // Integer division rounds down: 3000 bytes count as 2 KB, and 500 bytes give 0, which is
        // raised to 1.
        return Math.max(1, value.getAllocationByteCount() / 1024);
    }
}
