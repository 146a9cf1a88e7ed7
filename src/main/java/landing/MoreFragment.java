/*
 * Builds the More screen's view. It inflates fragment_more and gives its recycler view a vertical
 * list layout. The adapter is an anonymous PromotedAdapter whose createItems override supplies the
 * rows.
 */
package landing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

import java.util.ArrayList;

import app.landing.PromotedAdapter;
import app.model.SectionResources;
import app.transition.BaseFragment;

/**
 * The More tab: rows that open the app's other screens.
 */
public class MoreFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        RecyclerView list = view.findViewById(R.id.recycler_view);
        // The layout manager takes the inflater's context; a RecyclerView with no layout manager
        // lays out no rows.
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(new PromotedAdapter() {
            @Override
            protected ArrayList<SectionResources> createItems() {
                // The screen's items are fixed here as these seven arguments, passed in this
                // order.
                return sections(6, 7, 10, 3, 4, 12, 9);
            }
        });
        return view;
    }
}
