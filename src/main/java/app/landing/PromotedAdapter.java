/*
 * Shows a list of SectionResources tiles, binding each one through a PromotedViewHolder with the
 * theme's primary color as the icon tint. Subclasses can supply the tiles by overriding
 * createItems and can remap positions with mapPosition; the base class gives an empty list and an
 * identity mapping. The static sections helper builds a tile list from section type numbers.
 */
package app.landing;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

import java.util.ArrayList;

import app.model.Pharmacy;
import app.model.SectionResources;

public class PromotedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * May be null, in which case getItemCount reports zero rows.
     */
    protected ArrayList<SectionResources> items;
    /**
     * When null, tiles are bound without a tint.
     */
    protected Pharmacy theme;
    private boolean showBadges = false;

    public PromotedAdapter() {
        // createItems runs from this constructor, before any subclass constructor body, so an
        // override must not rely on subclass fields being set.
        items = createItems();
        setItems(items);
    }

    public void setItems(ArrayList<SectionResources> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PromotedViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.promoted_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever creates PromotedViewHolder, so other holder types are
        // ignored.
        if (holder instanceof PromotedViewHolder) {
            bindItem((PromotedViewHolder) holder, position);
        }
    }

    private void bindItem(PromotedViewHolder viewHolder, int position) {
        Integer iconTint = theme != null ? theme.getPrimaryColor() : null;
        // A subclass mapping must return an index from 0 to items.size() - 1 for every position
        // below getItemCount, or items.get throws.
        int index = mapPosition(position);
        SectionResources item = items.get(index);
        viewHolder.bind(item, iconTint, showBadges);
    }

    protected int mapPosition(int position) {
        return position;
    }

    protected ArrayList<SectionResources> createItems() {
        return new ArrayList<>();
    }

    /**
     * One tile for each section type, in the given order.
     */
    protected static ArrayList<SectionResources> sections(int... types) {
        // Example: sections(1, 3) gives two tiles, for types 1 and 3 in that order; calling it
        // with no arguments gives an empty list.
        ArrayList<SectionResources> sections = new ArrayList<>();
        for (int type : types) {
            sections.add(new SectionResources(type));
        }
        return sections;
    }
}
