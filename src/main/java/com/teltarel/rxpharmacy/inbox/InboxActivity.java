/*
 * Hosts the InboxFragment declared in its layout and hands it the profile ID from the launching
 * intent. createIntent and start are the ways in, and both refuse a null activity or an empty
 * profile ID.
 */
package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pocketrx.family_drug20160922095111.R;

import app.ui.BaseToolbarActivity;

import androidx.fragment.app.Fragment;

public class InboxActivity extends BaseToolbarActivity
{
    /**
     * Returns null for an empty profile ID or a null activity, so callers must check the result
     * before using it.
     */
    public static Intent createIntent( Activity activity, String profileId )
    {
        if ( TextUtils.isEmpty( profileId ) || activity == null )
            return null;

        Intent intent = new Intent( activity, InboxActivity.class );
        intent.putExtra( "rxpharmacy.inbox.PROFILE_ID", profileId );
        return intent;
    }

    public static void start( Activity activity, String profileId )
    {
        Intent intent = createIntent( activity, profileId );
        if ( TextUtils.isEmpty( profileId ) || activity == null || intent == null )
            return;

        activity.startActivity( intent );
    }

    private void applyProfileFilter()
    {
        Intent intent = getIntent();
        if ( intent == null )
            return;

        // The ID is passed only when inbox_frag is an InboxFragment; otherwise the extra is
        // ignored.
        Fragment fragment = getSupportFragmentManager().findFragmentById( R.id.inbox_frag );
        if ( !( fragment instanceof InboxFragment ) )
            return;

        // Null when the extra is missing; the value is passed on unchanged.
        String profileId = intent.getStringExtra( "rxpharmacy.inbox.PROFILE_ID" );
        ( (InboxFragment)fragment ).setProfileId( profileId );
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_inbox;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setToolbarTitle( R.string.messages_title );

        applyProfileFilter();
    }
}
