/*
 * Shows a read-only review of the refill order. onCreateView inflates the review layout, binds its
 * views and sets up a medication list. BaseRefillFragment then delivers loaded HomeConfig data to
 * onRefillDataLoaded, which fills those views. The order comes from the config's header, and
 * patient name, birth date and delivery method come from its payment profile. The comments, email
 * and address sections are hidden when they have nothing to show. onRefillDataLoaded relies on
 * onCreateView having run, since it writes to the views stored there without null checks.
 */
package app.guest.form;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.model.Address;
import app.model.DeliveryTypes;
import app.model.HomeConfig;
import app.model.Prescription;
import app.model.Profile;
import app.model.TextItem;
import refill.MedicationAdapter;

import com.teltarel.rxpharmacy.refill.guest.BaseRefillFragment;
import com.pocketrx.family_drug20160922095111.R;

/**
 * A simple {@link androidx.fragment.app.Fragment} subclass.
 */
public class GuestReviewFragment extends BaseRefillFragment {

    private TextView nameView;
    private TextView dateOfBirthView;
    private RecyclerView medicationList;
    private TextView deliveryMethodView;
    private TextView addressView;
    private TextView commentsView;
    private TextView emailView;
    private MedicationAdapter adapter;

    private View addressContainer;
    private View commentContainer;
    private View emailContainer;


    public GuestReviewFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_guest_review, container, false);

        this.nameView = (TextView)view.findViewById(R.id.name);
        this.dateOfBirthView = (TextView)view.findViewById(R.id.date_of_birth);
        this.medicationList = (RecyclerView)view.findViewById(R.id.selected_medication_list);
        this.deliveryMethodView = (TextView)view.findViewById(R.id.delivery_method);

        this.addressContainer = view.findViewById(R.id.address_container);
        this.commentContainer = view.findViewById(R.id.comment_container);
        this.emailContainer = view.findViewById(R.id.email_container);

        this.addressView = (TextView)view.findViewById(R.id.address);
        this.commentsView = (TextView)view.findViewById(R.id.comments);
        this.emailView = (TextView)view.findViewById(R.id.email);

        // The base adapter supplies its own row layout and view holder; setMedications in
        // onRefillDataLoaded fills it.
        this.adapter = new MedicationAdapter();
        this.medicationList.setLayoutManager(new LinearLayoutManager(this.context,LinearLayoutManager.VERTICAL, false));
        this.medicationList.setAdapter(this.adapter);
        // Disabling nested scrolling lets the list move with the enclosing scrolling layout
        // instead of scrolling on its own.
        this.medicationList.setNestedScrollingEnabled(false);

        return view;
    }

    @Override
    public boolean isPageComplete() {
        // The review step always reports itself incomplete.
        return false;
    }

    @Override
    protected void onRefillDataLoaded(HomeConfig data) {
        TextItem order = data.getHeader();

        // Without a header, every view keeps whatever it showed before.
        if (order == null) {
            return;
        }

        // Stays false when there is no payment profile, which hides the address section at the
        // end.
        boolean isShipping = false;
        final Profile profile = order.getPayment();
        if (profile != null) {
            Integer deliveryType = order.getDeliveryMethodId();

            String deliveryMethod = DeliveryTypes.toDeliveryTypeName(deliveryType);
            isShipping = DeliveryTypes.isShippingType(deliveryType);

            this.nameView.setText(profile.getFullName());
            this.dateOfBirthView.setText(profile.getDateOfBirth());
            this.deliveryMethodView.setText(deliveryMethod);
        }

        ArrayList<Prescription> medications = order.getSelections();

        this.adapter.setMedications(medications);

        String comments = order.getComment();
        this.commentsView.setText(comments);
        this.commentContainer.setVisibility(TextUtils.isEmpty(comments) ? View.GONE : View.VISIBLE);

        String email = order.getSubtitle();
        this.emailView.setText(email);
        this.emailContainer.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);

        Address address = order.getShippingAddress();
        // A null address leaves the previous address text in place, while the container's
        // visibility is still decided by the delivery type.
        if (address != null) {
            this.addressView.setText(address.getFormattedAddress());
        }

        // Visibility depends only on the delivery type, not on whether an address was present.
        this.addressContainer.setVisibility(isShipping ? View.VISIBLE : View.GONE);
    }
}
