/*
 * Static UI helpers with no shared state: they launch dial, browser and map intents, parse and
 * format dates against the device clock, time zone and 12/24-hour setting, compare phone numbers,
 * and pick names, initials and members out of profile data. The date helpers build on each other.
 * parseDate and formatBirthDate go through parseCalendar. formatRelativeTime chooses among the
 * pattern builders, and each builder appends getTimePattern when its newLine flag is set. Day
 * checks compare only the day-of-year and year fields. Many methods return an empty string, null
 * or false instead of throwing when given null input.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.pocketrx.family_drug20160922095111.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import api.RequestUtils;
import app.model.Account2;
import app.model.PharmacyData;
import app.model.PharmacyHours;
import app.model.PharmacyRecord;
import app.model.Prescription;
import app.model.Profile;

public class AppUtils {

    /**
     * Returns true only when an activity resolves for ACTION_DIAL and has been started. The
     * resolveActivity check avoids ActivityNotFoundException on devices with no dialer.
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call.
     */
    public static boolean dialNumber(Activity activity, Uri uri) {
        boolean result = false;
        if (activity != null && uri != null) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(uri);
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
                result = true;
            }
        }
        return result;
    }

    /**
     * A null array and a zero-length array both count as empty, so callers can skip a separate
     * null check.
     */
    public static boolean isEmptyArray(Object[] items) {
        return items == null || items.length <= 0;
    }

    public static boolean isEmptyCollection(Collection items) {
        return items == null || items.size() <= 0;
    }

    /**
     * Gives seconds since midnight and is the inverse of formatTimeOfDay. For example, 9 h and 30
     * min give 9*3600 + 30*60 = 34200. There is no range check, so hours past 23 pass straight
     * through.
     */
    public static int toSeconds(int hours, int minutes) {
        return hours * 3600 + minutes * 60;
    }

    /**
     * Buckets entries by getDayOfWeek and keeps list order within each day. A key exists only for
     * days that appear in the list, and a null list throws NullPointerException in the loop.
     */
    public static HashMap<Integer, ArrayList<PharmacyHours>> groupByWeekday(ArrayList<PharmacyHours> list) {
        HashMap<Integer, ArrayList<PharmacyHours>> map = new HashMap<>();
        for (PharmacyHours hours : list) {
            int day = hours.getDayOfWeek();
            ArrayList<PharmacyHours> pharmacyHours = map.get(day);
            if (pharmacyHours == null) {
                pharmacyHours = new ArrayList<>();
            }
            pharmacyHours.add(hours);
            // The put stores a newly created list. For an existing bucket it re-stores the same
            // reference.
            map.put(day, pharmacyHours);
        }
        return map;
    }

    /**
     * Returns null for a null format, an empty string or a ParseException. The calendar is built
     * in the format's own time zone, so its fields read back the same wall-clock values that were
     * parsed.
     */
    public static Calendar parseCalendar(SimpleDateFormat format, Locale locale, String date) {
        Calendar result = null;
        if (format == null || TextUtils.isEmpty(date)) {
            return null;
        }
        try {
            Date parsed = format.parse(date);
            // This is reached only after parse succeeds, so a failed parse leaves result as null.
            result = new GregorianCalendar(format.getTimeZone(), locale);
            result.setTime(parsed);
        } catch (ParseException ignored) {}
        return result;
    }

    /**
     * The check is made against the current time in the default time zone. The day and year must
     * both match, because isSameDay alone ignores the year.
     */
    public static boolean isToday(Calendar calendar) {
        if (calendar == null) return false;
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        return isSameDay(today, calendar) && isSameYear(today, calendar);
    }

    /**
     * dayOfWeek is 0-based with Sunday as 0, while Calendar.DAY_OF_WEEK runs from SUNDAY=1 to
     * SATURDAY=7. So 1 matches a Monday (2). getTodaySchedule uses the same base by subtracting 1.
     */
    public static boolean isWeekday(int dayOfWeek) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar.get(Calendar.DAY_OF_WEEK) == dayOfWeek + 1;
    }

    /**
     * Returns an empty string when the context or profile is missing, or when the date of birth is
     * empty or does not parse. Otherwise the date is wrapped in the born_on string resource.
     */
    public static String formatBornOn(Context context, Profile profile) {
        if (context == null || profile == null) return "";

        String date = formatBirthDate(profile.getDateOfBirth());
        return TextUtils.isEmpty(date) ? "" : context.getString(R.string.born_on, date);
    }

    /**
     * Parses with the request date format in Locale.US and re-renders the date as "MMM dd, yyyy".
     * Returns null on empty or unparseable input, which formatBornOn turns into an empty string.
     */
    private static String formatBirthDate(String date) {
        if (TextUtils.isEmpty(date)) return null;
        String format = "MMM dd, yyyy";
        Calendar calendar = parseDate(RequestUtils.createDateFormat(), date);
        if (calendar == null) return null;
        return DateFormat.format(format, calendar).toString();
    }

    /**
     * Fixes Locale.US for the resulting calendar, so parsing does not depend on the device locale.
     */
    public static Calendar parseDate(SimpleDateFormat format, String date) {
        return parseCalendar(format, Locale.US, date);
    }

    /**
     * Each pattern builder adds the device time pattern after its date part when newLine is true.
     * Here a 12-hour device gets "MM/dd/yyyy, h:mm a".
     */
    public static String getDatePattern(Context context, boolean newLine) {
        return newLine ? "MM/dd/yyyy, " + getTimePattern(context) : "MM/dd/yyyy";
    }

    /**
     * Follows the device's 24-hour setting: "H:mm" shows 21:07, while "h:mm a" shows 9:07 PM.
     */
    public static String getTimePattern(Context context) {
        return DateFormat.is24HourFormat(context) ? "H:mm" : "h:mm a";
    }

    public static String getWeekdayTimePattern(Context context, boolean newLine) {
        return newLine ? "EEE " + getTimePattern(context) : "EEE";
    }

    public static String getWeekdayDatePattern(Context context, boolean newLine) {
        return newLine ? "EEE, MMM d " + getTimePattern(context) : "EEE, MMM d";
    }

    public static String getShortDatePattern(Context context, boolean newLine) {
        return newLine ? "MMM d, " + getTimePattern(context) : "MMM d";
    }

    public static void openUrl(Context context, String url) {
        if (context != null && !TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        }
    }

    /**
     * timeOfDay is seconds since midnight. For example, 34200 gives hour 34200/3600 = 9 and mins
     * (34200%3600)/60 = 30, which shows as "9:30 AM" on a 12-hour device. Leftover seconds are
     * dropped, and today's date only carries the time to the formatter.
     */
    public static String formatTimeOfDay(Context context, Integer timeOfDay) {
        if (timeOfDay == null) return "";

        int hour = timeOfDay / 3600;
        int mins = (timeOfDay % 3600) / 60;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, mins);
        return DateFormat.format(AppUtils.getTimePattern(context), calendar).toString();
    }

    /**
     * Turns an empty coupon URL into null, so callers test only for null.
     */
    public static String getNonEmpty(PharmacyRecord record) {
        if (record == null) return null;
        String couponUrl = record.getCouponUrl();
        return TextUtils.isEmpty(couponUrl) ? null : couponUrl;
    }

    /**
     * Two null or empty inputs compare equal, since both normalize to null and
     * Objects.equals(null, null) is true.
     */
    public static boolean samePhoneNumber(String one, String other) {
        return Objects.equals(normalizePhone(one), normalizePhone(other));
    }

    /**
     * normalizeNumber strips formatting such as spaces, dashes and parentheses, so "(555)
     * 123-4567" and "5551234567" match.
     */
    public static String normalizePhone(String phone) {
        return !TextUtils.isEmpty(phone) ? PhoneNumberUtils.normalizeNumber(phone) : null;
    }

    /**
     * Formats in the device's default time zone with the pattern from the last_refill_date_format
     * resource. When addText is true, the date is placed into the last_refill_date string. Returns
     * an empty string for a null context or timestamp.
     */
    public static String formatLastRefillDate(Context context, Long timestamp, boolean addText) {
        if (context != null && timestamp != null) {
            Context appContext = context.getApplicationContext();
            if (appContext == null) {
                return "";
            }
            TimeZone timeZone = TimeZone.getDefault();
            String format = appContext.getString(R.string.last_refill_date_format);
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            dateFormat.setTimeZone(timeZone);
            String date = dateFormat.format(new Date(timestamp));
            return addText ? appContext.getString(R.string.last_refill_date, date) : date;
        }
        return "";
    }

    /**
     * Returns the drawable's own bitmap when it is a BitmapDrawable that has one. Otherwise it
     * renders the drawable into a new ARGB_8888 bitmap. A null drawable throws at
     * getIntrinsicWidth.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap;
        // Drawables with no intrinsic size report -1, so they are drawn into a 1x1 bitmap.
        if (width <= 0 || height <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        } else {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // This changes the bounds of the drawable that was passed in, so the drawable fills the
        // whole bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Each cut-off comes from a single read of the clock, and the branches are tested from newest
     * to oldest. Future timestamps are later than justNow, so they show "now". For a timestamp 90
     * minutes ago, the one-hour test fails and the six-hour test passes, giving hours = 90/60 = 1.
     * showTimeWhenYesterday is passed as newLine, so it adds the time to the older tiers. Returns
     * null for a null context or timestamp, or a timestamp of zero or less.
     */
    public static String formatRelativeTime(Context context, Long timestamp, boolean showTimeWhenYesterday) {
        if (context == null || timestamp == null || timestamp <= 0) return null;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        long currentTimeMillis = System.currentTimeMillis();
        long timeDiff = currentTimeMillis - timestamp;
        long justNow = currentTimeMillis - DateUtils.MINUTE_IN_MILLIS;
        long withinAnHour = currentTimeMillis - DateUtils.HOUR_IN_MILLIS;
        long withinSixHour = currentTimeMillis - 6 * DateUtils.HOUR_IN_MILLIS;
        long withinThreeDays = currentTimeMillis - 3 * DateUtils.DAY_IN_MILLIS;
        long yearAgo = currentTimeMillis - 364 * DateUtils.DAY_IN_MILLIS;
        if (timestamp > justNow) {
            return context.getResources().getString(R.string.now);
        } else if (timestamp > withinAnHour) {
            // timeDiff here is at least one minute and less than sixty, so min runs from 1 to 59.
            // Integer division rounds down.
            int min = (int) (timeDiff / DateUtils.MINUTE_IN_MILLIS);
            return context.getResources().getQuantityString(R.plurals.number_of_minutes_ago, min, min);
        } else if (timestamp > withinSixHour) {
            int hours = (int) (timeDiff / DateUtils.HOUR_IN_MILLIS);
            return context.getResources().getQuantityString(R.plurals.number_of_hours_ago, hours, hours);
        } else if (isToday(calendar)) {
            return DateFormat.format(AppUtils.getTimePattern(context), calendar).toString();
        } else if (timestamp > withinThreeDays) {
            return DateFormat.format(getWeekdayTimePattern(context, showTimeWhenYesterday), calendar).toString();
        } else if (timestamp > yearAgo) {
            return DateFormat.format(getShortDatePattern(context, showTimeWhenYesterday), calendar).toString();
        } else {
            return DateFormat.format(getDatePattern(context, showTimeWhenYesterday), calendar).toString();
        }
    }


    /**
     * Returns a profile id only when there is exactly one refill profile. It returns null for no
     * list, an empty list, two or more profiles, or a null single entry.
     */
    public static String getOnlyMemberId(PharmacyData data) {
        if (data == null) return null;
        ArrayList<Profile> refills = data.getRefills();

        // This check comes before size() because isEmptyCollection also handles a null list, which
        // would throw on size().
        if (isEmptyCollection(refills)) return null;
        if (refills.size() != 1) return null;
        Profile profile = refills.get(0);
        return profile == null ? null : profile.getProfileId();
    }

    /**
     * Does a linear search and returns the first profile whose id matches. Null entries are
     * skipped, and an empty id returns null without searching.
     */
    public static Profile findMemberById(PharmacyData data, String profileId) {
        if (data == null || TextUtils.isEmpty(profileId)) return null;
        ArrayList<Profile> refills = data.getRefills();

        if (isEmptyCollection(refills)) return null;
        for (Profile p : refills) {
            if (p == null) continue;
            if (profileId.equals(p.getProfileId())) return p;
        }
        return null;
    }


    public static Uri buildMedicationInfoUri(Context context, Prescription prescription) {
        if (prescription == null || TextUtils.isEmpty(prescription.getRxName())) return null;
        /* Spaces in the name become hyphens in the URL path */
        String title = prescription.getRxName().replace(" ", "-");
        // context must not be null because it is not checked. appendPath adds the hyphenated name
        // as one encoded path segment after the base URL from resources.
        return Uri.parse(context.getString(R.string.medication_info_url)).
                buildUpon().
                appendPath(title).
                build();
    }

    /**
     * Expects keys 0 to 6 with Sunday as 0, the same base that isWeekday uses. Returns null for a
     * null or empty map, or when today has no entry.
     */
    public static ArrayList<PharmacyHours> getTodaySchedule(HashMap<Integer, ArrayList<PharmacyHours>> schedule) {
        if (schedule == null || schedule.isEmpty()) return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return schedule.get(calendar.get(Calendar.DAY_OF_WEEK) - 1);
    }


    /**
     * Neither argument is null-checked, so both must be non-null.
     */
    public static String formatPrescriptionNumber(Context context, Prescription prescription) {
        return context.getString(R.string.health_medication_prescription_number_format, prescription.getRxNumber());
    }

    public static boolean isActiveItem(Account2 account) {
        return account != null && account.isVerifiedWithConsent();
    }


    /**
     * Joins the first and last name with a single space. A first name alone keeps a trailing
     * space, as in "Ann ". A profile with neither name, or a null profile, gives an empty string.
     */
    public static String getFullName(Profile profile) {
        String firstName = null;
        String lastName = null;
        if (profile != null) {
            firstName = profile.getFirstName();
            lastName = profile.getLastName();
        }
        String fullName = "";
        if (!TextUtils.isEmpty(firstName)) fullName += firstName + " ";
        if (!TextUtils.isEmpty(lastName)) fullName += lastName;
        return fullName;
    }

    /**
     * Position 0 is checked first, so a single-item list (length 1) gets the first-item
     * background, not the last-item one.
     */
    public static int getListItemBackground(int listLength, int itemPosition) {
        return itemPosition == 0 ? R.drawable.first_list_item_background : itemPosition == listLength - 1 ? R.drawable.last_list_item_background : R.drawable.middle_list_item_background;
    }

    /**
     * Adding one day to DAY_OF_YEAR rolls the year over. On the last day of a year, tomorrow is
     * correctly day 1 of the next year before the two fields are compared.
     */
    public static boolean isTomorrow(Calendar calendar) {
        if (calendar == null) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        now.add(Calendar.DAY_OF_YEAR, 1);
        return isSameDay(now, calendar) && isSameYear(now, calendar);
    }

    /**
     * Compares only the day-of-year, each read in its own calendar's time zone. It is always
     * paired with isSameYear.
     */
    private static boolean isSameDay(Calendar c1, Calendar c2) {
        return c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameYear(Calendar c1, Calendar c2) {
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR);
    }

    /**
     * Chooses the 24-hour or 12-hour pattern resource from the device setting and formats the date
     * in the default time zone. Returns an empty string when there is no context.
     */
    public static String formatOrderDate(Context context, long date) {
        if (context == null) {
            return "";
        }

        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            return "";
        }
        TimeZone timeZone = TimeZone.getDefault();
        String dateTimeFormat = appContext.getString(DateFormat.is24HourFormat(context) ? R.string.order_status_long_format_24_hour : R.string.order_status_long_format_12_hour);
        java.text.DateFormat dateTimeFormatter = new SimpleDateFormat(dateTimeFormat);
        dateTimeFormatter.setTimeZone(timeZone);
        return dateTimeFormatter.format(new Date(date));
    }

    /**
     * Prefixes "tel:" and hands off to dialNumber. Whether the dialer opened is not reported back.
     */
    public static void callNumber(Activity activity, String phone) {
        if (activity != null && !TextUtils.isEmpty(phone)) {
            Uri uri = Uri.parse("tel:" + phone);
            dialNumber(activity, uri);
        }
    }

    /**
     * Builds "geo:lat, lng?q=lat, lng", and appends "(name)" only when a name is given. The map is
     * started only when some app resolves the intent, and null coordinates do nothing.
     */
    public static void openMap(Context context, Double lat, Double lng, String name) {
        if (context != null && lat != null && lng != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String location = lat + ", " + lng;
            String query = "geo:" + location + "?q=" + location;
            intent.setData(Uri.parse(TextUtils.isEmpty(name) ? query : query + "(" + name + ")"));
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        }
    }

    /**
     * Builds a new formatter on each call, so callers never share one SimpleDateFormat, which is
     * not thread-safe. Parsing and formatting use Locale.US and UTC.
     */
    public static SimpleDateFormat createUtcDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Takes the first character of each present name without changing its case. A first name "ab"
     * and last name "cd" give "ac", and only a last name gives "c".
     */
    public static String getInitials(Profile profile) {
        if (profile == null) return "";
        String firstName = profile.getFirstName();
        String lastName = profile.getLastName();
        boolean noFirstName = TextUtils.isEmpty(firstName);
        boolean noLastName = TextUtils.isEmpty(lastName);
        if (noFirstName && noLastName) {
            return "";
        }
        String text = !noFirstName ? firstName.substring(0, 1) : "";
        return noLastName ? text : text + lastName.substring(0, 1);
    }
}
