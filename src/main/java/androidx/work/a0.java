/*
 * Static helpers with no shared state: string builders that join prefixes, numbers and suffixes;
 * converters between integer codes, View visibility constants and their names; small integer and
 * float formulas; list access helpers; and a release routine that closes, shuts down, recycles or
 * releases a resource depending on its runtime type. E and a share one code numbering: 1 removed,
 * 2 visible, 3 gone, 4 invisible. c and d produce codes in that numbering from a view's current
 * visibility, so their results can be passed straight to a or named with E.
 */
package androidx.work;

import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public abstract class a0 {
    /**
     * Returns normally only for null; any non-null argument ends in a ClassCastException.
     */
    public static void A(Object o) {
        if (o == null) {
            return;
        }
        throw new ClassCastException();
    }

    /**
     * Appends the four strings to the caller's builder in argument order and returns nothing, so
     * the result is read from sb afterwards.
     */
    public static void B(StringBuilder sb, String first, String second, String third, String fourth) {
        sb.append(first);
        sb.append(second);
        sb.append(third);
        sb.append(fourth);
    }

    public static String C(String first, String second) {
        return first + second;
    }

    /**
     * Maps 1, 2 and 3 to NONE, ADDING and REMOVING; every other value, 0 included, yields the
     * four-letter text "null" rather than a null reference.
     */
    public static String D(int i) {
        return i != 1 ? i != 2 ? i != 3 ? "null" : "REMOVING" : "ADDING" : "NONE";
    }

    /**
     * Names the codes that a applies: 1 REMOVED, 2 VISIBLE, 3 GONE, 4 INVISIBLE; any other value
     * gives the text "null".
     */
    public static String E(int i) {
        return i != 1 ? i != 2 ? i != 3 ? i != 4 ? "null" : "INVISIBLE" : "GONE" : "VISIBLE" : "REMOVED";
    }

    // State 0 detaches the view from its parent; states 1 to 3 set it visible, gone or invisible.
    public static final void a(int i, View view) {
        // Shifts the code down by one, so the caller's code 1 becomes state 0; a code of 0, or
        // anything above 4, matches no branch and the method does nothing.
        int state = i - 1;
        if (state == 0) {
            // A view with no parent is left untouched; the cast requires any parent to be a
            // ViewGroup.
            ViewGroup viewGroup = (ViewGroup) view.getParent();
            if (viewGroup != null) {
                // The message is built only when FragmentManager reports logging enabled, so the
                // string work is skipped otherwise.
                if (FragmentManager.isLoggingEnabled(2)) {
                    StringBuilder sb = new StringBuilder("SpecialEffectsController: Removing view ");
                    sb.append(view);
                    sb.append(" from container ");
                    sb.append(viewGroup);
                    Log.v("FragmentManager", sb.toString());
                }
                viewGroup.removeView(view);
                return;
            }
            return;
        }
        if (state == 1) {
            if (FragmentManager.isLoggingEnabled(2)) {
                Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to VISIBLE");
            }
            // 0 is View.VISIBLE; the GONE and INVISIBLE branches below pass 8 and 4, the matching
            // View constants.
            view.setVisibility(0);
        } else if (state == 2) {
            if (FragmentManager.isLoggingEnabled(2)) {
                Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to GONE");
            }
            view.setVisibility(8);
        } else {
            if (state != 3) {
                return;
            }
            if (FragmentManager.isLoggingEnabled(2)) {
                Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to INVISIBLE");
            }
            view.setVisibility(4);
        }
    }

    /**
     * Converts a View visibility constant into a's code: VISIBLE (0) gives 2, INVISIBLE (4) gives
     * 4, GONE (8) gives 3. Any other value logs a warning and returns 0, a code for which a does
     * nothing.
     */
    public static int c(int i) {
        if (i != 0) {
            if (i == 4) {
                return 4;
            }
            if (i != 8) {
                Log.w("FragmentManager", l(i, "Unknown visibility "));
                return 0;
            }
            return 3;
        }
        return 2;
    }

    /**
     * A view that is VISIBLE but has alpha 0 is reported as code 4, like an invisible one;
     * otherwise c decides. Example: alpha 0 with visibility 0 gives 4, alpha 0.5 with visibility 8
     * gives 3.
     */
    public static int d(View view) {
        return (view.getAlpha() == 0.0f && view.getVisibility() == 0) ? 4 : c(view.getVisibility());
    }

    /**
     * Maps 1 to All, 2 to Partial, 3 to Reject and 4 to NA; any other value reaches throw null,
     * which raises a NullPointerException.
     */
    public static String e(int i) {
        if (i != 1) {
            if (i != 2) {
                if (i != 3) {
                    if (i != 4) {
                        throw null;
                    }
                    return "NA";
                }
                return "Reject";
            }
            return "Partial";
        }
        return "All";
    }

    /**
     * Shifts value by origin, scales it and adds offset; for example f(5, 1, 2, 3) = (5 - 1) * 2 +
     * 3 = 11.
     */
    public static float f(float value, float origin, float scale, float offset) {
        return ((value - origin) * scale) + offset;
    }

    /**
     * Subtracts factor times the number of leading zero bits from base; with factor 1 and base 32
     * this is the bit length, so g(256, 1, 32) = 32 - 23 = 9 and g(0, 1, 32) = 0.
     */
    public static int g(int value, int factor, int base) {
        return base - (Integer.numberOfLeadingZeros(value) * factor);
    }

    /**
     * With bit length b = 32 - numberOfLeadingZeros(number), the first term equals (64 + 9b) >>>
     * 6, that is 1 + floor(9b / 64): 1 for b up to 7, 2 for 8 to 14, 3 for 15 to 21, 4 for 22 to
     * 28 and 5 up to 32, so any negative number gives 5. Example: 128 has 24 leading zeros, (352 -
     * 216) >>> 6 = 2, and first, second and third are added to that.
     */
    public static int h(int number, int first, int second, int third) {
        return ((352 - Integer.numberOfLeadingZeros(number) * 9) >>> 6) + first + second + third;
    }

    /**
     * The element is fetched only to be dereferenced, so a null element raises
     * NullPointerException and a bad index IndexOutOfBoundsException; otherwise a new
     * ClassCastException is returned, not thrown.
     */
    public static ClassCastException j(ArrayList list, int index) {
        list.get(index).getClass();
        return new ClassCastException();
    }

    /**
     * Indexes back from the end: offset 1 returns the last element, offset 2 the one before;
     * offset 0, or one larger than the size, is out of range.
     */
    public static Object k(ArrayList list, int offset) {
        return list.get(list.size() - offset);
    }

    /**
     * The prefix comes first in the output although it is the second argument: l(5, "Unknown
     * visibility ") gives "Unknown visibility 5".
     */
    public static String l(int value, String prefix) {
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String m(int value, String prefix, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix).toString();
    }

    /**
     * Appends into the caller's builder, so sb keeps the added text after the call; s and t below
     * do the same.
     */
    public static String n(int value, String suffix, StringBuilder sb) {
        sb.append(value);
        sb.append(suffix);
        return sb.toString();
    }

    /**
     * Same as l for a long value.
     */
    public static String o(long value, String prefix) {
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String p(String prefix, androidx.fragment.app.Fragment value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix).toString();
    }

    public static String q(String prefix, String suffix) {
        return new StringBuilder(prefix).append(suffix).toString();
    }

    public static String r(String first, String second, String third, String fourth, String fifth) {
        return new StringBuilder(first).append(second).append(third).append(fourth).append(fifth).toString();
    }

    public static String s(StringBuilder sb, int value, char c) {
        sb.append(value);
        sb.append(c);
        return sb.toString();
    }

    public static String t(StringBuilder sb, String first, String second, String third) {
        sb.append(first);
        sb.append(second);
        sb.append(third);
        return sb.toString();
    }

    /**
     * Returns the builder instead of a string so the caller can keep appending; v, w and x do the
     * same.
     */
    public static StringBuilder u(int value, String prefix, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    public static StringBuilder v(long value, String prefix, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    public static StringBuilder w(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third);
    }

    public static StringBuilder x(String first, String second, String third, String fourth, String fifth) {
        return new StringBuilder(first).append(second).append(third).append(fourth).append(fifth);
    }

    /**
     * The type checks run in order and the first match wins, so a value that is AutoCloseable is
     * only closed even if it also matches a later type. A value matching none of the types, null
     * included, ends in IllegalArgumentException.
     */
    public static void y(Cursor cursor) throws Exception {
        if (cursor instanceof AutoCloseable) {
            ((AutoCloseable) cursor).close();
            return;
        }
        if (cursor instanceof ExecutorService) {
            ExecutorService executorService = (ExecutorService) cursor;
            int i = 0;
            // The shared common pool is never shut down; the method returns without touching it.
            if (executorService != ForkJoinPool.commonPool()) {
                boolean isTerminated = executorService.isTerminated();
                if (!isTerminated) {
                    // shutdown stops new tasks but lets queued ones finish; the loop then waits in
                    // one-day slices until termination is reported.
                    executorService.shutdown();
                    boolean terminated = isTerminated;
                    boolean interrupted = false;
                    while (!terminated) {
                        try {
                            terminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
                        } catch (InterruptedException ignored) {
                            if (!interrupted) {
                                executorService.shutdownNow();
                                interrupted = true;
                            }
                        }
                    }
                    i = (byte) (interrupted ? 1 : 0);
                }
                // Catching InterruptedException cleared the thread's interrupt flag, so it is set
                // again here to keep the interrupt visible to the caller.
                if (i != 0) {
                    Thread.currentThread().interrupt();
                    return;
                }
                return;
            }
            return;
        }
        if (cursor instanceof TypedArray) {
            ((TypedArray) cursor).recycle();
        } else if (cursor instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) cursor).release();
        } else {
            if (!((Object) cursor instanceof MediaDrm)) {
                throw new IllegalArgumentException();
            }
            ((MediaDrm) (Object) cursor).release();
        }
    }

    /**
     * Same dispatch as y; any non-null argument takes the first branch and is closed, while null
     * falls through every check to IllegalArgumentException.
     */
    public static void z(AutoCloseable closeable) throws Exception {
        if (closeable instanceof AutoCloseable) {
            ((AutoCloseable) closeable).close();
            return;
        }
        if (closeable instanceof ExecutorService) {
            ExecutorService executorService = (ExecutorService) closeable;
            int i = 0;
            if (executorService != ForkJoinPool.commonPool()) {
                boolean isTerminated = executorService.isTerminated();
                if (!isTerminated) {
                    executorService.shutdown();
                    boolean terminated = isTerminated;
                    boolean interrupted = false;
                    while (!terminated) {
                        try {
                            terminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
                        } catch (InterruptedException ignored) {
                            if (!interrupted) {
                                executorService.shutdownNow();
                                interrupted = true;
                            }
                        }
                    }
                    i = (byte) (interrupted ? 1 : 0);
                }
                if (i != 0) {
                    Thread.currentThread().interrupt();
                    return;
                }
                return;
            }
            return;
        }
        if (closeable instanceof TypedArray) {
            ((TypedArray) closeable).recycle();
        } else if (closeable instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) closeable).release();
        } else {
            if (!(closeable instanceof MediaDrm)) {
                throw new IllegalArgumentException();
            }
            ((MediaDrm) closeable).release();
        }
    }
}
