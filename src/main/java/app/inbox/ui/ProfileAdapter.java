/*
 * Shows a list of profiles, each with an unread marker taken from a per-profile count map.
 * setItems replaces both the profile list and the counts keyed by profile id, then redraws every
 * row; each row's count is looked up by its profile id when it is bound.
 */
package app.inbox.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.model.Profile;

public class ProfileAdapter extends RecyclerView.Adapter<ProfileViewHolder> {

    private HashMap<String, Integer> unreadCounts;
    private ArrayList<Profile> items;

    public ProfileAdapter() {
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return (items == null ? 0 : items.size());
    }

    /**
     * Stable ids are the hash code of the profile id; an empty or null id gives NO_ID.
     */
    @Override
    public long getItemId(int position) {
        if (items == null) {
            return RecyclerView.NO_ID;
        }

        CharSequence id = items.get(position).getProfileId();
        return TextUtils.isEmpty(id) ? RecyclerView.NO_ID : id.hashCode();
    }

    @Override
    public void onBindViewHolder(ProfileViewHolder holder, int position) {
        Profile profile = items.get(position);
        // No count map, no profile, or no entry for the id all pass null, which the holder treats
        // the same as zero unread.
        Integer unreadCount = (profile == null || unreadCounts == null
                ? null
                : unreadCounts.get(profile.getProfileId()));

        holder.bind(profile, unreadCount);
    }

    @Override
    public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.inbox_profile_item, parent, false);
        return new ProfileViewHolder(view);
    }

    public void setItems(ArrayList<Profile> profiles
            , HashMap<String, Integer> unreadCounts) {
        this.items = profiles;
        this.unreadCounts = unreadCounts;
        notifyDataSetChanged();
    }
}
