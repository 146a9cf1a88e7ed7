package i2;

import android.app.Activity;
import android.content.Context;

import com.teltarel.rxpharmacy.profile.UpdateProfileActivity;

import java.util.ArrayList;

import app.model.Profile;
import app.ui.AppUtils;
import ui.TwoLineListAdapter;

/**
 * The profiles screen's list: the profiles shown and the adapter showing them.
 */
public class ProfileListState {
    public ArrayList<Profile> profiles;
    public final ProfileListAdapter adapter = new ProfileListAdapter();

    /**
     * One row per person: name and birth date. Tapping a row opens the person for editing.
     */
    public static class ProfileListAdapter extends TwoLineListAdapter<Profile> {

        public void setProfiles(ArrayList<Profile> profiles) {
            setItems(profiles);
        }

        @Override
        protected String getKey(Profile profile) {
            return profile.getProfileId();
        }

        @Override
        protected CharSequence getTitle(Profile profile) {
            return profile.getFullName();
        }

        @Override
        protected CharSequence getSubtitle(Context context, Profile profile) {
            return AppUtils.formatBornOn(context, profile);
        }

        @Override
        protected void open(Activity activity, Profile profile) {
            UpdateProfileActivity.launch(activity, profile);
        }
    }
}
