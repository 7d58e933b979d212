package androidx.lifecycle.runtime;

/**
 * lifecycle-runtime's R.id, under the name a, with its one id view_tree_lifecycle_owner: the view
 * tag under which ViewTreeLifecycleOwner (lifecycle 2.3 and later) keeps a view's LifecycleOwner.
 * Nothing here reads it: the lifecycle-runtime this build uses (2.1.0) has neither that class nor
 * resources, so aapt writes no R for the package, and the value is none of this build's ids.
 */
public final class a {
    public static final int view_tree_lifecycle_owner = 2131296847;
}
