/*
 * Binds one section tile (title, icon and unread badge) and opens the matching screen when the
 * tile is tapped. bind stores the item, and the click listener set in the constructor reads that
 * item later. A click acts only when the view's context is a MainActivity that is not finishing.
 * Type 5 opens the activity's coupon URL, 11 opens the message inbox, and 0 calls
 * clearPendingState; every other type is mapped to an activity class by getActivityClass.
 * openCoupon is public and static and takes any Activity.
 */
package app.landing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.coupon.CouponActivity;
import com.teltarel.rxpharmacy.faq.FAQActivity;
import com.teltarel.rxpharmacy.inbox.InboxActivity;
import com.teltarel.rxpharmacy.inbox.InboxProfileListActivity;
import com.teltarel.rxpharmacy.location.LocationActivity;
import com.teltarel.rxpharmacy.medication.MedicationActivity;
import com.teltarel.rxpharmacy.news.NewsActivity;
import com.teltarel.rxpharmacy.orderhistory.OrderHistoryActivity;
import com.teltarel.rxpharmacy.profile.ProfileActivity;
import com.teltarel.rxpharmacy.refill.RefillActivity;
import com.teltarel.rxpharmacy.reminder.ReminderActivity;
import com.teltarel.rxpharmacy.settings.SettingsActivity;
import com.pocketrx.family_drug20160922095111.R;

import app.analytics.events.UserEvent;
import app.model.SectionResources;
import app.telemetry.AnalyticsTracker;
import app.telemetry.AppLogger;
import app.ui.DialogUtils;

public class PromotedViewHolder extends RecyclerView.ViewHolder {
    private Context appContext;
    private ImageView icon;
    private TextView title;
    private View badge;
    /**
     * Null until the first bind with a non-null item; clicks before then do nothing.
     */
    private SectionResources item;

    public PromotedViewHolder(View view) {
        super(view);
        appContext = view.getContext().getApplicationContext();
        icon = (ImageView) view.findViewById(R.id.vector_icon);
        title = (TextView) view.findViewById(R.id.title);
        badge = view.findViewById(R.id.unreadBadge);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (item == null) {
                    return;
                }
                Context context = view.getContext();
                // The view's context must be the MainActivity itself; a wrapped context fails this
                // check and the click is ignored.
                if (!(context instanceof MainActivity)) {
                    return;
                }
                MainActivity activity = (MainActivity) context;
                if (activity.isFinishing()) {
                    return;
                }
                Class<?> cls;
                switch (item.getType()) {
                    case 5:
                        // The click is tracked before the URL is opened, so it is counted even
                        // when no coupon URL exists.
                        AnalyticsTracker.getInstance()
                                .trackUnstructuredEvent(UserEvent.userCouponsClick);
                        // The title view is the anchor for the message shown when there is no
                        // coupon URL.
                        openCoupon(activity.getCouponUrl(), activity, title);
                        return;
                    case 11:
                        String profileId = activity.getOnlyMemberId();
                        // A non-empty id from getOnlyMemberId goes straight to that inbox;
                        // otherwise the profile list opens.
                        if (TextUtils.isEmpty(profileId)) {
                            activity.startActivity(new Intent(activity, InboxProfileListActivity.class));
                        } else {
                            InboxActivity.start(activity, profileId);
                        }
                        return;
                    case 0:
                        // Type 0 starts no activity; it only calls clearPendingState on the host.
                        activity.clearPendingState();
                        return;
                    default:
                        cls = getActivityClass();
                        // Types without a mapped class return null, and the click does nothing.
                        if (cls == null) {
                            return;
                        }
                        break;
                }
                Intent optionIntent = new Intent(activity, cls);
                activity.startActivity(optionIntent);
            }
        });
    }

    /**
     * A null or empty URL shows the coupons_empty message, anchored at the view when one is given,
     * and logs a warning; otherwise the URL is opened with ACTION_VIEW.
     */
    public static void openCoupon(String url, Activity activity, View anchor) {
        if (TextUtils.isEmpty(url)) {
            if (anchor == null) {
                DialogUtils.showMessage(activity, R.string.coupons_empty);
            } else {
                DialogUtils.showMessageAt(activity, anchor,
                        R.string.coupons_empty);
            }
            AppLogger.getInstance().warn("FeatureHolder", "No coupon found");
        } else {
            Intent couponIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(couponIntent);
        }
    }

    /**
     * Example: type 9 returns SettingsActivity; type 8, and any type not listed below, returns
     * null.
     */
    private Class<?> getActivityClass() {
        Class<?> cls;
        switch (item.getType()) {
            case 1:
                cls = RefillActivity.class;
                break;
            case 2:
                cls = ReminderActivity.class;
                break;
            case 3:
                cls = NewsActivity.class;
                break;
            case 4:
                cls = LocationActivity.class;
                break;
            case 5:
                cls = CouponActivity.class;
                break;
            case 6:
                cls = ProfileActivity.class;
                break;
            case 9:
                cls = SettingsActivity.class;
                break;
            case 7:
                cls = MedicationActivity.class;
                break;
            case 10:
                cls = OrderHistoryActivity.class;
                break;
            case 12:
                cls = FAQActivity.class;
                break;
            default:
                cls = null;
        }
        return cls;
    }

    public void bind(SectionResources item, Integer iconTint, boolean showBadges) {
        // A null item leaves the holder as it was, including its previous item, so clicks still
        // act on the earlier tile.
        if (item == null) {
            return;
        }
        this.item = item;
        // Holders are recycled, so the background is cleared on every bind.
        icon.setBackground(null);
        title.setText(item.getTitleRes());
        // The badge starts as GONE, so a recycled holder never keeps a visible badge on a tile of
        // another type.
        int badgeVisibility = View.GONE;
        // The unread badge is only shown for the messages section
        if (11 == this.item.getType()) {
            badgeVisibility = showBadges ? View.VISIBLE : View.GONE;
        }
        if (iconTint != null) {
            // A null tint leaves any color filter from an earlier bind in place.
            icon.setColorFilter(iconTint);
        }
        int iconRes = resolveIconRes(item);
        // Example: an icon resource of 0 makes the icon INVISIBLE, keeping its layout space, and
        // skips setImageResource.
        boolean loadIcon = (iconRes > 0);
        int iconVisibility = loadIcon ? View.VISIBLE : View.INVISIBLE;
        if (loadIcon) {
            icon.setImageResource(iconRes);
        }
        icon.setVisibility(iconVisibility);
        // The layout may lack an unreadBadge view, in which case this is null.
        if (badge != null) {
            badge.setVisibility(badgeVisibility);
        }
    }

    /**
     * Subclasses can override this to pick another icon; a result of zero or less hides the icon.
     */
    protected int resolveIconRes(SectionResources item) {
        return item.getAltIconRes();
    }
}
