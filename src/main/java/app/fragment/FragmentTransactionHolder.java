/*
 * Provides one lazily created shared FragmentTransactionHolder that forwards isEnabled to a
 * DefaultFragmentTransaction delegate.
 */
package app.fragment;

public class FragmentTransactionHolder extends FragmentTransactionBase {
    private static volatile FragmentTransactionHolder instance = null;
    private FragmentTransactionBase delegate = new DefaultFragmentTransaction();

    private FragmentTransactionHolder() {
        super(0);
    }

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to other
     * threads, and the synchronized recheck stops two threads creating separate instances.
     */
    public static FragmentTransactionHolder getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (FragmentTransactionHolder.class) {
            if (instance == null) {
                instance = new FragmentTransactionHolder();
            }
        }
        return instance;
    }

    @Override // app.fragment.FragmentTransactionBase
    public boolean isEnabled() {
        return this.delegate.isEnabled();
    }
}
