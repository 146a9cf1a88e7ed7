/*
 * Renders the home tab as a list with one header row at position 0 above the section tiles that
 * the parent adapter supplies. getItemCount adds one row for the header, getItemViewType marks
 * position 0, and mapPosition shifts every other position down by one so the parent sees its own
 * indices. The header holder is kept so that its state can be saved. restoreState must run before
 * the header is inflated for the saved bundle to reach it. bindData stores the pharmacy and
 * promotion, then rebinds every row.
 */
package app.landing;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;
import com.teltarel.rxpharmacy.landing.PromotionsActivity;

import java.util.ArrayList;

import app.model.Announcement;
import app.model.Pharmacy;
import app.model.SectionResources;

/**
 * The home tab: the pharmacy's logo, name and current promotion on top, then the section tiles.
 */
public class LandingAdapter extends PromotedAdapter {
    private static final int TYPE_HEADER = 1;

    /**
     * Bundle passed to restoreState and handed to the header when it is inflated. It is null if
     * restoreState was never called.
     */
    private Bundle savedState;
    /**
     * Only the most recently created header holder is kept, and saveState writes through it.
     */
    private LogoViewHolder header;
    private Announcement announcement;

    @Override
    protected ArrayList<SectionResources> createItems() {
        return sections(1, 2, 10, 5, 3, 4);
    }

    @Override
    public int getItemCount() {
        // The extra row is the header, so an empty parent still yields a count of 1.
        return super.getItemCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : 0;
    }

    @Override
    protected int mapPosition(int position) {
        // Turns a list position into an index of the parent's items. For example, position 3
        // becomes item 2. The header never reaches the parent because the bind and create methods
        // handle it first.
        return position - 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != TYPE_HEADER) {
            return super.onCreateViewHolder(parent, viewType);
        }
        header = new LogoViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.landing_header_item, parent, false));
        // Restored at creation rather than at bind, so the saved state is applied once per
        // inflated header.
        header.restoreState(savedState);
        header.itemView.findViewById(R.id.message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current promotion opens the list of all current promotions.
                view.getContext().startActivity(new Intent(view.getContext(), PromotionsActivity.class));
            }
        });
        return header;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header is recognised by its holder type, so tiles and header never share a holder.
        if (!(holder instanceof LogoViewHolder)) {
            super.onBindViewHolder(holder, position);
            return;
        }
        ((LogoViewHolder) holder).bindLogo(theme);
        TextView name = holder.itemView.findViewById(R.id.title);
        // Before bindData supplies a pharmacy, the name is blank.
        name.setText(theme == null ? null : theme.getPharmacyName());
        TextView promotion = holder.itemView.findViewById(R.id.message);
        String html = announcement == null ? null : announcement.getDisplayHtml();
        // An empty promotion hides the message view, which also removes its tap target into the
        // promotions list.
        promotion.setVisibility(TextUtils.isEmpty(html) ? View.GONE : View.VISIBLE);
        promotion.setText(TextUtils.isEmpty(html) ? null : Html.fromHtml(html));
    }

    public void bindData(Pharmacy pharmacy, Announcement announcement) {
        theme = pharmacy;
        this.announcement = announcement;
        // Rebinds the header and every tile, since either the pharmacy or the promotion may have
        // changed.
        notifyDataSetChanged();
    }

    public void restoreState(Bundle savedInstanceState) {
        savedState = savedInstanceState;
    }

    public void saveState(Bundle outState) {
        // Nothing is saved if the list never created its header.
        if (header != null) {
            header.saveState(outState);
        }
    }
}
