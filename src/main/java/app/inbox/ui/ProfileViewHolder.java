/*
 * Shows one profile in the inbox profile list and opens that profile's inbox when tapped. bind
 * fills the initials, full name, an optional pharmacy-location subtitle and the unread badge, and
 * stores the profile that the click listener later reads. A positive unread count gives the name a
 * medium-weight face, darkens the subtitle text and shows the badge.
 */
package app.inbox.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.rxpharmacy.inbox.InboxActivity;
import com.pocketrx.family_drug20160922095111.R;

import app.model.PharmacyLocation;
import app.model.Profile;
import app.ui.AppUtils;

public class ProfileViewHolder extends RecyclerView.ViewHolder {

    private Context context;
    private Profile profile;

    private TextView avatarView;
    private TextView nameView;
    private TextView subtitleView;
    private View unreadBadge;

    public ProfileViewHolder(View itemView) {
        super(itemView);

        // Application context for strings and colours; the click handler gets its Activity from
        // the clicked view instead.
        this.context = itemView.getContext().getApplicationContext();
        this.avatarView = itemView.findViewById(R.id.profileOrb);
        this.nameView = itemView.findViewById(R.id.name);
        this.subtitleView = itemView.findViewById(R.id.subtitle);
        this.unreadBadge = itemView.findViewById(R.id.unreadBadge);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context c = view.getContext();
                if (!(c instanceof Activity)) {
                    return;
                }

                Activity activity = (Activity) c;
                if (activity.isFinishing()) {
                    return;
                }

                // Taps before the first bind are ignored.
                if (profile == null) {
                    return;
                }

                InboxActivity.start(activity, profile.getProfileId());
            }
        });
    }

    /**
     * profile must not be null, because its address is read directly; only the click handler
     * tolerates a null profile.
     */
    public void bind(Profile profile, Integer unreadCount) {
        this.profile = profile;

        String avatar = AppUtils.getInitials(profile);
        String name = AppUtils.getFullName(profile);
        String subtitle = null;
        int subtitleVisibility = View.GONE;
        PharmacyLocation location = profile.getAddress();
        String locationName;
        // The subtitle is shown only when the address has a non-empty location name, formatted
        // into the inbox_profile_list_location string; otherwise it is cleared and hidden, so a
        // recycled row drops an old location.
        if (location != null && !TextUtils.isEmpty(locationName = location.getLocationName())) {
            subtitle = context.getString(R.string.inbox_profile_list_location
                    , locationName);
            subtitleVisibility = View.VISIBLE;
        }

        // A null or zero count reads as no unread messages; for example, a count of 3 gives the
        // medium face, the form_text colour and a visible badge.
        boolean hasBold = (unreadCount != null && unreadCount > 0);
        int primaryColor = hasBold ? R.color.form_text : R.color.text_gray;
        int textColor = context.getResources().getColor(primaryColor);
        String face = hasBold ? "sans-serif-medium" : "sans-serif";
        Typeface typeface = Typeface.create(face, Typeface.NORMAL);

        nameView.setTypeface(typeface);
        nameView.setText(name);
        avatarView.setText(avatar);
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(subtitleVisibility);
        subtitleView.setTextColor(textColor);
        unreadBadge.setVisibility(hasBold ? View.VISIBLE : View.GONE);
    }
}
