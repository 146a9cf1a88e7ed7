/*
 * Shows a single FAQ topic whose title and description string resources arrive as int extras, and
 * logs a page view specific to that topic. onCreate reads the extras before applyContent puts them
 * on screen, and onResume maps the topic type to an analytics page.
 */
package com.teltarel.rxpharmacy.faq;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pocketrx.family_drug20160922095111.R;

import app.ui.BaseToolbarActivity;

import app.analytics.events.Page;

import app.telemetry.AnalyticsTracker;

public class FAQDetailActivity extends BaseToolbarActivity
{
    /**
     * Extra keys shared with FAQActivity, which fills them from a FaqTopic's title resource,
     * description resource and order.
     */
    public static final String FAQ_TITLE_EXTRA = "FAQ_TITLE";
    public static final String FAQ_DESCRIPTION_EXTRA = "FAQ_DESCRIPTION";
    public static final String EXTRA_FAQ_TYPE = "EXTRA_FAQ_TYPE";
    private TextView descriptionView;

    private int titleRes;
    private int descriptionRes;
    private int faqType;

    private void readExtras()
    {
        Intent intent = getIntent();
        if ( intent == null )
            return;

        // Each extra defaults to -1 when absent; a missing type makes resolvePageType return null.
        titleRes = intent.getIntExtra( FAQ_TITLE_EXTRA, -1 );
        descriptionRes = intent.getIntExtra( FAQ_DESCRIPTION_EXTRA, -1 );
        faqType = intent.getIntExtra( EXTRA_FAQ_TYPE, -1 );
    }

    /**
     * Maps the type number to an analytics page: 0 to 5 match the FaqTopic order values, so
     * FaqDeleteMedications (order 4) yields PAGE_FAQ_DELETE_MEDICATIONS, while any other value,
     * including the -1 default, returns null.
     */
    private Page resolvePageType()
    {
        Page page = null;
        switch( faqType )
        {
            case 0:
                page = Page.PAGE_FAQ_SETUP_ACCOUNT;
                break;
            case 1:
                page = Page.PAGE_FAQ_ADD_PROFILES;
                break;
            case 2:
                page = Page.PAGE_FAQ_ADD_MEDICATIONS;
                break;
            case 3:
                page = Page.PAGE_FAQ_RESET_PASSWORD;
                break;
            case 4:
                page = Page.PAGE_FAQ_DELETE_MEDICATIONS;
                break;
            case 5:
                page = Page.PAGE_FAQ_DELETE_PROFILES;
                break;
        }
        return page;
    }

    private void applyContent()
    {
        setToolbarTitle( titleRes );

        descriptionView = (TextView)findViewById( R.id.faq_description_text_view );
        descriptionView.setText( descriptionRes );
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_faq_details;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        toolbar.setNavigationIcon( R.drawable.vector_icon_back_arrow_white );
        toolbar.setNavigationOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                finish();
            }
        } );

        // readExtras must run first because applyContent uses titleRes and descriptionRes.
        readExtras();
        applyContent();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Page page = resolvePageType();
        // Only known topic types are tracked; a null page logs nothing.
        if ( page != null )
            AnalyticsTracker.getInstance().trackPageView( page );
    }
}
