/*
 * Lets the user write a subject and message for one profile and send them as a new conversation
 * request. The profile ID comes from the intent extra set by startForProfile, while a
 * ProfileLoader supplies the session holding the account and profiles; sendConversation needs both
 * and does nothing until the session has loaded. The send button's tint shows whether both fields
 * are filled, the visible loading spinner blocks a second send while one is running, and on
 * success the screen closes and opens MessageListActivity for the new conversation.
 */
package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.loader.app.LoaderManager;

import com.pocketrx.family_drug20160922095111.R;

import app.ui.BaseToolbarActivity;
import app.ui.ThemeColors;
import app.ui.AppUtils;
import app.ui.DialogUtils;

import app.model.Account2;
import app.model.Profile;
import app.model.PharmacyData;

import api.RequestQueueManager;
import api.CreateConversationRequest;
import api.ResponseWrapper;
import api.JsonRequest;

import loaders.ProfileLoader;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;

import app.analytics.events.NetworkEvent;
import app.analytics.events.Page;
import app.analytics.events.UserEvent;

import app.telemetry.AnalyticsTracker;

import tracking.ActionTracker;
import tracking.MessageTracker;
import tracking.ProfileValueField;

public class CreateConversationActivity extends BaseToolbarActivity
{

    /**
     * Read from the intent extra in onCreate; null when the activity was started without that
     * extra.
     */
    private String profileId;

    private EditText subjectInput;
    private EditText messageInput;
    private View sendButton;
    private View loadingSpinner;

    /**
     * Null until onLoadFinished runs; read by sendConversation and by the send click handler.
     */
    private PharmacyData session;

    /**
     * Attached to both inputs, so an edit in either one recomputes the tint from the current
     * contents of both fields.
     */
    private class InputTextWatcher implements TextWatcher
    {
        private EditText editText;

        public InputTextWatcher( EditText editText )
        {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged( CharSequence s, int start, int count, int after )
        {
        }

        @Override
        public void onTextChanged( CharSequence s, int start, int before, int count )
        {
            if ( null == editText )
                return;

            updateSendButtonTint();
        }

        @Override
        public void afterTextChanged( Editable s )
        {

        }
    }

    /**
     * Checks run in order: session, account and profile, profile and location IDs, subject,
     * message. Only the first failing check acts, and only an empty subject or message shows a
     * field error; the other failures return silently.
     */
    private void sendConversation()
    {
        if ( null == session )
            return;

        Account2 user = session.getConfig();
        Profile profile = AppUtils.findMemberById( session, profileId );

        if ( null == user || null == profile )
            return;

        String consumerId = profile.getProfileId();
        String locationId = profile.getDefaultLocationId();
        String subject = subjectInput.getText().toString();
        String message = messageInput.getText().toString();

        if ( TextUtils.isEmpty( consumerId ) || TextUtils.isEmpty( locationId ) )
            return;

        // With both fields blank only the subject gets an error; the message error appears on a
        // later tap once a subject is entered.
        if ( TextUtils.isEmpty( subject ) )
        {
            subjectInput.setError( getString( R.string.conversation_subject_empty ) );
            return;
        }
        if ( TextUtils.isEmpty( message ) )
        {
            messageInput.setError( getString( R.string.conversation_message_empty ) );
            return;
        }

        // a request is already running
        if ( loadingSpinner.getVisibility() == View.VISIBLE )
            return;

        // A visible spinner marks a request in flight; hideLoading in either callback clears it,
        // so the user can send again after an error.
        loadingSpinner.setVisibility( View.VISIBLE );
        // Declared final so the listener can use them; built once per send and shared by the
        // success and error tracking calls.
        final MessageTracker messageTracker = new MessageTracker().setProfileId( consumerId );
        final ProfileValueField profileValueField = new ProfileValueField().setLocationId( locationId );
        final ActionTracker actionTracker = new ActionTracker();

        CreateConversationRequest request = new CreateConversationRequest( this, user, consumerId, locationId, subject, message,
                new JsonRequest.ResponseListener<String>()
                {
                    @Override
                    public void onResponse( String key )
                    {
                        // On success the returned key is stored as the conversation ID for
                        // tracking, this screen finishes and the message list opens for that key.
                        hideLoading();
                        actionTracker.setConversationId( key );
                        AnalyticsTracker.getInstance().trackEndEventWithContexts( NetworkEvent.createConversation, messageTracker, profileValueField, actionTracker );
                        finish();
                        MessageListActivity.start( CreateConversationActivity.this, key );
                    }

                    @Override
                    public void onError( VolleyError error )
                    {
                        hideLoading();
                        AnalyticsTracker.getInstance().trackStartEventWithContexts( NetworkEvent.createConversation, messageTracker, profileValueField, actionTracker );
                        // The network error message is shown only when the error is not a
                        // ResponseWrapper; a ResponseWrapper error shows nothing here.
                        if ( !( error instanceof ResponseWrapper ) )
                            DialogUtils.showMessage( CreateConversationActivity.this, sendButton, R.string.create_conversation_network_error );
                    }
                } );

        RequestQueueManager.getInstance().addRequest( appContext, request );
    }

    /**
     * Does nothing for a null activity or an empty profile ID; the extra key must match the one
     * readProfileId reads.
     */
    public static void startForProfile( Activity activity, String profileId )
    {
        if ( TextUtils.isEmpty( profileId ) || activity == null )
            return;

        Intent intent = new Intent( activity, CreateConversationActivity.class );
        intent.putExtra( "rxpharmacy.inbox.conversation.PROFILE_ID", profileId );
        activity.startActivity( intent );
    }

    private void readProfileId()
    {
        Intent intent = getIntent();
        if ( intent == null )
            return;

        profileId = intent.getStringExtra( "rxpharmacy.inbox.conversation.PROFILE_ID" );
    }

    private void setupBackArrow()
    {
        ActionBar actionBar = getSupportActionBar();
        if ( actionBar == null )
            return;

        // The chevron drawable is wrapped and tinted white before becoming the up indicator; taps
        // on it arrive as android.R.id.home in onOptionsItemSelected.
        Drawable drawable = ResourcesCompat.getDrawable( getResources(), R.drawable.vector_icon_chevron_left_black, null );
        if ( drawable == null )
            return;

        int color = getResources().getColor( android.R.color.white );
        drawable = DrawableCompat.wrap( drawable );
        DrawableCompat.setTint( drawable, color );

        actionBar.setHomeAsUpIndicator( drawable );
        actionBar.setDisplayHomeAsUpEnabled( true );
    }

    private void bindViews()
    {
        sendButton = findViewById( R.id.send_button );
        subjectInput = (EditText)findViewById( R.id.subject_input );
        messageInput = (EditText)findViewById( R.id.message_input );
        loadingSpinner = findViewById( R.id.loading_spinner );

        sendButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The click is tracked before any validation, so it is logged even when
                // sendConversation returns early; the location ID is added only when the profile
                // is found in the session.
                MessageTracker messageTracker = new MessageTracker().setProfileId( profileId );
                ProfileValueField profileValueField = new ProfileValueField();
                Profile profile = AppUtils.findMemberById( session, profileId );
                if ( null != profile )
                    profileValueField.setLocationId( profile.getDefaultLocationId() );
                AnalyticsTracker.getInstance().trackUnstructuredEventWithContexts( UserEvent.userSendConversationClick, messageTracker, profileValueField );

                sendConversation();
            }
        } );
    }

    private void updateSendButtonTint()
    {
        // Tint priority: the theme's primary color when set, otherwise dodger_blue, and
        // medium_gray whenever either field is empty; a subject of "Refill" with an empty message,
        // for example, gives gray.
        int color = getResources().getColor( R.color.dodger_blue );
        Integer custom = ThemeColors.getInstance().getPrimaryColor();
        if ( custom != null )
            color = custom;

        String subject = subjectInput.getText().toString();
        String message = messageInput.getText().toString();

        if ( TextUtils.isEmpty( subject ) || TextUtils.isEmpty( message ) )
            color = getResources().getColor( R.color.medium_gray );

        sendButton.setBackgroundTintList( ColorStateList.valueOf( color ) );
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_create_conversation;
    }

    protected void hideLoading()
    {
        loadingSpinner.setVisibility( View.GONE );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setToolbarTitle( R.string.new_conversation_title );

        setupBackArrow();
        bindViews();

        readProfileId();

        getSupportLoaderManager().initLoader( 0, null, new LoaderManager.LoaderCallbacks<PharmacyData>()
        {
            @Override
            public Loader<PharmacyData> onCreateLoader( int id, Bundle args )
            {
                return new ProfileLoader( appContext );
            }

            @Override
            public void onLoaderReset( Loader<PharmacyData> loader )
            {

            }

            @Override
            public void onLoadFinished( Loader<PharmacyData> loader, PharmacyData data )
            {
                session = data;
            }
        } );

        // Sets the starting tint, gray because both fields are empty; the watchers added next keep
        // it current after each edit.
        updateSendButtonTint();

        subjectInput.addTextChangedListener( new InputTextWatcher( subjectInput ) );
        messageInput.addTextChangedListener( new InputTextWatcher( messageInput ) );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
            case android.R.id.home:
                // The up arrow closes this screen the same way the system back action would.
                finish();
                return true;
        }
        return super.onOptionsItemSelected( item );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The page view is logged on every resume, not only on first display.
        AnalyticsTracker.getInstance().trackPageView( Page.PAGE_CREATE_CONVERSATION );
    }
}
