/*
 * Walks source.a in its own order and yields only elements that source.b contains, so duplicates
 * in source.a come out again. hasNext searches for the next match and caches it, and next returns
 * the cached element and resets the state so the following hasNext searches anew.
 */
package com.android.billingclient;

import java.util.Iterator;

public final class FilteredIterator extends hb {
    public final Iterator iterator;
    public Object nextElement;
    public final aa source;
    public int state = 2;

    public FilteredIterator(aa source) {
        this.source = source;
        this.iterator = source.a.iterator();
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        int i = this.state;
        // State 4 is set only while a search runs, so a reentrant hasNext throws, as does every
        // call after a search that threw.
        if (i == 4) {
            throw new IllegalStateException();
        } else if (o.a(i) == 0) {
            return true;
        } else {
            if (o.a(this.state) == 2) {
                return false;
            }
            Object obj;
            this.state = 4;
            do {
                if (!this.iterator.hasNext()) {
                    this.state = 3;
                    obj = null;
                    break;
                }
                obj = this.iterator.next();
            } while (!this.source.b.contains(obj));
            this.nextElement = obj;
            if (this.state != 3) {
                this.state = 1;
                return true;
            }
            return false;
        }
    }

    @Override // java.util.Iterator
    public final Object next() {
        if (hasNext()) {
            this.state = 2;
            Object obj = this.nextElement;
            // Dropping the cached reference keeps the iterator from holding the returned element.
            this.nextElement = null;
            return obj;
        }
        com.google.gson.internal.b.p();
        return null;
    }
}
