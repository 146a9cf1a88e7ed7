/*
 * For one section type code, returns title, description and icon resource ids, working each one
 * out on first request. Every getter first checks its cached field, then falls through a switch on
 * type, stores the result and returns it. A type with no case in a given getter gives 0. Because 0
 * is not treated as cached, that switch runs again on every later call.
 */
package app.model;

import com.pocketrx.family_drug20160922095111.R;

/**
 * Maps a section type code (0–12) to its string and drawable resources. Each resource id is looked
 * up once and then cached in its field.
 */
public class SectionResources {

    private int type;
    private int descriptionRes;
    private int titleRes;
    private int altIconRes;
    private int iconRes;

    /**
     * All four cache fields start at 0, meaning not yet resolved. The type stays fixed for the
     * object's lifetime.
     */
    public SectionResources(int type) {
        this.descriptionRes=0;
        this.titleRes=0;
        this.altIconRes=0;
        this.iconRes=0;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getDescriptionRes() {
        // Only types 1, 2 and 4 have a description. Type 0, for example, returns 0 on every call.
        if(descriptionRes > 0) return descriptionRes;

        switch(type) {
            case 1: descriptionRes = R.string.refills_description; break;
            case 2: descriptionRes = R.string.reminders_description; break;
            case 4: descriptionRes =  R.string.locations_description; break;
        }
        return descriptionRes;
    }

    public int getTitleRes() {
        // Each type from 0 through 12 has a title. Any other type gives 0.
        if(titleRes > 0) return titleRes;

        switch(type) {
            case 0: titleRes = R.string.my_pharmacy_title; break;
            case 1: titleRes = R.string.refills_title;break;
            case 2: titleRes = R.string.reminders_title;break;
            case 3: titleRes = R.string.health_news_title;break;
            case 4: titleRes = R.string.locations_title;break;
            case 5: titleRes = R.string.coupons_title;break;
            case 6: titleRes = R.string.profiles_title;break;
            case 7: titleRes = R.string.medications_title;break;
            case 8: titleRes = R.string.find_medications_title;break;
            case 9: titleRes = R.string.settings_title;break;
            case 10: titleRes = R.string.order_history_title; break;
            case 11: titleRes = R.string.inbox_title; break;
            case 12: titleRes = R.string.faq_screen_title; break;
        }

        return titleRes;
    }

    public int getIconRes() {
        // A positive value means the id was resolved earlier. This relies on generated Android
        // resource ids being positive.
        if(iconRes > 0) return iconRes;

        switch(type){
            case 0: iconRes = R.drawable.vector_icon_my_pharmacy_black;break;
            case 1: iconRes = R.drawable.vector_icon_refills_black;break;
            case 2: iconRes = R.drawable.vector_icon_clock_black;break;
            case 3: iconRes = R.drawable.vector_icon_news_black;break;
            case 4: iconRes = R.drawable.vector_icon_store_black;break;
            case 5: iconRes = R.drawable.vector_icon_coupon_black;break;
            case 6: iconRes = R.drawable.vector_icon_group_black;break;
            case 7: iconRes = R.drawable.vector_icon_pills_black;break;
            case 8: iconRes = R.drawable.vector_icon_search_black;break;
            case 9: iconRes = R.drawable.vector_icon_settings_black;break;
            case 10: iconRes = R.drawable.vector_icon_list_black;break;
            case 11: iconRes = R.drawable.vector_icon_inbox_black;break;
            case 12: iconRes = R.drawable.vector_icon_faq_black;break;
        }
        return iconRes;
    }

    public int getAltIconRes() {
        // Maps each type to the same drawable as getIconRes, so both getters return equal ids for
        // a given type.
        if(altIconRes > 0) return altIconRes;

        switch(type){
            case 0: altIconRes =  R.drawable.vector_icon_my_pharmacy_black;break;
            case 1: altIconRes =  R.drawable.vector_icon_refills_black;break;
            case 2: altIconRes =  R.drawable.vector_icon_clock_black;break;
            case 3: altIconRes =  R.drawable.vector_icon_news_black;break;
            case 4: altIconRes =  R.drawable.vector_icon_store_black;break;
            case 5: altIconRes =  R.drawable.vector_icon_coupon_black;break;
            case 6: altIconRes =  R.drawable.vector_icon_group_black;break;
            case 7: altIconRes =  R.drawable.vector_icon_pills_black;break;
            case 8: altIconRes =  R.drawable.vector_icon_search_black;break;
            case 9: altIconRes =  R.drawable.vector_icon_settings_black;break;
            case 10: altIconRes =  R.drawable.vector_icon_list_black;break;
            case 11: altIconRes =  R.drawable.vector_icon_inbox_black;break;
            case 12: altIconRes =  R.drawable.vector_icon_faq_black;break;
        }

        return altIconRes;
    }
}
