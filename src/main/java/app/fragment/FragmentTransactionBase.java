/*
 * Declares an abstract contract for fragment transactions: adding and removing fragments, binding
 * to an activity, transitions and state queries. The only concrete behaviour is creating a
 * fragment by class name. The add, remove, show, bind, unbind, popBackStack and setListener
 * methods are declared to return a FragmentTransactionBase, so calls can be chained before commit.
 */
package app.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.transition.Transition;
import androidx.transition.TransitionValues;

import quaveria.reader.DashboardCallback;

import app.listener.FragmentListener;

public abstract class FragmentTransactionBase {

    public abstract FragmentTransactionBase add(int i, Fragment fragment);

    public abstract FragmentTransactionBase addNamed(Fragment fragment, String str);

    public abstract FragmentTransactionBase addWithTag(int i, Fragment fragment, String str);

    public abstract FragmentTransactionBase bindTo(Activity activity, DashboardCallback cardActionCallback);

    public abstract void commit();

    public abstract View findView(int i);

    public abstract Exception getError();

    public abstract Object getData();

    public abstract int getCount();

    public abstract String[] getNames();

    public abstract int getState();

    public abstract boolean isActive();

    public abstract boolean isEnabled();

    public abstract boolean isPending();

    public abstract boolean isReady();

    public abstract void flush();

    public abstract FragmentTransactionBase popBackStack(String str);

    public abstract FragmentTransactionBase remove(Fragment fragment);

    public abstract FragmentTransactionBase setListener(FragmentListener fragmentListener);

    public abstract void setTransition(TransitionValues transition2);

    public abstract FragmentTransactionBase show(Fragment fragment);

    public abstract long startTransition(ViewGroup viewGroup, Transition transition, TransitionValues transition2, TransitionValues transition3);

    public abstract FragmentTransactionBase unbind(Activity activity, DashboardCallback cardActionCallback);

    /**
     * The int argument is ignored here, so subclasses may pass any value, as
     * FragmentTransactionHolder passes 0.
     */
    public FragmentTransactionBase(int i) {
    }

    public Fragment instantiateFragment(Context context, String str, Bundle bundle) {
        // Delegates to Fragment.instantiate, which builds the fragment from its class name through
        // reflection and applies the bundle as its arguments.
        return Fragment.instantiate(context, str, bundle);
    }
}
