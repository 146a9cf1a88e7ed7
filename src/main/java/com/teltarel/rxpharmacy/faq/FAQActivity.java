/*
 * Shows FAQ topic rows that each open FAQDetailActivity with that topic's title, description and
 * order, plus a contact button that opens an email chooser prefilled with device and account
 * diagnostics. onCreate sets up the toolbar and rows, then starts a ProfileLoader whose result
 * fills the user and pharmacy fields that buildDiagnostics reads. Those fields stay null until the
 * loader delivers, so an email started earlier reports the user as a guest and has no pharmacy or
 * email lines.
 */
package com.teltarel.rxpharmacy.faq;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.pocketrx.family_drug20160922095111.R;

import app.ui.BaseToolbarActivity;

import app.config.AnalyticsManager;

import loaders.ProfileLoader;

import app.analytics.events.Page;

import app.model.Account2;
import app.model.Pharmacy;
import app.model.PharmacyData;

import app.telemetry.AnalyticsTracker;

public class FAQActivity extends BaseToolbarActivity
{
    private View setupAccountRow;
    private View addProfilesRow;
    private View addMedicationsRow;
    private View resetPasswordRow;
    private View deleteProfilesRow;
    private View deleteMedicationsRow;
    /**
     * Set in onLoadFinished; null until the loader delivers or when it delivers null, which makes
     * buildDiagnostics write "Guest" and leave out the email line.
     */
    private Account2 user;
    /**
     * Set together with user; while null, the pharmacy identifier and name lines are left out of
     * the diagnostics.
     */
    private Pharmacy pharmacy;

    /**
     * Pairs each FAQ topic with its title and description string resources and an order number;
     * the order travels to FAQDetailActivity as EXTRA_FAQ_TYPE, where the values 0 to 5 select the
     * analytics page for that topic.
     */
    public enum FaqTopic
    {
        FaqSetupAccount(R.string.faq_setup_account_title, R.string.faq_setup_account_description, 0),
        FaqAddProfiles(R.string.faq_add_profiles_title, R.string.faq_add_profiles_description, 1),
        FaqAddMedications(R.string.faq_add_medications_title, R.string.faq_add_medications_description, 2),
        FaqResetPassword(R.string.faq_reset_password_title, R.string.faq_reset_password_description, 3),
        FaqDeleteMedications(R.string.faq_delete_medications_title, R.string.faq_delete_medications_description, 4),
        FaqDeleteProfiles(R.string.faq_delete_profiles_title, R.string.faq_delete_profiles_description, 5);

        private int order;
        private final int titleRes;
        private final int descriptionRes;

        /**
         * Arguments arrive as title, description, order, matching each constant's declaration;
         * FaqResetPassword, for example, gets order 3.
         */
        FaqTopic( int faqTitleRes, int faqDescRes, int order )
        {
            titleRes = faqTitleRes;
            descriptionRes = faqDescRes;
            this.order = order;
        }

        public int getDescriptionRes() { return descriptionRes; }

        public int getOrder() { return order; }

        public int getTitleRes() { return titleRes; }
    }

    /**
     * Builds the email body line by line: the API version string resource, fixed package, version
     * and build values, device maker, model and SDK level, then pharmacy and email lines only when
     * those fields are loaded. Every entry ends with a newline.
     */
    private String buildDiagnostics()
    {
        StringBuilder builder = new StringBuilder();

        builder.append( "RX API Version: " ).append( getString( R.string.rx_api_version ) ).append( "\n" );
        builder.append( "Package Name: " ).append( "com.example.pharmacyapp" ).append( "\n" );
        builder.append( "Version Name: " ).append( "4.0.1" ).append( "\n" );
        builder.append( "Build Number: " ).append( "20250212" ).append( "\n" );
        builder.append( "Device Manufacturer: " ).append( Build.MANUFACTURER ).append( "\n" );
        builder.append( "Device Model: " ).append( Build.MODEL ).append( "\n" );
        builder.append( "Android OS Version: " ).append( Build.VERSION.SDK_INT ).append( "\n" );

        if ( null != pharmacy )
        {
            builder.append( "Pharmacy Identifier: " ).append( pharmacy.getPharmacyId() ).append( "\n" );
            builder.append( "Pharmacy Name: " ).append( pharmacy.getPharmacyName() ).append( "\n" );
        }

        if ( null != user )
            builder.append( "Email: " ).append( user.getEmail() ).append( "\n" );

        // The state depends only on whether user is null: a loaded account gives "Logged In",
        // anything else "Guest"; the two extra newlines leave blank lines after this last entry.
        builder.append( "User State: " ).append( ( null != user ) ? "Logged In" : "Guest" ).append( "\n" ).append( "\n" ).append( "\n" );

        return builder.toString();
    }

    /**
     * Builds an ACTION_SEND intent typed text/plain with a fixed recipient, a subject formatted
     * with the app name and the diagnostics as body, then wraps it in a chooser so the user picks
     * which app sends it.
     */
    private void sendSupportEmail()
    {
        Intent intent = new Intent( Intent.ACTION_SEND );
        intent.setType( "text/plain" );
        intent.putExtra( Intent.EXTRA_EMAIL, new String[] { "help@mail.example" } );
        intent.putExtra( Intent.EXTRA_SUBJECT, String.format( "Android Support Inquiry | %s", getString( R.string.app_name ) ) );

        String userInfo = buildDiagnostics();
        intent.putExtra( Intent.EXTRA_TEXT, userInfo );

        startActivity( Intent.createChooser( intent, getString( R.string.contact_us_send_email_chooser_title ) ) );
    }

    private void setupRows()
    {
        setupAccountRow = findViewById( R.id.setup_account_row );
        addProfilesRow = findViewById( R.id.add_profiles_row );
        addMedicationsRow = findViewById( R.id.add_medications_row );
        resetPasswordRow = findViewById( R.id.reset_password_row );
        deleteMedicationsRow = findViewById( R.id.delete_medications_row );
        deleteProfilesRow = findViewById( R.id.delete_profiles_row );

        View contactUsButton = findViewById( R.id.contact_us_button );

        // GONE hides the setup-account row and takes no layout space when the analytics manager
        // reports account setup as hidden; its click listener is still attached but a gone view
        // receives no clicks.
        int setupAccountVisibility = ( AnalyticsManager.getInstance().isAccountSetupHidden() ) ? View.GONE : View.VISIBLE;
        setupAccountRow.setVisibility( setupAccountVisibility );

        // Each row listener maps to exactly one FaqTopic constant, so pointing a row at another
        // topic means changing only the constant passed to openFaqDetail.
        setupAccountRow.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                openFaqDetail( FaqTopic.FaqSetupAccount );
            }
        } );

        addProfilesRow.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                openFaqDetail( FaqTopic.FaqAddProfiles );
            }
        } );

        addMedicationsRow.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                openFaqDetail( FaqTopic.FaqAddMedications );
            }
        } );

        resetPasswordRow.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                openFaqDetail( FaqTopic.FaqResetPassword );
            }
        } );

        deleteMedicationsRow.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                openFaqDetail( FaqTopic.FaqDeleteMedications );
            }
        } );

        deleteProfilesRow.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                openFaqDetail( FaqTopic.FaqDeleteProfiles );
            }
        } );

        contactUsButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                sendSupportEmail();
            }
        } );
    }

    /**
     * Passes the topic's title and description resource IDs as int extras plus its order as the
     * type extra; FAQDetailActivity reads all three with -1 as the default.
     */
    private void openFaqDetail( FaqTopic topic )
    {
        Intent faqDetails = new Intent( FAQActivity.this, FAQDetailActivity.class );
        faqDetails.putExtra( FAQDetailActivity.FAQ_TITLE_EXTRA, topic.getTitleRes() );
        faqDetails.putExtra( FAQDetailActivity.FAQ_DESCRIPTION_EXTRA, topic.getDescriptionRes() );
        faqDetails.putExtra( FAQDetailActivity.EXTRA_FAQ_TYPE, topic.getOrder() );
        startActivity( faqDetails );
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_faq;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Toolbar title and back navigation
        setToolbarTitle( R.string.faq_screen_title );
        // The back arrow finishes this activity, returning to whichever screen launched it.
        toolbar.setNavigationIcon( R.drawable.vector_icon_back_arrow_white );
        toolbar.setNavigationOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                finish();
            }
        } );

        // Rows are wired before the loader starts, so topics work at once; only the contact email
        // depends on the loaded data.
        setupRows();

        // load the user account and pharmacy for the support e-mail
        getSupportLoaderManager().initLoader( 0, null, new LoaderManager.LoaderCallbacks<PharmacyData>()
        {
            @Override
            public Loader<PharmacyData> onCreateLoader( int id, Bundle args )
            {
                // Loader ID 0 is scoped to this activity's loader manager; the loader gets the
                // application context rather than the activity.
                return new ProfileLoader( getApplicationContext() );
            }

            @Override
            public void onLoaderReset( Loader<PharmacyData> loader )
            {

            }

            @Override
            public void onLoadFinished( Loader<PharmacyData> loader, PharmacyData data )
            {
                // A null result clears both fields, so the diagnostics fall back to the guest
                // state.
                user = ( data == null ) ? null : data.getConfig();
                pharmacy = ( data != null ) ? data.getPharmacy() : null;
            }
        } );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The page view is logged on every resume, including returns from a detail screen or the
        // email chooser.
        AnalyticsTracker.getInstance().trackPageView( Page.PAGE_FAQ );
    }
}
