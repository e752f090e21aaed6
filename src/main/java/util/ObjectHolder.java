package util;

/**
 * A mutable slot for one object, as FlingRunner keeps its OverScroller.
 */
public final class ObjectHolder {
    public final int kind;
    public final boolean flag;
    public Object value;

    public ObjectHolder(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }
}
