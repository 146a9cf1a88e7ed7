/*
 * Static helpers shared by the API requests: a UTC month/day/year formatter, the authorization
 * header value, and UTC date parsing that yields epoch milliseconds or null.
 */
package api;

import android.content.Context;
import android.text.TextUtils;

import com.pocketrx.family_drug20160922095111.R;

import app.model.Account2;
import app.telemetry.AppLogger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RequestUtils {

    public static SimpleDateFormat createDateFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy",
                Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
    }

    /**
     * Builds "AppToken=<app token>,PharmacyId=<pharmacy id>,UserToken=<user token>" with no
     * spaces; for pharmacy id 42 and token abc the end is "PharmacyId=42,UserToken=abc". It
     * returns null when the context or user is null or either value is empty, so callers must
     * handle a missing header.
     */
    public static String buildAuthHeader(Context context, Account2 user) {
        if (null == context || null == user) {
            return null;
        }

        String pharmacyId = user.getPharmacyId();
        String userToken = user.getUserToken();
        if (TextUtils.isEmpty(pharmacyId) || TextUtils.isEmpty(userToken)) {
            return null;
        }
        StringBuilder header = new StringBuilder();
        header.append("AppToken")
                .append("=")
                .append(context.getString(R.string.default_app_token))
                .append(",")
                .append("PharmacyId")
                .append("=")
                .append(pharmacyId)
                .append(",")
                .append("UserToken")
                .append("=")
                .append(userToken);
        return header.toString();
    }

    public static Long parseDefaultDate(String strDate) {
        return parseDate(strDate, "yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * Null or empty input gives null without logging, and text that does not match the format is
     * logged and also gives null. The text is read as UTC, so a time of 00:00:00 in the string
     * yields an exact multiple of 86,400,000 milliseconds.
     */
    public static Long parseDate(String strDate, String format) {
        Long pLong = null;
        if (!TextUtils.isEmpty(strDate)) {
            try {
                DateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date d = dateFormat.parse(strDate);
                pLong = d.getTime();
            } catch (ParseException e) {
                String msg = "Unable to parse time for: " + strDate;
                AppLogger.getInstance().error("NetworkUtils", msg);
            }
        }
        return pLong;
    }
}
