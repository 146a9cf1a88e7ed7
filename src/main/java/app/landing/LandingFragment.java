/*
 * Loads pharmacy data through a loader and shows it in a vertical RecyclerView backed by a
 * LandingAdapter. onAttach stores the application context before onCreate runs, so the loader
 * factory can use it. onCreate builds the adapter, restores its saved state, then starts loader 0
 * with a ProfileLoader. Finished results go through onLoadResult, which passes the pharmacy and
 * account to the adapter. onCreateView attaches that same adapter instance to the list, and
 * onSaveInstanceState writes the adapter's state back into the bundle.
 */
package app.landing;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

import app.model.Pharmacy;
import app.model.PharmacyData;
import loaders.ProfileLoader;
import app.transition.BaseFragment;

public class LandingFragment extends BaseFragment {
    /**
     * Application context set in onAttach; used by the loader and the layout manager.
     */
    private Context context;
    private RecyclerView recyclerView;
    private LandingAdapter adapter;

    /**
     * Null data, or data without a pharmacy, leaves the adapter untouched, so whatever it showed
     * before stays on screen.
     */
    private void onLoadResult(PharmacyData info) {
        if (info == null) {
            return;
        }
        Pharmacy pharmacy = info.getPharmacy();
        if (pharmacy == null) {
            return;
        }
        adapter.bindData(pharmacy, info.getAccount());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter lives as long as the fragment, not the view, so each onCreateView reattaches
        // the same instance and its state.
        adapter = new LandingAdapter();
        adapter.restoreState(savedInstanceState);
        final Bundle args = null;
        // Loader id 0 with no arguments; initLoader reuses an existing loader with this id instead
        // of creating a new one.
        getLoaderManager()
                .initLoader(0, args, new LoaderManager.LoaderCallbacks<PharmacyData>() {
                    @Override
                    public Loader<PharmacyData> onCreateLoader(int id, Bundle args) {
                        // Uses the context stored in onAttach, which the fragment lifecycle runs
                        // before onCreate.
                        return new ProfileLoader(context);
                    }

                    @Override
                    public void onLoaderReset(Loader<PharmacyData> loader) {
                    }

                    @Override
                    public void onLoadFinished(Loader<PharmacyData> loader,
                                               PharmacyData data) {
                        onLoadResult(data);
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the application context rather than the activity, so the loader built from it
        // holds no activity reference.
        this.context = context.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_landing, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.promoted_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the adapter's own state is written here; the pharmacy data itself is not put into
        // the bundle.
        adapter.saveState(outState);
    }
}
