/*
 * Base adapter for lists of any item type T that show a title, an optional subtitle and open the
 * item on tap. Subclasses supply the key, title, subtitle and open action, and call setItems to
 * replace the list. Rows inflate one shared two-line layout, and each bind refreshes both texts
 * and sets the click handler for the bound item.
 */
package ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

import java.util.ArrayList;

/**
 * A list whose rows show a title and a subtitle and open the item when tapped.
 */
public abstract class TwoLineListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<T> items;

    /**
     * The key only feeds getItemId, where a null key is turned into the string "null" before
     * hashing.
     */
    protected abstract String getKey(T item);

    protected abstract CharSequence getTitle(T item);

    /**
     * Null or empty hides the second line.
     */
    protected abstract CharSequence getSubtitle(Context context, T item);

    protected abstract void open(Activity activity, T item);

    protected void setItems(ArrayList<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before setItems is called.
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // RecyclerView uses this id only when stable ids are turned on, and two keys with the same
        // string hash get the same id.
        return String.valueOf(getKey(items.get(position))).hashCode();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_two_line, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final T item = items.get(position);
        ((TextView) holder.itemView.findViewById(R.id.title)).setText(getTitle(item));
        CharSequence subtitle = getSubtitle(holder.itemView.getContext(), item);
        TextView subtitleView = (TextView) holder.itemView.findViewById(R.id.subtitle);
        subtitleView.setText(subtitle);
        // Hiding with GONE lets a single-line row shrink instead of leaving an empty second line.
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // open is called only when the row's context is itself an Activity; any other
                // context makes the tap do nothing.
                if (view.getContext() instanceof Activity) {
                    open((Activity) view.getContext(), item);
                }
            }
        });
    }
}
