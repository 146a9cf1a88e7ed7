/*
 * Describes a screen destination identified by a type string, built from JSON or restored from a
 * Parcel, and opens the matching activity. The JSON constructor requires a non-empty "activity"
 * field and hands the "data" object to parseData, which subclasses override. navigate chooses by
 * type between the coupon screen, the inbox, or the class from getTargetClass. fromIntent recovers
 * an instance stored under the bundle keys that NotificationHelper writes. Only type travels
 * through the Parcel, so subclasses append their own fields after it.
 */
package navigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.landing.PromotedViewHolder;
import app.model.NavigationData;
import app.model.PharmacyData;
import app.model.PharmacyRecord;
import app.ui.AppUtils;

import api.JsonUtils;

import com.teltarel.rxpharmacy.faq.FAQActivity;
import com.teltarel.rxpharmacy.inbox.InboxActivity;
import com.teltarel.rxpharmacy.inbox.InboxProfileListActivity;
import com.teltarel.rxpharmacy.medication.MedicationActivity;
import com.teltarel.rxpharmacy.news.NewsActivity;
import com.teltarel.rxpharmacy.orderhistory.OrderHistoryActivity;
import com.teltarel.rxpharmacy.profile.ProfileActivity;
import com.teltarel.rxpharmacy.refill.RefillActivity;
import com.teltarel.rxpharmacy.reminder.ReminderActivity;
import com.teltarel.rxpharmacy.settings.SettingsActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationTarget extends NavigationData {

    /**
     * Lets Android rebuild this object when the bundle extra is unparceled; it creates the base
     * type and reads only type.
     */
    public static final Parcelable.Creator<NavigationTarget> CREATOR = new Parcelable.Creator<NavigationTarget>() {
        @Override
        public NavigationTarget createFromParcel(Parcel in) {
            return new NavigationTarget(in);
        }

        @Override
        public NavigationTarget[] newArray(int size) {
            return new NavigationTarget[size];
        }
    };

    private String type;

    public NavigationTarget() {
    }

    /**
     * Reads fields in the order writeToParcel writes them; subclasses must call this first and
     * then read their own.
     */
    protected NavigationTarget(Parcel in) {
        type = in.readString();
    }

    public NavigationTarget(JSONObject json) throws JSONException {
        // org.json's getString throws JSONException when "activity" is absent, so a missing type
        // is refused along with an empty one.
        type = json.getString("activity");
        if (TextUtils.isEmpty(type)) {
            throw new JSONException("type cannot be empty");
        }

        // parseData runs after type is set and may be handed null here; this class ignores it,
        // while RefillNavigationTarget rejects it.
        JSONObject data = JsonUtils.getJsonObjectOrNull(json, "data");
        parseData(data);
    }

    public static NavigationTarget fromIntent(Intent intent) {
        final Bundle bundle = intent.getBundleExtra("rxpharmacy.model.EXTRA_NAVTO_BUNDLE");
        if (bundle == null) {
            return null;
        }

        final Parcelable parcelable = bundle.getParcelable("rxpharmacy.model.EXTRA_NAVTO_DATA");
        // instanceof also fails for null, so a bundle without the data entry yields null instead
        // of a ClassCastException; subclass instances pass.
        if (!(parcelable instanceof NavigationTarget)) {
            return null;
        }

        return (NavigationTarget) parcelable;
    }

    @Override
    protected void parseData(JSONObject json) throws JSONException {
    }

    @Override
    public void navigate(Activity activity, PharmacyData pharmacyData) {
        if (activity == null) {
            return;
        }

        if (TextUtils.isEmpty(type)) {
            return;
        }

        // With no pharmacy data, record is null and pharmacyHasMessages is false, so both inbox
        // types open nothing.
        PharmacyRecord record = pharmacyData == null ? null : pharmacyData.getDrugSummary();

        boolean pharmacyHasMessages = record != null && record.isShowInbox();

        boolean startActivity = false;
        switch (type) {
            case "coupons": {
                // Coupons bypass getTargetClass and return before the shared start step below.
                PromotedViewHolder.openCoupon(AppUtils.getNonEmpty(record), activity, null);
                return;
            }
            case "inbox_message": {
                if (pharmacyHasMessages) {
                    startActivity = true;
                }
                break;
            }

            case "inbox": {
                if (!pharmacyHasMessages) {
                    return;
                }

                // When a non-empty member id comes back, the inbox opens directly for it;
                // otherwise control falls through to the profile list that getTargetClass maps
                // inbox to.
                final String memberId = AppUtils.getOnlyMemberId(pharmacyData);
                if (!TextUtils.isEmpty(memberId)) {
                    final Intent intent = InboxActivity.createIntent(activity, memberId);
                    startWithBundle(activity, intent);
                    return;
                }

                startActivity = true;
                break;
            }

            default:
                // Every other type goes through createIntent; getTargetClass returns null for any
                // type it does not list.
                startActivity = true;
                break;
        }

        if (startActivity) {
            final Intent intent = createIntent(activity);
            startWithBundle(activity, intent);
        }
    }

    @Override
    protected Class<?> getTargetClass() {
        if (TextUtils.isEmpty(type)) {
            return null;
        }

        switch (type) {
            case "medications": {
                return MedicationActivity.class;
            }
            case "faq": {
                return FAQActivity.class;
            }
            // Both inbox types map to the profile list; navigate only reaches this when the
            // pharmacy record shows its inbox.
            case "inbox_message":
            case "inbox": {
                return InboxProfileListActivity.class;
            }
            case "news": {
                return NewsActivity.class;
            }
            case "order_history": {
                return OrderHistoryActivity.class;
            }
            case "profiles": {
                return ProfileActivity.class;
            }
            case "reminder": {
                return ReminderActivity.class;
            }
            case "refill": {
                return RefillActivity.class;
            }
            case "settings": {
                return SettingsActivity.class;
            }
        }

        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only type is written; this order must match the Parcel constructor.
        dest.writeString(type);
    }

}
