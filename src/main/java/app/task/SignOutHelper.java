/*
 * Signs the user out in stages. It broadcasts a local sign-out action and cancels pending
 * cancelable network requests. It then hands AsyncRunner two callbacks: one wipes all database
 * data and reloads the profile, and the other notifies the listener, sends the AccountId tag with
 * a null value and clears the refill session's profile id. Both stages are synchronized on the
 * helper instance, so for one helper they never run at the same time.
 */
package app.task;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import app.db.RxDatabaseHelper;
import app.db.RxDatabaseQueries;

import loaders.ProfileLoader;

import refill.RefillSession;

import api.RequestQueueManager;

import navigation.NotificationHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.async.AsyncRunner;

import callback.Callback;

public class SignOutHelper {
    public interface SignOutListener {
        public void onSignedOut();
    }

    private Context context;
    /**
     * Optional; the one-argument constructor leaves it null, and onSignOutComplete checks for
     * that.
     */
    private SignOutListener listener;

    public SignOutHelper(Context aContext) {
        this(aContext, null);
    }

    public SignOutHelper(Context aContext, SignOutListener aListener) {
        context = aContext.getApplicationContext();
        listener = aListener;
    }

    protected synchronized Void clearLocalData() {
        SQLiteDatabase db = RxDatabaseHelper.getInstance(context).getWritableDatabase();
        RxDatabaseQueries.deleteAllData(db);
        ProfileLoader.load(context);
        return null;
    }

    public void signOut() {
        Intent intent = new Intent("rxpharmacy.SIGN_OUT_ACTION");
        // Receivers are told about the sign-out before request cancellation and data clearing are
        // started.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        RequestQueueManager.getInstance().cancelCancelableRequests(context);

        // Clear data in the background, then notify when finished
        AsyncRunner.execute(
                new Callback() {
                    @Override
                    public void run() {
                        clearLocalData();
                    }
                },
                new Callback() {
                    @Override
                    public void run() {
                        onSignOutComplete();
                    }
                }
        );
    }

    protected synchronized void onSignOutComplete() {
        if (listener != null) {
            listener.onSignedOut();
        }

        NotificationHelper.sendTag("AccountId", null);
        RefillSession.getInstance().setProfileId(null);
    }
}
