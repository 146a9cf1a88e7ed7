package app.ui;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.rxpharmacy.registration.RegistrationActivity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pocketrx.family_drug20160922095111.R;

import loaders.ProfileLoader;
import app.model.Account2;
import app.model.PharmacyData;
import app.transition.BaseFragment;

/**
 * Base fragment for feature screens that show a list or an empty state, backed by the shared
 * empty‑state layout and a RecyclerView adapter.
 */

public abstract class EmptyStateListFragment extends BaseFragment {
    protected FloatingActionButton addButton;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    protected MaterialButton actionButton;
    protected Context appContext;
    protected RecyclerView recyclerView;
    private View emptyStateView;
    protected View loadingSpinner;
    private AppCompatImageView iconView;
    protected Account2 model;
    protected TextView subtitleView;
    protected TextView titleView;
    protected PharmacyData loadedData;

    protected int getSignInTextRes() {
        return R.string.sign_in;
    }

    protected abstract int getIconResId();

    protected abstract int getActionTextRes();

    protected abstract int getHeaderTextRes();

    protected abstract int getDefaultTitleRes();

    protected boolean shouldShowAddButton() {
        return true;
    }

    protected abstract Class<?> getTargetActivityClass();

    /**
     * Lets subclasses turn off the registration prompt; true by default.
     */
    protected boolean isAccessAllowed() {
        return true;
    }

    /**
     * Initializes view references, applies theme colors, sets up the RecyclerView,
     * and wires the action button and the FAB.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_updated_feature_landing, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        subtitleView = rootView.findViewById(R.id.screenSubTitle);
        actionButton = rootView.findViewById(R.id.emptyStateButton);
        addButton = rootView.findViewById(R.id.add_button);
        emptyStateView = rootView.findViewById(R.id.empty_state);
        loadingSpinner = rootView.findViewById(R.id.loading_spinner);
        iconView = rootView.findViewById(R.id.icon);
        titleView = rootView.findViewById(R.id.message);
        TextView header = rootView.findViewById(R.id.header);
        header.setText(getHeaderTextRes());

        int iconResId = getIconResId();
        // An id of 0 means no icon, and the icon view then keeps the visibility set in the layout.
        if (iconResId != 0) {
            iconView.setImageResource(iconResId);
            iconView.setVisibility(View.VISIBLE);
        }

        applyThemeColors();

        adapter = createAdapter();
        // Stable ids must be set before setAdapter, because RecyclerView refuses the change once
        // the adapter has observers. Subclass adapters therefore need to return real item ids.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        actionButton.setOnClickListener(v -> onActionButtonClick());

        addButton.setOnClickListener(v -> openTargetActivity());

        return rootView;
    }

    protected abstract RecyclerView.Adapter createAdapter();

    /**
     * Starts the PharmacyData load for this fragment via the loader framework,
     * then exposes loaded data to subclasses and refreshes UI state once available.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<PharmacyData>() {
            @Override
            public Loader<PharmacyData> onCreateLoader(int id, Bundle args) {
                return new ProfileLoader(appContext);
            }

            @Override
            public void onLoaderReset(Loader<PharmacyData> loader) {
            }

            @Override
            public void onLoadFinished(Loader<PharmacyData> loader, PharmacyData data) {
                // loadedData is cleared even for a null result, but model and the views then keep
                // their previous state.
                loadedData = data;
                if (data == null)
                    return;
                // Colors are applied again here so a primary color that became available during
                // the load still reaches the icon and buttons.
                applyThemeColors();
                model = data.getConfig();

                // onDataLoaded must run before updateUi, which reads the adapter's item count to
                // choose between the list and the empty view.
                onDataLoaded(data);
                updateUi(model);
            }
        });
    }

    /**
     * Hook called after PharmacyData is loaded and before updateUi; subclasses should update their adapter/UI here.
     */
    protected abstract void onDataLoaded(@NonNull PharmacyData data);

    /**
     * Caches the application context for use by loaders.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Loaders get the application context, which outlives this fragment. onAttach runs before
        // onActivityCreated, so this is set when the loader is created.
        appContext = context.getApplicationContext();
    }

    /**
     * Toggles empty/list UI states:
     * - Shows the list, the add FAB and the subtitle when the adapter has items and isAuthenticated(...) is false.
     * - Otherwise shows the empty view.
     * Also picks the message and primary button labels from isAuthenticated(...).
     */
    protected void updateUi(Account2 model) {
        boolean isAuth = isAuthenticated(model);

        boolean hasData = adapter.getItemCount() > 0;
        // Items stay hidden whenever the registration prompt applies. With 3 items and
        // isAuthenticated false, the list shows, plus the FAB if shouldShowAddButton allows it.
        // With 0 items, or with isAuthenticated true, only the empty view shows.
        boolean showList = hasData && !isAuth;
        boolean showFab = showList && shouldShowAddButton();
        boolean showEmpty = !showList;
        boolean showSubTitle = showList && !TextUtils.isEmpty(getSubtitle());
        boolean showRecyclerView = showList;

        @StringRes int actionTextRes = isAuth ? getSignInTextRes() : getActionTextRes();
        @StringRes int titleTextRes = isAuth ? getTitleRes() : getDefaultTitleRes();
        subtitleView.setVisibility(showSubTitle ? View.VISIBLE : View.GONE);
        titleView.setText(titleTextRes);
        emptyStateView.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
        addButton.setVisibility(showFab ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(showRecyclerView ? View.VISIBLE : View.GONE);
        subtitleView.setText(getSubtitle());
        actionButton.setText(actionTextRes);
    }

    /**
     * @return message resource used when isAuthenticated(...) holds, defaults to the default title.
     */
    protected int getTitleRes() {
        return getDefaultTitleRes();
    }

    /**
     * @return supporting text to display under the primary title.
     */
    protected String getSubtitle() {
        return "";
    }

    // True when the empty state should offer registration instead of the target screen
    private boolean isAuthenticated(Account2 model) {
        return !AppUtils.isActiveItem(model) && isAccessAllowed();
    }

    private void onActionButtonClick() {
        // model comes from the last non-null load, so the choice follows that state.
        if (isAuthenticated(model)) {
            RegistrationActivity.start(getActivity());
        } else {
            openTargetActivity();
        }
    }

    private void openTargetActivity() {
        Activity activity = getActivity();
        // There is no activity while detached, so the tap is ignored.
        if (activity == null)
            return;
        activity.startActivity(new Intent(activity, getTargetActivityClass()));
    }

    private void applyThemeColors() {
        Integer color = ThemeColors.getInstance().getPrimaryColor();
        // Without a primary color the views keep their layout tints.
        if (color == null) {
            return;
        }
        iconView.setImageTintList(ColorStateList.valueOf(color));
        actionButton.setBackgroundTintList(ColorStateList.valueOf(color));
        addButton.setBackgroundTintList(ColorStateList.valueOf(color));
    }
}
