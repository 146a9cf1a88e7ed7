package com.teltarel.rxpharmacy.refill.guest;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import loaders.RefillDataLoader;

import app.model.HomeConfig;

/**
 * Provides basic functionality for fragments that take part in the guest refill user experience.
 */
public abstract class BaseRefillFragment extends Fragment {
    /**
     * The application context is set in onAttach and is null before attach. refillData is null
     * until the loader delivers.
     */
    protected Context context;
    protected HomeConfig refillData;

    /**
     * Performs one-time initialization of the fragment.
     *
     * @param savedInstanceState A bundle containing previously initialized state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load refill data
        getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<HomeConfig>() {
            @Override
            public Loader<HomeConfig> onCreateLoader(int id, Bundle args) {
                return new RefillDataLoader(context);
            }

            @Override
            public void onLoaderReset(Loader<HomeConfig> loader) {

            }

            @Override
            public void onLoadFinished(Loader<HomeConfig> loader, HomeConfig data) {
                // store the data for derived types
                refillData = data;
                // A null result still overwrites refillData, but subclasses are not notified of
                // it.
                if (data == null) {
                    return;
                }

                onRefillDataLoaded(data);
            }
        });
    }

    /**
     * Called when the fragment is being attached to an activity. Stores the application context.
     *
     * @param context The context that the current fragment is being associated with.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeping the application context means the loader holds no reference to the hosting
        // activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Called when the refill data is available.
     *
     * @param refillData Refill data used to populate the form.
     */
    protected abstract void onRefillDataLoaded(HomeConfig refillData);

    /**
     * Asks the hosting activity to display a user-facing error message, if the activity implements
     * the {@link ErrorDisplay} interface.
     *
     * @param messageId The resource ID for the error message to show.
     */
    protected void showActivityError(int messageId) {
        FragmentActivity activity = getActivity();
        // If the result is null or not an ErrorDisplay, the message is dropped silently.
        if (activity instanceof ErrorDisplay) {
            ((ErrorDisplay) activity).showError(messageId);
        }
    }

    /**
     * Returns {@code true} if the page is complete and ready for the user to progress to the next
     * page; return {@code false} if the page is not fully complete.
     *
     * @return {@code true} if the page is complete and ready for the user to progress to the next
     * page; return {@code false} if the page is not fully complete.
     */
    public abstract boolean isPageComplete();
}
