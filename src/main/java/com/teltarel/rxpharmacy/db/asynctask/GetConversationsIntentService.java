/*
 * Loads the stored account and its profiles from the local database on the JobIntentService worker
 * thread, then adds one conversations request per profile to the shared request queue. enqueueWork
 * is the entry point, onHandleWork reads the data, and processConversations sends the requests,
 * returning early when there is nothing to send.
 */
package com.teltarel.rxpharmacy.db.asynctask;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import app.db.RxDatabaseHelper;
import app.db.RxDatabaseQueries;

import app.inbox.ui.Counter;

import app.model.Account2;
import app.model.Profile;

import api.GetConversationsRequest;
import api.JsonRequest;
import api.RequestQueueManager;

import app.ui.AppUtils;

import com.android.volley.VolleyError;

import androidx.core.app.JobIntentService;

import java.util.ArrayList;

public class GetConversationsIntentService extends JobIntentService
{
    public static void enqueueWork( Context context )
    {
        // Every call passes this class with the same job ID, so all work lands in this one
        // service; the empty Intent carries no data because everything needed is read from the
        // database.
        enqueueWork( context, GetConversationsIntentService.class, 1843, new Intent() );
    }

    @Override
    protected void onHandleWork( Intent intent )
    {
        Context context = getApplicationContext();

        SQLiteDatabase database = RxDatabaseHelper.getInstance( context ).getReadableDatabase();
        Account2 user = RxDatabaseQueries.loadAccount( database );
        ArrayList<Profile> profiles = RxDatabaseQueries.loadProfilesForAccount( database, user );

        processConversations( context, user, profiles );
    }

    // Queues a conversations request for every profile of the stored account
    private void processConversations( Context context, Account2 user, ArrayList<Profile> profiles )
    {
        // A missing context, no stored account or an empty profile list means no request is queued
        // at all.
        if ( context == null || user == null || AppUtils.isEmptyCollection( profiles ) )
            return;

        for ( Profile profile : profiles )
        {
            // A null entry in the list is skipped alone, so the remaining profiles still get their
            // requests.
            if ( profile == null )
                continue;

            // Each profile gets its own Counter passed into its request, so no counter is shared
            // between profiles.
            Counter counter = new Counter();

            GetConversationsRequest request = new GetConversationsRequest( context, user, profile, counter, new JsonRequest.ResponseListener<Void>()
            {
                @Override
                public void onResponse( Void response )
                {

                }

                @Override
                public void onError( VolleyError error )
                {

                }
            } );

            RequestQueueManager.getInstance().addRequest( context, request );
        }
    }
}
