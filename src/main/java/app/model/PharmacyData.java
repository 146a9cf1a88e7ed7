/*
 * Gathers one load of pharmacy data: configuration, the chosen pharmacy and location, lists of
 * locations, appointments, refills and reminders, and keyed maps of prescriptions, doses and
 * pending counts. Most members are plain accessors. The keyed getters return null for an empty key
 * or an unset map. setDosesByKey also rebuilds a flattened allDoses list, and hasPendingCounts
 * scans the counts map for any positive value.
 */
package app.model;

import android.text.TextUtils;

import app.ui.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class PharmacyData {
    private Account2 config;
    private ArrayList<Address> appointments;
    /**
     * Has no setter of its own; setDosesByKey fills it by merging every per-key list.
     */
    private ArrayList<Prescription> allDoses;
    private PharmacyLocation pharmacyLocation;
    private HashMap<String, PharmacyLocation2> prescriptions;
    private ArrayList<PharmacyLocation> pharmacyLocations;
    private PharmacyRecord drugSummary;
    private HashMap<String, ArrayList<Prescription>> dosesByKey;
    private ArrayList<Profile> refills;
    private Announcement account;
    private ArrayList<Reminder2> reminders;
    private HashMap<String, Integer> pendingCounts;
    private Pharmacy pharmacy;

    public Account2 getConfig() {
        return config;
    }

    public Pharmacy getPharmacy() {
        return pharmacy;
    }

    public ArrayList<Address> getAppointments() {
        return appointments;
    }

    public ArrayList<Prescription> getAllDoses() {
        return allDoses;
    }

    public PharmacyLocation getPharmacyLocation() {
        return pharmacyLocation;
    }

    public PharmacyLocation2 getPrescription(String prescrKey) {
        // A null map and a null or empty key both give null, the same result as a key that is
        // absent.
        return (prescriptions == null || TextUtils.isEmpty(prescrKey)) ? null : prescriptions.get(prescrKey);
    }

    public ArrayList<PharmacyLocation> getPharmacyLocations() {
        return pharmacyLocations;
    }

    public PharmacyRecord getDrugSummary() {
        return drugSummary;
    }

    public ArrayList<Prescription> getDosesByKey(String prescrKey) {
        // Follows the same rules as getPrescription: an unset map, an empty key or an unknown key
        // all yield null.
        return (TextUtils.isEmpty(prescrKey) || dosesByKey == null) ? null : dosesByKey.get(prescrKey);
    }

    public ArrayList<Profile> getRefills() {
        return refills;
    }

    public Announcement getAccount() {
        return account;
    }

    public ArrayList<Reminder2> getReminders() {
        return reminders;
    }

    public HashMap<String, Integer> getPendingCounts() {
        return pendingCounts;
    }

    public boolean hasPendingCounts() {
        if(pendingCounts == null) {
            return false;
        }
        // Null entries are skipped. For example, {a:0, b:null, c:2} returns true on c, while {a:0}
        // returns false, as do an empty or unset map.
        for(Integer pending: pendingCounts.values()) {
            if(pending != null && pending > 0) {
                return true;
            }
        }
        return false;
    }

    public void setConfig(Account2 config) {
        this.config = config;
    }

    public void setPharmacy(Pharmacy pharmacy) {
        this.pharmacy = pharmacy;
    }

    public void setAppointments(ArrayList<Address> appointments) {
        this.appointments = appointments;
    }

    public void setPharmacyLocation(PharmacyLocation pharmacyLocation) {
        this.pharmacyLocation = pharmacyLocation;
    }

    public void setPrescriptions(HashMap<String, PharmacyLocation2> prescriptions) {
        this.prescriptions = prescriptions;
    }

    public void setPharmacyLocations(ArrayList<PharmacyLocation> pharmacyLocations) {
        this.pharmacyLocations = pharmacyLocations;
    }

    public void setDosesByKey(HashMap<String, ArrayList<Prescription>> doses) {
        this.dosesByKey = doses;
        // allDoses is rebuilt only for a non-empty map; passing null or an empty map leaves
        // whatever allDoses held before.
        if(dosesByKey != null && dosesByKey.size() > 0) {
            allDoses = new ArrayList<>();
            for(ArrayList<Prescription> doseList: dosesByKey.values()) {
                // Null or empty lists are skipped. The merged list follows HashMap iteration
                // order, so doses from different keys come in no set order.
                if(!AppUtils.isEmptyCollection(doseList)) {
                    allDoses.addAll(doseList);
                }
            }
        }
    }

    public void setDrugSummary(PharmacyRecord drugSummary) {
        this.drugSummary = drugSummary;
    }

    public void setRefills(ArrayList<Profile> refills) {
        this.refills = refills;
    }

    public void setAccount(Announcement account) {
        this.account = account;
    }

    public void setReminders(ArrayList<Reminder2> reminders) {
        this.reminders = reminders;
    }

    public void setPendingCounts(HashMap<String, Integer> pendingCounts) {
        this.pendingCounts = pendingCounts;
    }
}
