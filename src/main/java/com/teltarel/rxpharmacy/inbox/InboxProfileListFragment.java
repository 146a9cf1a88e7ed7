/*
 * Shows the user's profiles or refills for the inbox, or an empty state when there are none. The
 * view is inflated, its views are bound, and a ProfileAdapter is attached. Loader 0 then delivers
 * PharmacyData to onLoadFinished, which stores the config in `profile`, fills the adapter and
 * calls updateEmptyState. When the data yields a single member id, InboxActivity is opened for it,
 * at most once per created view. The empty-state button sends an active profile to
 * AddProfileActivity and anyone else to RegistrationActivity.
 */
package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.rxpharmacy.profile.AddProfileActivity;
import com.teltarel.rxpharmacy.registration.RegistrationActivity;
import com.google.android.material.button.MaterialButton;
import com.pocketrx.family_drug20160922095111.R;

import app.inbox.ui.ProfileAdapter;
import app.model.Account2;
import app.model.PharmacyData;
import app.transition.BaseFragment;
import app.ui.AppUtils;
import app.ui.ThemeColors;

import loaders.ProfileLoader;

import app.analytics.events.Page;
import app.telemetry.AnalyticsTracker;

public class InboxProfileListFragment extends BaseFragment {

    private ProfileAdapter adapter;
    private RecyclerView recyclerView;
    private View emptyStateView;
    private AppCompatImageView iconView;
    private TextView messageView;
    private MaterialButton emptyStateButton;

    /**
     * Config from the last non-null load, or null before the first one. updateEmptyState and
     * onEmptyStateClick both judge it with AppUtils.isActiveItem.
     */
    private Account2 profile;
    /**
     * Application context taken in onAttach; the ProfileLoader is built with it rather than with
     * the activity.
     */
    private Context appContext;
    /**
     * Guards the automatic jump to InboxActivity. It is reset in onCreateView, so each newly
     * created view may open it once.
     */
    private boolean conversationOpened;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentRoot = inflater.inflate(R.layout.fragment_inbox_profile_list, container, false);
        bindViews(fragmentRoot);
        // The adapter must exist before onActivityCreated starts the loader, because
        // onLoadFinished calls adapter.setItems.
        adapter = new ProfileAdapter();
        recyclerView.setAdapter(adapter);
        // Tints with whatever primary color is already available; onLoadFinished tints again after
        // the data arrives.
        applyThemeTint();
        conversationOpened = false;
        return fragmentRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with the same id and redelivers its last result.
        // onLoadFinished can therefore run again for a recreated view, which is why
        // conversationOpened exists.
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PharmacyData>() {
            @Override
            public Loader<PharmacyData> onCreateLoader(int i, Bundle args) {
                return new ProfileLoader(appContext);
            }

            @Override
            public void onLoaderReset(Loader<PharmacyData> loader) {
            }

            @Override
            public void onLoadFinished(Loader<PharmacyData> loader, PharmacyData data) {
                // A null result leaves the list, `profile` and the empty state exactly as they
                // were.
                if (data == null) {
                    return;
                }

                applyThemeTint();
                String onlyMemberId = AppUtils.getOnlyMemberId(data);
                if (!TextUtils.isEmpty(onlyMemberId)) {
                    FragmentActivity activity = getActivity();
                    // Opens the inbox for the returned member id only once per view
                    if (!conversationOpened && null != activity) {
                        // The flag is set before starting the activity, so a later delivery of the
                        // same data does not open a second InboxActivity.
                        conversationOpened = true;
                        InboxActivity.start(activity, onlyMemberId);
                    }
                }

                // `profile` and the adapter items must be updated before updateEmptyState, which
                // reads both.
                profile = data.getConfig();
                adapter.setItems(data.getRefills(), data.getPendingCounts());
                updateEmptyState();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackPageView(Page.PAGE_INBOX_PROFILE_LIST);
    }

    /**
     * With no primary color available, the icon and button keep their layout tints.
     */
    private void applyThemeTint() {
        Integer primaryColor = ThemeColors.getInstance().getPrimaryColor();
        if (null == primaryColor) {
            return;
        }

        iconView.setImageTintList(ColorStateList.valueOf(primaryColor));
        emptyStateButton.setBackgroundTintList(ColorStateList.valueOf(primaryColor));
    }

    private void bindViews(View fragmentRoot) {
        if (null == fragmentRoot) {
            return;
        }

        recyclerView = fragmentRoot.findViewById(R.id.recycler_view);
        emptyStateView = fragmentRoot.findViewById(R.id.empty_state);
        iconView = fragmentRoot.findViewById(R.id.icon);
        messageView = fragmentRoot.findViewById(R.id.message);
        emptyStateButton = fragmentRoot.findViewById(R.id.emptyStateButton);

        emptyStateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEmptyStateClick();
            }
        });
    }

    /**
     * An active profile leads to AddProfileActivity; a null or inactive profile leads to
     * registration.
     */
    private void onEmptyStateClick() {
        Activity activity = getActivity();
        if (null == activity) {
            return;
        }

        boolean hasProfile = AppUtils.isActiveItem(profile);
        if (hasProfile) {
            activity.startActivity(new Intent(activity, AddProfileActivity.class));
        } else {
            RegistrationActivity.start(getActivity());
        }
    }

    /**
     * Both visibilities and both texts depend on the active profile and the item count. With items
     * and a profile, only the list shows. With items but no profile, the guest message and Sign in
     * button show above the list. With no items, only the empty view shows.
     */
    protected void updateEmptyState() {
        boolean hasProfile = AppUtils.isActiveItem(profile);
        boolean hasMessages = adapter.getItemCount() > 0;

        // Example: 3 items, no active profile → emptyStateView VISIBLE, recyclerView VISIBLE,
        // guest message and Sign in button.
        int profileVis = (hasMessages && hasProfile) ? View.GONE : View.VISIBLE;
        int listVis = hasMessages ? View.VISIBLE : View.GONE;
        int messageResId = hasProfile ? R.string.inbox_profile_list_empty_state_message
                : R.string.inbox_profile_list_guest_state_message;
        int buttonResId = hasProfile ? R.string.my_account_empty_state_add_button_text
                : R.string.sign_in;

        emptyStateView.setVisibility(profileVis);
        recyclerView.setVisibility(listVis);
        messageView.setText(messageResId);
        emptyStateButton.setText(buttonResId);
    }
}
