/*
 * List entry for a section header, identified only by the integer title resource it carries; two
 * headers with the same resource are equal and have the same hash code.
 */
package unnamed;

public final class HeaderItem extends ListEntry {
    public final int titleRes;

    public HeaderItem(int i) {
        this.titleRes = i;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HeaderItem)) {
            return false;
        }
        HeaderItem headerItem = (HeaderItem) obj;
        return this.titleRes == headerItem.titleRes;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.titleRes);
    }

    @Override
    public final String toString() {
        return androidx.work.a0.s(new StringBuilder("Header(titleRes="), this.titleRes, ')');
    }
}
