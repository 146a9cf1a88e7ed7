package loaders;

import android.content.Context;

import app.model.PharmacyData;

/**
 * Loads the saved pharmacy and account data that most screens show, and loads it again whenever
 * the data layer reports a change.
 */
public class ProfileLoader extends DataLoader<PharmacyData> {

    public ProfileLoader(Context context) {
        super(context);
    }

    public static void notifyChanged(Context context) {
        DataLoader.notifyChanged(context, ProfileLoader.class);
    }

    public static void reload(Context context) {
        notifyChanged(context);
    }

    public static void refresh(Context context) {
        notifyChanged(context);
    }

    public static void load(Context context) {
        notifyChanged(context);
    }

    @Override
    public PharmacyData loadInBackground() {
        // filled in with the data layer (issue 2)
        return new PharmacyData();
    }
}
