package androidx.lifecycle.runtime;

/**
 * Holds a single generated resource id constant; other code refers to the view tag slot by this
 * value.
 */
public final class a {
    public static final int view_tree_lifecycle_owner = 2131296847;
}
