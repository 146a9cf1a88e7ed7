/*
 * Hosts a MessageListFragment declared in its layout and hands it a conversation id and optional
 * subject from the intent extras. The static start helpers build that intent and do nothing when
 * the id is empty or the activity is null. The toolbar shows a white-tinted chevron as the home
 * indicator, and pressing it closes the activity.
 */
package com.teltarel.rxpharmacy.inbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.pocketrx.family_drug20160922095111.R;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import app.ui.BaseToolbarActivity;

public class MessageListActivity extends BaseToolbarActivity {

    /**
     * Passes a null subject, so no subject extra is added.
     */
    public static void start(Activity activity, String conversationId) {
        startWithSubject(activity, conversationId, null);
    }

    public static void startWithSubject(Activity activity, String conversationId, String subject) {
        if (TextUtils.isEmpty(conversationId) || null == activity) {
            return;
        }

        Intent intent = new Intent(activity, MessageListActivity.class);
        intent.putExtra("rxpharmacy.inbox.CONVERSATION_ID", conversationId);
        // The subject extra is added only when non-empty; otherwise the fragment receives null
        // from getStringExtra.
        if (!TextUtils.isEmpty(subject)) {
            intent.putExtra("rxpharmacy.inbox.SUBJECT", subject);
        }
        activity.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_message_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.messages_title);
        loadConversationFromIntent();
        setupHomeIcon();
    }

    private void loadConversationFromIntent() {
        Intent intent = getIntent();
        if (null == intent) {
            return;
        }

        // The fragment comes from the layout, not a transaction; if it is absent, the intent is
        // ignored and nothing is set.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.message_list_frag);
        if (null == fragment) {
            return;
        }

        // The extras are read with the same keys that startWithSubject writes. An intent built
        // elsewhere without them yields null values.
        String conversationId = intent.getStringExtra("rxpharmacy.inbox.CONVERSATION_ID");
        String subject = intent.getStringExtra("rxpharmacy.inbox.SUBJECT");
        // The cast relies on message_list_frag being a MessageListFragment.
        MessageListFragment messageListFragment = (MessageListFragment) fragment;
        messageListFragment.setConversation(conversationId, subject);
    }

    private void setupHomeIcon() {
        ActionBar actionBar = getSupportActionBar();
        if (null == actionBar) {
            return;
        }

        // If the drawable can't be loaded, the method returns before enabling home-as-up, so no
        // home button is shown.
        Drawable homeIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.vector_icon_chevron_left_black, null);
        if (null == homeIcon) {
            return;
        }

        int color = getResources().getColor(android.R.color.white);
        // Wrapping through DrawableCompat lets setTint take effect across platform versions before
        // the icon is installed.
        homeIcon = DrawableCompat.wrap(homeIcon);
        DrawableCompat.setTint(homeIcon, color);
        actionBar.setHomeAsUpIndicator(homeIcon);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes this activity instead of navigating to a declared parent, so the user
        // returns to whichever screen started it.
        if (android.R.id.home == item.getItemId()) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
