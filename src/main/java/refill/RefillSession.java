/*
 * Holds one process-wide refill session, where init stores the config, alert items and selection
 * limit and then calls RefillLoader.sync, while callers set and read the profile id and changed
 * flag separately.
 */
package refill;

import android.content.Context;

import loader.RefillLoader;

import java.util.ArrayList;

import app.model.Alert;
import app.model.ObjectItem;

/**
 * Stores information about the medications available in the current refill session.
 */
public class RefillSession {
    /**
     * Created lazily on the first getInstance call.
     */
    private static RefillSession instance;
    private ObjectItem config;
    private ArrayList<Alert> items;
    private boolean changed;
    /**
     * Zero until init runs.
     */
    private int selectionLimit;
    private String profileId;

    /**
     * Use {@link #getInstance()}.
     */
    private RefillSession() {
    }

    /**
     * Returns the instance of this singleton class.
     */
    public static synchronized RefillSession getInstance() {
        // Synchronized so concurrent first calls still create only one instance.
        if (instance == null) {
            instance = new RefillSession();
        }
        return instance;
    }

    public int getSelectionLimit() {
        return selectionLimit;
    }

    public ArrayList<Alert> getItems() {
        // Returns the stored list itself rather than a copy, and null before init.
        return items;
    }

    public String getProfileId() {
        return profileId;
    }

    public ObjectItem getConfig() {
        return config;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isChanged() {
        return changed;
    }

    public void init(Context context, ObjectItem config, ArrayList<Alert> items, int selectionLimit) {
        this.config = config;
        this.items = items;
        this.selectionLimit = selectionLimit;
        // Called after the fields are assigned, so the session already holds the new values when
        // sync starts.
        RefillLoader.sync(context);
    }
}
