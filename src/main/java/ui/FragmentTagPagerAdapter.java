/*
 * Pager adapter that keeps one fragment per page under a tag. It reuses a fragment already in the
 * FragmentManager before asking getItem for a new one. instantiateItem and destroyItem collect
 * attach, add and detach calls in one shared transaction, and finishUpdate commits it at once and
 * clears it, so a pager update becomes a single synchronous commit. setPrimaryItem keeps menu
 * visibility on the current page only.
 */
package ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

/**
 * Pager adapter that keeps one fragment per page and adds each under the tag from
 * {@link #getFragmentTag(int)}, so the host can find a page's fragment by that tag. Pages that
 * leave the pager are detached, not removed, and come back with their state.
 */
public abstract class FragmentTagPagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    /**
     * Created lazily by the first instantiateItem or destroyItem of an update; null between
     * updates.
     */
    private FragmentTransaction transaction;
    private Fragment primaryItem;

    public FragmentTagPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getItem(int position);

    protected String getFragmentTag(int position) {
        // Position 2 gives the tag "rxpharmacy.ui.PAGE_2", so a fragment found under that tag is
        // reused for that page.
        return "rxpharmacy.ui.PAGE_" + position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        String tag = getFragmentTag(position);
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            // A fragment that was detached earlier is attached again, keeping its state instead of
            // being rebuilt from getItem.
            transaction.attach(fragment);
        } else {
            fragment = getItem(position);
            transaction.add(container.getId(), fragment, tag);
        }
        if (fragment != primaryItem) {
            // New or reattached pages start with their menus hidden until setPrimaryItem picks the
            // current page.
            fragment.setMenuVisibility(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // Detach keeps the fragment and its tag in the manager, so instantiateItem finds it again
        // later.
        transaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primaryItem) {
            if (primaryItem != null) {
                primaryItem.setMenuVisibility(false);
            }
            fragment.setMenuVisibility(true);
            primaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // commitNow runs the transaction before returning, so each fragment's view exists by
            // the time isViewFromObject compares it.
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches the page view to the fragment's own root view; a fragment with no view yet
        // matches nothing.
        return ((Fragment) object).getView() == view;
    }
}
