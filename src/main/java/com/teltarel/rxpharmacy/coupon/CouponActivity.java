/*
 * Loads the current promotions through a PromotionsLoader and shows the one matching
 * EXTRA_PROMOTION_ID as a coupon, or an empty state when none matches. The static showPromotion is
 * the shared rendering of a promotion's icon and HTML text. initLoader with id 0 reuses a loader
 * that already exists, so a recreated activity gets the loaded list again without starting a new
 * load. onLoadFinished can also run again whenever the loader delivers new data.
 */
package com.teltarel.rxpharmacy.coupon;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.pocketrx.family_drug20160922095111.R;

import java.util.ArrayList;

import app.analytics.events.Page;
import app.model.Announcement;
import app.telemetry.AnalyticsTracker;
import app.ui.BaseToolbarActivity;
import loader.PromotionsLoader;

/**
 * Shows one current promotion as a coupon: its image and text. EXTRA_PROMOTION_ID picks the
 * promotion; without it the first current promotion is shown.
 */
public class CouponActivity extends BaseToolbarActivity {

    public static final String EXTRA_PROMOTION_ID = "rxpharmacy.coupon.EXTRA_PROMOTION_ID";

    private ImageView image;
    private TextView text;
    private View emptyState;
    /**
     * May be null or empty, in which case the first promotion is shown.
     */
    private String promotionId;

    /**
     * Shows the promotion's icon and HTML text, hiding whichever it lacks.
     */
    public static void showPromotion(Announcement promotion, ImageView icon, TextView text) {
        String iconUrl = promotion.getIconUrl();
        icon.setVisibility(TextUtils.isEmpty(iconUrl) ? View.GONE : View.VISIBLE);
        // The load is tied to the application context, not the view's activity. It is started even
        // when the icon is hidden for an empty URL.
        Glide.with(icon.getContext().getApplicationContext()).load(iconUrl).into(icon);

        String html = promotion.getDisplayHtml();
        text.setVisibility(TextUtils.isEmpty(html) ? View.GONE : View.VISIBLE);
        // The display text is HTML, so links and formatting in it are rendered rather than shown
        // as tags.
        text.setText(TextUtils.isEmpty(html) ? null : Html.fromHtml(html));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_coupon;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.coupon_title);
        toolbar.setNavigationIcon(R.drawable.vector_icon_back_arrow_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        image = (ImageView) findViewById(R.id.icon);
        text = (TextView) findViewById(R.id.message);
        emptyState = findViewById(R.id.empty_state);
        promotionId = getIntent().getStringExtra(EXTRA_PROMOTION_ID);

        getSupportLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<ArrayList<Announcement>>() {
            @Override
            public Loader<ArrayList<Announcement>> onCreateLoader(int id, Bundle args) {
                return new PromotionsLoader(getApplicationContext());
            }

            @Override
            public void onLoadFinished(Loader<ArrayList<Announcement>> loader, ArrayList<Announcement> promotions) {
                Announcement coupon = null;
                // A null list is treated like an empty one, and both lead to the empty state.
                if (promotions != null) {
                    for (Announcement promotion : promotions) {
                        // With an id, the first promotion whose record id equals it wins. For
                        // example, id "b" in the list a, b, c picks b. Without an id, the loop
                        // stops at the first entry.
                        if (TextUtils.isEmpty(promotionId) || promotionId.equals(promotion.getRecordId())) {
                            coupon = promotion;
                            break;
                        }
                    }
                }
                // A promotion that expired since it was listed is no longer shown.
                emptyState.setVisibility(coupon == null ? View.VISIBLE : View.GONE);
                if (coupon == null) {
                    // Both views are hidden so that content from an earlier delivery does not stay
                    // beside the empty state.
                    image.setVisibility(View.GONE);
                    text.setVisibility(View.GONE);
                } else {
                    showPromotion(coupon, image, text);
                }
            }

            @Override
            public void onLoaderReset(Loader<ArrayList<Announcement>> loader) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counted on every resume, so returning to this screen from another one records another
        // page view.
        AnalyticsTracker.getInstance().trackPageView(Page.PAGE_COUPONS);
    }
}
