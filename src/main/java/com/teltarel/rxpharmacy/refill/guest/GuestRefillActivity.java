package com.teltarel.rxpharmacy.refill.guest;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.google.android.material.tabs.TabLayout;
import com.pocketrx.family_drug20160922095111.R;

import app.ui.BaseToolbarActivity;
import app.ui.ThemeColors;
import app.ui.KeyboardUtil;
import app.ui.DialogUtils;
import ui.FragmentTagPagerAdapter;

import app.model.Pharmacy;
import app.model.DeliveryTypes;
import app.model.TextItem;
import app.model.HomeConfig;
import app.model.PharmacyLocation;
import app.model.Prescription;

import api.RequestQueueManager;
import api.JsonRequest;
import api.GuestRefillRequest;

import tracking.ProfileValueField;
import tracking.MessageTracker;
import tracking.RefillTracking;

import app.guest.form.RefillCart;
import app.guest.form.GuestReviewFragment;
import app.guest.form.GuestDeliveryFragment;
import app.guest.form.GuestMedicationFragment;
import app.guest.form.GuestProfileFragment;

import loaders.RefillDataLoader;

import app.telemetry.AnalyticsTracker;
import app.analytics.events.NetworkEvent;
import app.analytics.events.Page;

import java.util.ArrayList;

/**
 * Provides guest users with the ability to order refills from their pharmacy.
 */
public class GuestRefillActivity extends BaseToolbarActivity implements ErrorDisplay {
    private ViewPager pager;
    private TabLayout tabs;
    private View bottomBar;
    private TextView nextButton;
    private View loadingSpinner;
    private HomeConfig refillData;

    /**
     * currentPage is the page last settled on and furthestPage the highest page the user may
     * reach. pageLocked marks the page event caused by a snap-back, so that event skips the
     * completeness check.
     */
    private int currentPage;
    private int furthestPage;
    private boolean pageLocked;

    /**
     * PagerAdapter that shows page fragments for each step of the refill form.
     */
    public static class RefillPagerAdapter extends FragmentTagPagerAdapter {
        /**
         * Creates a new instance of the pager adapter.
         *
         * @param fm Fragment manager used to create fragments.
         */
        RefillPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Gets the number of pages in the pager.
         *
         * @return The number of pages in the pager.
         */
        @Override
        public int getCount() {
            // Must match the cases in getItem, getFragmentTag and trackPage, and the literal 3
            // that onCreate treats as the last page.
            return 4;
        }

        /**
         * Gets the title for the page at position {@code position}.
         *
         * @param position The page position that the title should be returned for.
         * @return The title for the page at position {@code position}.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            // Tabs carry no text; their only labels are the icons set by setTabBadge.
            return null;
        }

        /**
         * Creates a new fragment for the page at position {@code position}.
         *
         * @param position The page position that the fragment should be created for.
         * @return A fragment for the page at position {@code position}.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new GuestProfileFragment();
                case 1:
                    return new GuestMedicationFragment();
                case 2:
                    return new GuestDeliveryFragment();
                case 3:
                    return new GuestReviewFragment();
            }
            // Not reached while getCount returns 4.
            return null;
        }

        /**
         * Provides a fixed tag for each known page.
         *
         * @param position The page position that the fragment should be created for.
         * @return A unique tag for the fragment to be added to the {@link FragmentManager}.
         */
        @Override
        protected String getFragmentTag(int position) {
            // The page listener in onCreate finds the exited page by these same literal tags. If
            // one changes without the other, that page is not found and furthestPage never
            // advances past it.
            switch (position) {
                case 0:
                    return "rxpharmacy.refill.guest.PROFILE_FRAG_TAG";
                case 1:
                    return "rxpharmacy.refill.guest.MEDICATION_FRAG_TAG";
                case 2:
                    return "rxpharmacy.refill.guest.DELIVERY_FRAG_TAG";
                case 3:
                    return "rxpharmacy.refill.guest.REVIEW_FRAG_TAG";
            }
            // Positions outside 0-3 use the superclass tag.
            return super.getFragmentTag(position);
        }
    }

    /**
     * Gets the layout resource used to display the activity contents.
     *
     * @return The layout resource used to display the activity contents.
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_guest_refill;
    }

    /**
     * Hides the loading spinner.
     */
    protected void hideLoading() {
        // The spinner's visibility also serves as the in-flight flag that submitRefill checks.
        loadingSpinner.setVisibility(View.GONE);
    }

    /**
     * Shows the error message identified by {@code messageId}.
     *
     * @param messageId The resource ID for the error message to display.
     */
    @Override
    public void showError(int messageId) {
        // show a user-friendly error message
        DialogUtils.showMessage(this, tabs, messageId);
    }

    /**
     * Called when the activity is starting. Initializes the UI and prepares to begin transitions
     * between pages within the pager.
     *
     * @param savedInstanceState If the activity is being re-created from a previous saved state,
     *                           this is the state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.guest_refill_title);

        // set up view components
        pager = (ViewPager) findViewById(R.id.pager);
        tabs = (TabLayout) findViewById(R.id.tabs);
        bottomBar = findViewById(R.id.bottom_bar);
        nextButton = (TextView) findViewById(R.id.next_button);
        loadingSpinner = findViewById(R.id.loading_spinner);
        // The adapter must be set before setupWithViewPager, so that the tabs are built from its
        // four pages.
        pager.setAdapter(new RefillPagerAdapter(getSupportFragmentManager()));
        tabs.setupWithViewPager(pager);

        // add icons to tab titles
        setTabBadge(0, R.drawable.vector_icon_group_black);
        setTabBadge(1, R.drawable.vector_icon_pills_black);
        setTabBadge(2, R.drawable.vector_icon_truck_tab);
        setTabBadge(3, R.drawable.vector_icon_check_circle_tab);

        // Only the first page is reachable at start.
        currentPage = 0;
        furthestPage = 0;
        pageLocked = false;

        // customize the colors based on the active theme
        applyTheme();

        // track the current page for use in preventing skipping pages
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // no implementation
            }

            @Override
            public void onPageScrollStateChanged(int position) {
                // no implementation
            }

            @Override
            public void onPageSelected(int position) {
                // A locked event comes from the snap-back below, not from the user leaving a page,
                // so the exited page is not judged again.
                if (!pageLocked) {
                    // Leaving a complete page unlocks the next one. For example, leaving a
                    // complete page 1 makes furthestPage 2.
                    int newFurthest = currentPage + 1;

                    // get the data entry page that was exited
                    Fragment exitedPage = null;
                    FragmentManager fragmentMgr = getSupportFragmentManager();
                    // The review page has no case, so leaving it leaves furthestPage unchanged.
                    switch (currentPage) {
                        case 0:
                            exitedPage = fragmentMgr.findFragmentByTag("rxpharmacy.refill.guest.PROFILE_FRAG_TAG");
                            break;
                        case 1:
                            exitedPage = fragmentMgr.findFragmentByTag("rxpharmacy.refill.guest.MEDICATION_FRAG_TAG");
                            break;
                        case 2:
                            exitedPage = fragmentMgr.findFragmentByTag("rxpharmacy.refill.guest.DELIVERY_FRAG_TAG");
                            break;
                    }

                    // if the page was complete, allow progress past that point; otherwise lock
                    // further navigation at the page that was exited
                    if (exitedPage instanceof BaseRefillFragment) {
                        if (((BaseRefillFragment) exitedPage).isPageComplete()) {
                            // Reach only grows here, so revisiting an earlier complete page keeps
                            // later pages open.
                            if (newFurthest > furthestPage) {
                                furthestPage = newFurthest;
                            }
                        } else {
                            // An incomplete page caps reach at itself, even if later pages were
                            // open before. For example, furthestPage 3 becomes 1 when page 1 is
                            // left incomplete.
                            furthestPage = currentPage;
                        }
                    }
                }
                // Cleared before a possible snap-back, so only the event that the snap-back raises
                // is skipped.
                pageLocked = false;

                // Swipes, tab taps and the next button all pass through here, so any move beyond
                // furthestPage is sent back. currentPage is updated by the event the snap-back
                // raises.
                if (position > furthestPage) {
                    pageLocked = true;
                    pager.setCurrentItem(furthestPage, true);
                } else {
                    // update UI components and state
                    if (position != currentPage) {
                        // Avoids a second page view when the snap-back lands on the page already
                        // shown.
                        trackPage(position);
                    }
                    boolean lastPage = position == 3;
                    if (lastPage) {
                        KeyboardUtil.hideKeyboard(GuestRefillActivity.this, nextButton);
                    }
                    // The last page turns the button into Submit, which the click handler below
                    // routes to submitRefill.
                    nextButton.setText(lastPage ? R.string.submit : R.string.next);
                    currentPage = position;
                }
            }
        });

        // navigate to the next page, or submit the refill from the last page
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local shadows the field. The next button goes through setCurrentItem, so an
                // incomplete page blocks it just like a swipe.
                int currentPage = pager.getCurrentItem();
                if (currentPage == 3) {
                    submitRefill();
                } else {
                    pager.setCurrentItem(currentPage + 1, true);
                }
            }
        });

        // refillData stays null until this load finishes, and submitRefill does nothing before
        // then.
        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<HomeConfig>() {
            @Override
            public Loader<HomeConfig> onCreateLoader(int id, Bundle args) {
                return new RefillDataLoader(appContext);
            }

            @Override
            public void onLoaderReset(Loader<HomeConfig> loader) {
                // no implementation
            }

            @Override
            public void onLoadFinished(Loader<HomeConfig> loader, HomeConfig data) {
                refillData = data;
            }
        });
    }

    /**
     * Submits a request to refill the prescriptions for the guest based on the items in the order
     * submitted in the fragments managed by this activity.
     */
    private void submitRefill() {
        // ensure the data is available
        if (refillData == null) {
            // Each missing piece returns with no message and without showing the spinner.
            return;
        }
        Pharmacy details = refillData.getDetails();
        if (details == null) {
            return;
        }
        String pharmacyId = details.getPharmacyId();
        if (TextUtils.isEmpty(pharmacyId)) {
            return;
        }

        // ensure the header is available
        TextItem order = refillData.getHeader();
        if (order == null) {
            return;
        }
        // The pharmacy ID is carried in the header's title. GuestRefillConfirmationActivity passes
        // an order's title as the pharmacy argument when it builds its request.
        order.setTitle(pharmacyId);

        // make sure we aren't already in the process of requesting a refill
        if (loadingSpinner.getVisibility() == View.VISIBLE) {
            return;
        }
        loadingSpinner.setVisibility(View.VISIBLE);

        // calculate the number of prescriptions submitted
        ArrayList<Prescription> prescriptions = order.getSelections();
        // A null prescription list counts as zero.
        int numPrescriptions = (prescriptions != null) ? prescriptions.size() : 0;

        // These are final so both response callbacks can report the same tracking objects.
        final ProfileValueField profileField = new ProfileValueField();
        final RefillTracking refillTracking = new RefillTracking()
                .setDeliveryType(DeliveryTypes.toDeliveryTypeName(order.getDeliveryMethodId()))
                .setHasComments(!TextUtils.isEmpty(order.getComment()))
                .setMedicationCount(numPrescriptions);
        PharmacyLocation location = order.getDestination();
        if (location != null) {
            profileField.setLocationId(location.getLocationId());
        }

        GuestRefillRequest request = new GuestRefillRequest(appContext, pharmacyId, order,
                new JsonRequest.ResponseListener<String>() {
                    @Override
                    public void onError(VolleyError error) {
                        // report failure and show the error message
                        AnalyticsTracker.getInstance().trackStartEventWithContexts(NetworkEvent.guestRefill,
                                new MessageTracker(), profileField, refillTracking);
                        hideLoading();
                        showError(R.string.refill_network_error);
                    }

                    @Override
                    public void onResponse(String refillId) {
                        // report success
                        int numMedications = RefillCart.getInstance().getTotal();
                        refillTracking.setMedicationCount(numMedications);
                        AnalyticsTracker.getInstance().trackEndEventWithContexts(NetworkEvent.guestRefill,
                                new MessageTracker(), profileField, refillTracking);

                        hideLoading();
                        GuestRefillConfirmationActivity.start(GuestRefillActivity.this, refillId);
                        // The confirmation activity starts before this one finishes.
                        finish();
                    }
                });
        RequestQueueManager.getInstance().addRequest(appContext, request);
    }

    /**
     * Sets the badge icon for the tab page at position {@code tabIndex}
     *
     * @param tabIndex The position of the tab who's icon should be changed.
     * @param badge    The drawable resource ID of the new badge icon to display.
     */
    private void setTabBadge(int tabIndex, int badge) {
        // Before onCreate finds the tab layout, this does nothing.
        if (tabs == null) {
            return;
        }

        TabLayout.Tab tab = tabs.getTabAt(tabIndex);
        // A badge ID of 0 or less is ignored.
        if (tab != null && badge > 0) {
            tab.setIcon(badge);
        }
    }

    /**
     * Reports a page view for the data entry page at {@code position}.
     *
     * @param position The page number.
     */
    private void trackPage(int position) {
        // Positions outside 0-3 report no page view.
        Page page = null;

        // track page views
        switch (position) {
            case 0:
                page = Page.PAGE_GUEST_TAB_PROFILE;
                break;
            case 1:
                page = Page.PAGE_GUEST_TAB_MEDICATION;
                break;
            case 2:
                page = Page.PAGE_GUEST_TAB_DELIVERY;
                break;
            case 3:
                page = Page.PAGE_GUEST_TAB_REVIEW;
                break;
        }

        if (page != null) {
            AnalyticsTracker.getInstance().trackPageView(page);
        }
    }

    /**
     * Applies the active brand-colors to the activities views.
     */
    private void applyTheme() {
        // set the bottom bar color
        Integer primaryColor = ThemeColors.getInstance().getPrimaryColor();
        // Without a primary color nothing is themed. Without surface or title colors, only the
        // bottom bar changes.
        if (primaryColor == null) {
            return;
        }
        bottomBar.setBackgroundColor(primaryColor);

        // change the tab and color the "next" button for better contrast
        Integer backgroundColor = ThemeColors.getInstance().getSurfaceColor();
        Integer surfaceTextColor = ThemeColors.getInstance().getTitleTextColor();
        if (backgroundColor == null || surfaceTextColor == null) {
            return;
        }
        tabs.setBackgroundColor(backgroundColor);
        tabs.setSelectedTabIndicatorColor(surfaceTextColor);
        nextButton.setTextColor(surfaceTextColor);

        // change the tab icon tints so that they are visible against the surface color
        int[][] states = new int[2][];
        states[0] = new int[]{android.R.attr.state_selected};
        states[1] = new int[]{};
        int[] colors = new int[]{surfaceTextColor, surfaceTextColor};
        ColorStateList csl = new ColorStateList(states, colors);
        for (int i = 0; i < tabs.getTabCount(); ++i) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            if (tab == null) {
                continue;
            }

            Drawable badge = tab.getIcon();
            if (badge != null) {
                badge = DrawableCompat.wrap(badge);
                DrawableCompat.setTintList(badge, csl);
            }
        }
    }

    /**
     * Called when the screen should be viewable.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Also reported on resume, so the first page and each return to the activity count as a
        // view of the visible page.
        trackPage(pager.getCurrentItem());
    }
}
