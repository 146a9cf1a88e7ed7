/*
 * Converts delivery types between names, integer codes 0 to 4, and string resource ids for their
 * labels. parseDeliveryType and toDeliveryTypeName undo each other over these five codes. Parsing
 * accepts both the lowercase and the capitalized spelling, but naming always gives the capitalized
 * one.
 */
package app.model;

import android.text.TextUtils;

import com.pocketrx.family_drug20160922095111.R;

public class DeliveryTypes {

    /**
     * Codes 1 (Delivery) and 2 (Mail) count as shipping. Null and every other code do not.
     */
    public static boolean isShippingType(Integer type){
        if(type==null) return false;
        switch(type){
            case 1: case 2: return true;
        }
        return false;
    }

    public static Integer parseDeliveryType(String type){
        if(TextUtils.isEmpty(type)) return null;
        // Only the two listed spellings match, so "PICKUP" returns null just like an unknown word.
        switch(type){
            case "pickup": case "Pickup": return 0;
            case "delivery": case "Delivery": return 1;
            case "mail": case "Mail": return 2;
            case "kiosk": case "Kiosk": return 3;
            case "curbside": case "Curbside": return 4;
        }
        return null;
    }

    public static String toDeliveryTypeName(Integer type){
        if(type==null) return null;
        switch(type){
            case 0: return "Pickup";
            case 1: return "Delivery";
            case 2: return "Mail";
            case 3: return "Kiosk";
            case 4: return "Curbside";
        }
        return null;
    }

    public static int getDeliveryTypeLabelRes(Integer type){
        // 0 means no label resource. It is returned for null and for any code outside 0 to 4.
        if(type==null) return 0;
        switch(type){
            case 0: return R.string.pickup;
            case 1: return R.string.delivery;
            case 2: return R.string.mail;
            case 3: return R.string.kiosk;
            case 4: return R.string.curbside;
        }
        return 0;
    }

}
