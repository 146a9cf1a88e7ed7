/*
 * Navigation target for the refill screen that also carries a required patient profile id. It
 * reuses NavigationTarget's JSON and Parcel handling and adds the id after the type in both
 * directions. Its target class is RefillActivity for every type.
 */
package navigation;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltarel.rxpharmacy.refill.RefillActivity;

import api.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RefillNavigationTarget extends NavigationTarget {

    /**
     * Declared here so unparceling rebuilds this subclass and reads patientProfileId instead of
     * falling back to the base CREATOR.
     */
    public static final Parcelable.Creator<RefillNavigationTarget> CREATOR = new Parcelable.Creator<RefillNavigationTarget>() {
        @Override
        public RefillNavigationTarget createFromParcel(Parcel in) {
            return new RefillNavigationTarget(in);
        }

        @Override
        public RefillNavigationTarget[] newArray(int size) {
            return new RefillNavigationTarget[size];
        }
    };

    private String patientProfileId;

    public RefillNavigationTarget() {
    }

    private RefillNavigationTarget(Parcel in) {
        super(in);
        // Read after super, so the order matches writeToParcel.
        patientProfileId = in.readString();
    }

    public RefillNavigationTarget(JSONObject json) throws JSONException {
        // The base constructor calls the overridden parseData, so patientProfileId is set during
        // super. The field has no initializer, so that value is not reset afterwards.
        super(json);
    }

    public static RefillNavigationTarget fromIntent2(Intent intent) {
        final Bundle bundle = intent.getBundleExtra("rxpharmacy.model.EXTRA_NAVTO_BUNDLE");
        if (bundle == null) {
            return null;
        }

        final Parcelable parcelable = bundle.getParcelable("rxpharmacy.model.EXTRA_NAVTO_DATA");
        // Unlike fromIntent, this returns null for a plain NavigationTarget.
        if (!(parcelable instanceof RefillNavigationTarget)) {
            return null;
        }

        return (RefillNavigationTarget) parcelable;
    }

    @Override
    protected void parseData(JSONObject json) throws JSONException {
        super.parseData(json);
        // A push without "data" comes here as null; it is refused like one without the id.
        if (json == null) {
            throw new JSONException("data cannot be null");
        }

        patientProfileId = JsonUtils.getRequiredString(json, "patient_profile_id");
    }

    @Override
    protected Class<?> getTargetClass() {
        // Overrides the type-based lookup, so every type maps to RefillActivity.
        return RefillActivity.class;
    }

    public String getPatientProfileId() {
        return patientProfileId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(patientProfileId);
    }

}
