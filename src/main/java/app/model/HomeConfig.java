/*
 * Holds the home screen configuration: pharmacy details, a main location, a list of locations, a
 * header text item and a map of named PharmacyLocation2 settings. Every field starts null and is
 * filled only through the setters.
 */
package app.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeConfig {
    private Pharmacy details;
    private PharmacyLocation address;
    private TextItem header;
    private ArrayList<PharmacyLocation> addresses;

    private HashMap<String, PharmacyLocation2> settings;


    public HomeConfig() {
    }

    public Pharmacy getDetails() {
        return details;
    }

    public PharmacyLocation getAddress() {
        return address;
    }


    public TextItem getHeader() {
        return header;
    }

    /**
     * Returns null when no settings map has been set or the key is null or empty. Otherwise it
     * returns what the map holds for the key, which is also null for a missing key.
     */
    public PharmacyLocation2 getSetting(String key) {
        return settings == null || TextUtils.isEmpty( key) ? null : settings.get(key);
    }

    public ArrayList<PharmacyLocation> getAddresses() {
        return addresses;
    }



    public void setDetails(Pharmacy details) {
        this.details = details;
    }

    public void setAddress(PharmacyLocation address) {
        this.address = address;
    }


    public void setHeader(TextItem header) {
        this.header = header;
    }

    public void setSettings(HashMap<String, PharmacyLocation2> settings) {
        this.settings = settings;
    }

    public void setAddresses(ArrayList<PharmacyLocation> addresses) {
        this.addresses = addresses;
    }
}
