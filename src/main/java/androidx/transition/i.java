/*
 * Its only member is a constructor that passes 0 to the superclass constructor.
 */
package androidx.transition;

public final class i extends okhttp3.internal.platform.android.h {
    public i() {
        super(0);
    }
}
