/*
 * Shows one conversation's messages and lets the user send text or a single image attachment.
 * Three loaders feed it: an account (id 13), the conversation and its profile (id 10), and a
 * message cursor (id 12) that is the only source for the list adapter. Network fetches run through
 * fetchMessages, started by user scrolls, account or conversation changes, and a ten-second poll;
 * the fetchInProgress flag keeps them from overlapping. Attachments from the gallery or camera are
 * written to one fixed file, previewed with Glide, and uploaded before any typed text is sent. The
 * awaitingSend flag makes the next cursor load scroll to the newest message.
 */
package com.teltarel.rxpharmacy.inbox;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pocketrx.family_drug20160922095111.R;

import app.telemetry.AnalyticsTracker;

import api.AttachmentUploader;
import api.JsonRequest;
import api.CreateMessageRequest;
import api.GetMessagesRequest;
import api.MessageViewedRequest;
import api.RequestQueueManager;

import app.device.DeviceSupport;

import app.analytics.events.AppEvent;
import app.analytics.events.NetworkEvent;
import app.analytics.events.Page;
import app.analytics.events.UserEvent;

import app.db.GlideRequests;

import loader.AccountLoader;
import loader.AppStateHolder;
import loader.ConversationNotifier;

import app.model.Account2;
import app.model.Conversation;
import app.model.Profile;
import app.model.Selection;

import com.android.volley.VolleyError;

import tracking.ActionTracker;
import tracking.MessageTracker;
import tracking.ProfileValueField;
import app.analytics.contexts.SessionConfig;

import app.inbox.ui.Counter;
import app.inbox.ui.MessageAdapter;

import app.ui.DialogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fragment displaying all messages in a conversation
 */
public class MessageListFragment extends Fragment {

    private RecyclerView messageList;

    /**
     * Shown when the conversation has no messages to display.
     */
    private View emptyState;

    /**
     * Its visibility doubles as the in-flight marker for text sends, and it is the anchor view
     * passed to DialogUtils for errors.
     */
    private View loadingSpinner;

    private EditText messageInput;

    private View sendButton;

    private View addImageButton;

    private View imagePreviewContainer;

    private ImageView imagePreview;

    private View cancelAttachButton;

    private FrameLayout imagePreviewHolder;

    private View imageSendingContainer;

    private View sendContainer;

    private MessageAdapter messageAdapter;

    /**
     * Application context stored in onAttach; loaders, requests and Glide use it, so none of them
     * keeps the attaching activity.
     */
    private Context context;

    /**
     * Id the loaders and requests target; it is set only through setConversation, and fetches do
     * nothing while it is null.
     */
    private String conversationId;

    /**
     * Profile half of the loaded Selection; trackPendingView waits for it, and sends read its
     * default location id for analytics.
     */
    private Profile conversationInfo;

    /**
     * Conversation half of the loaded Selection; its profile id is the recipient for text sends,
     * and image and viewed requests need it to be non-null.
     */
    private Conversation thread;

    /**
     * Account from loader 13; while it is null, every fetch and send returns without making a
     * request.
     */
    private Account2 profile;

    /**
     * Shared analytics contexts for click and open events; the thread loader fills in profile and
     * location ids once they are known.
     */
    private MessageTracker messageTrackingData;

    private ProfileValueField threadTrackingData;

    private ActionTracker conversationTrackingData;

    /**
     * Created in startPolling and shut down when the view is destroyed or the activity is gone.
     */
    private ScheduledThreadPoolExecutor pollExecutor;

    /**
     * Fallback title used by updateTitle when the loaded conversation has no subject.
     */
    private String title;

    /**
     * Passed to each GetMessagesRequest; it is recreated with every new view.
     */
    private Counter fetchState;

    /**
     * True only after Glide has shown the preview, so sends never upload an image that failed to
     * load.
     */
    private boolean hasAttachment = false;

    /**
     * Absolute path of the single reusable attachment file, set by createAttachmentFile.
     */
    private String attachmentPath;

    /**
     * True between writing a new attachment file and building its Glide request, so that load
     * bypasses a memory-cached image from the same path.
     */
    private boolean attachmentPending = false;

    /**
     * Set when a send starts; the next message cursor load scrolls to the bottom and clears it.
     * Error paths clear it so a later reload does not jump.
     */
    private boolean awaitingSend = false;

    /**
     * Re-armed on attach and resume so the open event is sent once, after the conversation profile
     * has loaded.
     */
    private boolean pendingViewTrack;

    /**
     * Blocks a second fetch while one is pending; both response paths reset it.
     */
    private boolean fetchInProgress;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The application context outlives this fragment's activity, which matters because polling
        // and requests can finish after detach.
        this.context = context.getApplicationContext();
        messageTrackingData = new MessageTracker();
        threadTrackingData = new ProfileValueField();
        conversationTrackingData = new ActionTracker();
        // Arms the open event for the first Selection load after attach.
        pendingViewTrack = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_message_list, container, false);
        // A fresh Counter for each view, so fetch state from a destroyed view is not reused.
        fetchState = new Counter();
        bindViews(rootView);
        // Reset here so a flag left true by a request still pending when the previous view was
        // torn down cannot block every new fetch.
        fetchInProgress = false;

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pollExecutor != null) {
            // shutdown cancels the periodic poll; onActivityCreated builds a new executor when the
            // view comes back.
            pollExecutor.shutdown();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loaders start only here, after onCreateView has built messageAdapter, because their
        // callbacks write to it.
        getLoaderManager().initLoader(
                13,
                null,
                new LoaderManager.LoaderCallbacks<Account2>() {
                    @Override
                    public Loader<Account2> onCreateLoader(int id, Bundle args) {
                        return new AccountLoader(context);
                    }

                    @Override
                    public void onLoadFinished(Loader<Account2> loader, Account2 data) {
                        // Compares account ids so a reload of the same account does not fetch
                        // again. For example, old null and new "a1" refreshes, "a1" then "a1" does
                        // not, and new null does not.
                        Account2 oldProfile = profile;
                        String oldId = oldProfile == null ? null : profile.getAccountId();

                        String newId = null;
                        if (data != null) {
                            newId = data.getAccountId();
                        }
                        boolean shouldRefresh = newId == null ? false : !newId.equals(oldId);
                        // The profile is replaced even when it is null, so later fetches and sends
                        // stop until an account loads.
                        profile = data;

                        messageAdapter.setMailbox(profile);

                        if (shouldRefresh) {
                            refreshMessages();
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<Account2> loader) {

                    }
                }
        );
        // Both loaders read conversationId when created; setConversation restarts them through
        // initLoaders when the id changes.
        getLoaderManager().initLoader(10, null, threadLoaderCallbacks);
        getLoaderManager().initLoader(12, null, messagesLoaderCallbacks);
        // Polling begins with the loaders; the first poll runs ten seconds later.
        startPolling();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 33 comes from the gallery picker. It needs RESULT_OK and a returned URI, whose
        // content is then copied into the attachment file.
        if (requestCode == 33) {
            if (data == null || resultCode != Activity.RESULT_OK) {
                return;
            }
            copyAttachmentFromUri(data.getData());
        } else if (requestCode == 34) {
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }
            showImagePreview();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Arms the open event again, but it fires only when the thread loader next delivers,
        // because only that callback calls trackPendingView.
        pendingViewTrack = true;
        AnalyticsTracker.getInstance()
                .trackPageView(Page.PAGE_MESSAGE_LIST);
    }

    /**
     * Sets the conversation id for this fragment
     */
    public void setConversation(String conversationId, String title) {
        // Only a non-null id that differs from the current one reloads. Passing "c1" twice reloads
        // once, while title and tracking still update each time; passing null reloads nothing.
        boolean hasNewId = conversationId == null ? false : !conversationId.equals(this.conversationId);

        this.conversationId = conversationId;
        this.title = title;
        conversationTrackingData.setConversationId(conversationId);
        if (hasNewId) {
            // Clearing first stops the previous conversation's messages and title from showing
            // while the restarted loaders and fetch run.
            clearMessages();
            initLoaders();
            refreshMessages();
        }
    }

    /**
     * Updates the title shown in the header bar,
     * falling back to the saved title when none is given.
     *
     * @param title to apply
     */
    private void updateTitle(String title) {
        // Returns quietly when the host is not an AppCompatActivity or has no support action bar.
        FragmentActivity activity = getActivity();
        if (!(activity instanceof AppCompatActivity)) {
            return;
        }
        AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        // Falls back from the argument to the saved title, then to the string resource. With null
        // and a saved "Refills", "Refills" shows; with both empty, messages_title shows.
        if (TextUtils.isEmpty(title)) {
            title = this.title;
        }

        if (TextUtils.isEmpty(title)) {
            actionBar.setTitle(R.string.messages_title);
        } else {
            actionBar.setTitle(title);
        }
    }

    /**
     * Clears messages from the list
     */
    private void clearMessages() {
        // Passing null reverts the bar to the saved title or the default text.
        updateTitle(null);
        // Swapping in a null cursor empties the adapter until loader 12 delivers the new
        // conversation.
        messageAdapter.swapCursor(null);
    }

    /**
     * Copies data from the source stream to the destination stream
     */
    private void copyStream(InputStream src, OutputStream dest) throws IOException {
        // A null stream copies nothing, so the target file stays empty and the preview load fails.
        if (src == null || dest == null) {
            return;
        }

        // Copies in 1024-byte chunks and writes only the count read, so a 2500-byte image goes as
        // 1024, 1024 and 452 bytes with no padding.
        byte[] data = new byte[1024];
        int read;
        while ((read = src.read(data)) != -1) {
            dest.write(data, 0, read);
        }
    }

    /**
     * Copies the attached file from the passed URI to the attachment file
     */
    private void copyAttachmentFromUri(Uri uri) {
        // createAttachmentFile deletes the previous attachment and marks a new one pending before
        // any bytes arrive.
        File out = createAttachmentFile();

        try (InputStream fileReader = context.getContentResolver().openInputStream(uri);
             FileOutputStream fileWriter = new FileOutputStream(out)) {
            copyStream(fileReader, fileWriter);
        } catch (IOException ignored) {
            // On a read or write failure an error is shown, yet the preview is still attempted
            // below; an empty or partial file then goes through Glide's failure callback, which
            // hides the preview.
            DialogUtils.showError(getActivity(), loadingSpinner, R.string.image_transfer_error);
        }

        showImagePreview();
    }

    /**
     * Creates location where attached file will be held
     *
     * @return handle to file to be created
     */
    private File createAttachmentFile() {
        // Every attachment, from gallery or camera, reuses this one file name in the app's
        // external pictures folder, so only one attachment exists at a time.
        File out = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "attachment_file");
        // Creates the pictures folder if needed; deleting the old file keeps stale bytes from
        // showing if the new write fails.
        out.getParentFile().mkdirs();
        out.delete();

        attachmentPending = true;
        attachmentPath = out.getAbsolutePath();
        return out;
    }

    /**
     * Launches activity for user to select an image attachment
     */
    private void launchGalleryPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        // The chooser has a null title; the result returns with code 33 to onActivityResult.
        startActivityForResult(Intent.createChooser(intent, null), 33);
    }

    /**
     * Removes the sending image overlay
     */
    private void hideImageSendingOverlay() {
        // Undoes showSendingOverlay; the overlay container's visibility is also the guard against
        // duplicate uploads.
        imagePreviewHolder.setForeground(null);
        imageSendingContainer.setVisibility(View.GONE);
    }

    /**
     * Retrieve references to views and setup initial state
     */
    private void bindViews(View view) {
        if (view == null) {
            return;
        }

        // Casts assume the layout's view types; a mismatch throws ClassCastException here.
        messageList = (RecyclerView) view.findViewById(R.id.message_list);
        emptyState = view.findViewById(R.id.empty_state);
        loadingSpinner = view.findViewById(R.id.loading_spinner);
        messageInput = (EditText) view.findViewById(R.id.message_input);
        sendButton = view.findViewById(R.id.send_button);
        addImageButton = view.findViewById(R.id.add_image_button);
        imagePreviewContainer = view.findViewById(R.id.image_preview_container);
        imagePreview = (ImageView) view.findViewById(R.id.image_preview);
        cancelAttachButton = view.findViewById(R.id.cancel_attach_button);
        imagePreviewHolder = (FrameLayout) view.findViewById(R.id.image_preview_holder);
        imageSendingContainer = view.findViewById(R.id.image_sending_container);
        sendContainer = view.findViewById(R.id.send_container);

        LinearLayoutManager layout = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        // Content fills from the bottom of the list, so a short conversation sits next to the
        // input.
        layout.setStackFromEnd(true);
        messageList.setLayoutManager(layout);
        messageAdapter = new MessageAdapter();
        messageList.setAdapter(messageAdapter);

        // swallow clicks on the send container
        sendContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // no-op
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance()
                        .trackUnstructuredEventWithContexts(
                                UserEvent.userSendMessageClick,
                                messageTrackingData,
                                threadTrackingData,
                                conversationTrackingData,
                                AnalyticsTracker.getInstance().buildSessionConfig()
                        );
                // sendTextMessage also starts the image upload when an attachment is ready.
                sendTextMessage();
            }
        });

        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance()
                        .trackUnstructuredEventWithContexts(
                                UserEvent.userAddAttachmentClick,
                                messageTrackingData,
                                threadTrackingData,
                                conversationTrackingData
                        );
                showAttachmentOptions();
            }
        });

        cancelAttachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance()
                        .trackUnstructuredEventWithContexts(
                                UserEvent.userCancelAttachmentClick,
                                messageTrackingData,
                                threadTrackingData,
                                conversationTrackingData
                        );
                // Only hides the preview and drops the flag; the file stays on disk until the next
                // attachment replaces it.
                hasAttachment = false;
                imagePreviewContainer.setVisibility(View.GONE);
            }
        });

        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(-1) is false at the top of the list, so reaching the top
                // refreshes with the spinner; fetchInProgress absorbs repeated scroll events.
                if (!recyclerView.canScrollVertically(-1)) {
                    refreshMessages();
                }
            }
        });
    }

    /**
     * Moves image preview to visible state after loading attachment
     */
    private void showImagePreview() {
        // The flag stays false until Glide reports the image ready, so a send pressed mid-load
        // uploads nothing.
        hasAttachment = false;
        if (TextUtils.isEmpty(attachmentPath)) {
            return;
        }
        // Hidden but laid out until the image is ready, so the user never sees an empty frame.
        imagePreviewContainer.setVisibility(View.INVISIBLE);
        // Disk caching is off because the same path is rewritten for each attachment; the memory
        // cache is skipped when a new file was just written.
        GlideRequests.with(context)
                .load(attachmentPath)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(attachmentPending)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                                boolean isFirstResource) {
                        // Returning false lets Glide go on with its own failure handling for the
                        // target.
                        imagePreview.setBackground(null);
                        hasAttachment = false;
                        imagePreviewContainer.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        // This callback is the only place hasAttachment becomes true.
                        hasAttachment = true;
                        imagePreviewContainer.setVisibility(View.VISIBLE);

                        AnalyticsTracker.getInstance()
                                .trackPageView(Page.PAGE_INBOX_ATTACHMENT_SEND_PREVIEW);
                        return false;
                    }
                })
                .into(imagePreview);

        // Reset once the request is built, so only the first load after a new file bypasses the
        // memory cache.
        attachmentPending = false;
    }

    /**
     * Track a delayed page view when this data is available
     */
    private void trackPendingView() {
        // Waits for conversationInfo so the event carries the profile and location ids the thread
        // loader sets, and sends at most once per arming.
        if (!pendingViewTrack || conversationInfo == null) {
            return;
        }

        AnalyticsTracker.getInstance()
                .trackStructuredEventWithContexts(
                        AppEvent.inboxMessageListOpen,
                        AnalyticsTracker.getInstance().buildSessionConfig(),
                        messageTrackingData,
                        threadTrackingData,
                        conversationTrackingData
                );
        pendingViewTrack = false;
    }

    /**
     * Requests the camera permission, showing a rationale when needed
     */
    private void requestCameraPermission() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // No rationale is shown on the first request or after a permanent denial, so the
        // permission is asked for directly; code 2 returns to onRequestPermissionsResult.
        if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            requestPermissions(permissions, 2);
            return;
        }

        // This is normally true after a user has denied the permission
        View.OnClickListener requestListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog action can run much later, so the activity is checked again before
                // requesting.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                requestPermissions(permissions, 2);
            }
        };
        DialogUtils.showAction(activity, loadingSpinner, R.string.inbox_camera_permission_rationale, requestListener);
    }

    /**
     * Sends a MessageViewedRequest for the current conversation
     *
     * @param attachId id returned by the message fetch
     */
    private void sendAttachmentMessage(String attachId) {
        FragmentActivity activity = getActivity();
        // Any missing account, conversation or activity, or an empty id, means no request; a fetch
        // whose response id is null therefore sends nothing.
        if (activity == null || profile == null || thread == null || TextUtils.isEmpty(attachId)) {
            return;
        }
        if (TextUtils.isEmpty(thread.getConversationId())) {
            return;
        }

        // Sends a viewed request for the loaded thread and the id from fetchMessages; both
        // callbacks ignore the outcome.
        MessageViewedRequest request = new MessageViewedRequest(
                activity,
                profile,
                thread,
                attachId,
                new JsonRequest.ResponseListener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        return;
                    }

                    @Override
                    public void onError(VolleyError error) {
                        return;
                    }
                }
        );
        RequestQueueManager.getInstance().addRequest(context, request);
    }


    /**
     * Fetches messages, showing the loading spinner
     */
    private void refreshMessages() {
        // The spinner version, used for user scrolls and for account, conversation and post-upload
        // refreshes; polling calls fetchMessages(false).
        fetchMessages(true);
    }

    private void fetchMessages(boolean showProgress) {
        FragmentActivity activity = getActivity();
        if (activity == null || profile == null || conversationId == null) {
            return;
        }

        // A second caller during a pending fetch returns at once, so a poll landing mid-refresh is
        // dropped, not queued.
        if (fetchInProgress) {
            return;
        }
        fetchInProgress = true;

        if (showProgress) {
            loadingSpinner.setVisibility(View.VISIBLE);
        }

        // The listener receives only an id; the list itself redraws through cursor loader 12,
        // which is the adapter's only data source.
        GetMessagesRequest messagesRequest = new GetMessagesRequest(
                activity,
                profile,
                conversationId,
                fetchState,
                new JsonRequest.ResponseListener<String>() {
                    @Override
                    public void onResponse(String attachmentId) {
                        fetchInProgress = false;
                        // Both paths hide the spinner whether or not this fetch showed it.
                        hideLoadingSpinner();
                        sendAttachmentMessage(attachmentId);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        fetchInProgress = false;
                        hideLoadingSpinner();
                        awaitingSend = false;
                    }
                });
        RequestQueueManager.getInstance().addRequest(context, messagesRequest);
    }

    /**
     * Uploads the attached image to the current conversation
     */
    private void sendImageAttachment() {
        Activity activity = getActivity();
        // Every input must be present and the preview loaded; otherwise sendTextMessage carries on
        // with the text alone.
        if (activity == null || profile == null || TextUtils.isEmpty(conversationId) || !hasAttachment || thread == null) {
            return;
        }
        // A visible sending overlay means an upload is already running, so repeated taps return
        // here.
        if (imageSendingContainer.getVisibility() == View.VISIBLE) {
            return;
        }
        showSendingOverlay();

        // New tracking objects per send freeze the ids at send time; this local profile shadows
        // the field, which is why the uploader gets this.profile.
        final MessageTracker message = new MessageTracker().setProfileId(thread.getProfileId());
        final ProfileValueField profile = new ProfileValueField();
        final SessionConfig session = AnalyticsTracker.getInstance().buildSessionConfig();
        final ActionTracker conversation = new ActionTracker().setConversationId(conversationId);
        if (conversationInfo != null) {
            profile.setLocationId(conversationInfo.getDefaultLocationId());
        }
        // The next cursor load after this send scrolls to the newest message.
        awaitingSend = true;

        new AttachmentUploader(
                context,
                this.profile,
                new File(attachmentPath),
                conversationId,
                new JsonRequest.ResponseListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // On success the preview closes and the event records the returned message
                        // id, then a refresh picks up the new message.
                        hideImageSendingOverlay();
                        hasAttachment = false;
                        imagePreviewContainer.setVisibility(View.GONE);
                        conversation.setMessageId(response);
                        AnalyticsTracker.getInstance()
                                .trackEndEventWithContexts(NetworkEvent.sendAttachment, message, profile, session, conversation);
                        refreshMessages();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // On failure the overlay lifts but hasAttachment stays true, so the same
                        // image can be sent again.
                        hideImageSendingOverlay();
                        awaitingSend = false;
                        showSendFailure();
                        AnalyticsTracker.getInstance()
                                .trackStartEventWithContexts(NetworkEvent.sendAttachment, message, profile, session, conversation);

                    }
                }).upload();
    }

    /**
     * Sends a text message to the assigned conversation
     */
    private void sendTextMessage() {
        // With an attachment, the upload starts first and the text send goes on independently;
        // empty text then returns below, so an image-only send still uploads.
        if (hasAttachment) {
            sendImageAttachment();
        }

        FragmentActivity activity = getActivity();
        if (activity == null || profile == null || conversationId == null || thread == null) {
            return;
        }

        String toEmail = thread.getProfileId();
        String message = messageInput.getText().toString();
        // The recipient is the thread's profile id; an empty one or empty input sends nothing.
        if (TextUtils.isEmpty(toEmail) || TextUtils.isEmpty(message)) {
            return;
        }

        // handle fast, multiple clicks while request already in-flight
        if (loadingSpinner.getVisibility() == View.VISIBLE) {
            return;
        }
        // Marks a text send as in flight until either callback hides it.
        loadingSpinner.setVisibility(View.VISIBLE);

        final MessageTracker messageData = new MessageTracker().setProfileId(toEmail);
        final ProfileValueField profileData = new ProfileValueField();
        final SessionConfig sessionData = AnalyticsTracker.getInstance().buildSessionConfig();
        // This local copy shadows the shared field, so the message id set on success stays out of
        // the shared tracking context.
        final ActionTracker conversationTrackingData = new ActionTracker().setConversationId(conversationId);
        if (conversationInfo != null) {
            profileData.setLocationId(conversationInfo.getDefaultLocationId());
        }
        awaitingSend = true;

        CreateMessageRequest messageRequest = new CreateMessageRequest(
                activity,
                profile,
                conversationId,
                toEmail,
                message,
                new JsonRequest.ResponseListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideLoadingSpinner();
                        // The input clears only on success, so failed text stays for a retry.
                        messageInput.setText("");
                        conversationTrackingData.setMessageId(response);
                        AnalyticsTracker.getInstance()
                                .trackEndEventWithContexts(
                                        NetworkEvent.createMessage,
                                        profileData,
                                        messageData,
                                        sessionData,
                                        conversationTrackingData
                                );
                    }

                    @Override
                    public void onError(VolleyError error) {
                        hideLoadingSpinner();
                        awaitingSend = false;
                        AnalyticsTracker.getInstance()
                                .trackStartEventWithContexts(
                                        NetworkEvent.createMessage,
                                        profileData,
                                        messageData,
                                        sessionData,
                                        conversationTrackingData
                                );
                        showSendFailure();
                    }
                });
        RequestQueueManager.getInstance().addRequest(context, messageRequest);
    }

    /**
     * Hide the loading spinner if it's showing
     */
    protected void hideLoadingSpinner() {
        // Hides unconditionally, including when a fetch ends while a text send is still pending.
        loadingSpinner.setVisibility(View.GONE);
    }

    /**
     * Restarts the thread and message loaders
     */
    private void initLoaders() {
        // restartLoader throws away the old loaders, so onCreateLoader runs again and reads the
        // new conversationId.
        getLoaderManager().restartLoader(10, null, threadLoaderCallbacks);
        getLoaderManager().restartLoader(12, null, messagesLoaderCallbacks);
    }

    /**
     * Loader callbacks for the selected conversation
     */
    LoaderManager.LoaderCallbacks<Selection> threadLoaderCallbacks = new LoaderManager.LoaderCallbacks<Selection>() {
        @Override
        public Loader<Selection> onCreateLoader(int id, Bundle args) {
            // Reads the field when created, so a changed id takes effect only after restartLoader.
            return new ConversationNotifier(context, conversationId);
        }

        @Override
        public void onLoadFinished(Loader<Selection> loader, Selection selection) {
            // Selection gives the Conversation through getAccount and the Profile through
            // getPharmacy; either may be null.
            thread = selection.getAccount();
            conversationInfo = selection.getPharmacy();
            String userId = null;
            if (conversationInfo != null) {
                // The default location id becomes the adapter's user id, and it is null when no
                // profile loaded.
                userId = conversationInfo.getDefaultLocationId();
                // send contextual information when available
                messageTrackingData.setProfileId(conversationInfo.getProfileId());
                threadTrackingData.setLocationId(userId);
            }
            messageAdapter.setUserId(userId);

            // Runs after the tracking fields above are set, so the open event carries them.
            trackPendingView();

            String title = null;
            if (thread != null) {
                // The subject becomes the title; a null thread or subject falls back through
                // updateTitle.
                title = thread.getSubject();
            }

            updateTitle(title);
        }

        @Override
        public void onLoaderReset(Loader<Selection> loader) {
            // no-op
        }
    };

    /**
     * Show messages related to the currently selected conversation
     */
    LoaderManager.LoaderCallbacks<Cursor> messagesLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new AppStateHolder(context, conversationId);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Each new cursor replaces the adapter's data; this is how fetched and sent messages
            // reach the list.
            messageAdapter.swapCursor(data);
            // Only the first load after a send scrolls, because scrollToBottom clears the flag.
            if (awaitingSend) {
                scrollToBottom();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            messageAdapter.swapCursor(null);
        }
    };

    /**
     * Handles refreshing message list every ten seconds
     */
    private void startPolling() {
        // A single background thread; scheduleWithFixedDelay waits ten seconds after each run ends
        // before the next.
        pollExecutor = new ScheduledThreadPoolExecutor(1);
        pollExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                // With no activity the executor shuts itself down, so polling stops once the
                // fragment is detached.
                if (activity == null) {
                    if (pollExecutor != null) {
                        pollExecutor.shutdown();
                    }
                    return;
                }
                // fetchMessages touches views and unsynchronised fields, so it is moved onto the
                // UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fetchMessages(false);
                    }
                });
            }
        }, 10, 10, TimeUnit.SECONDS);
    }

    /**
     * Scrolls the message view to the last item
     */
    private void scrollToBottom() {
        awaitingSend = false;
        // Scrolls to the last index: 25 messages means position 24.
        int msgCount = messageAdapter.getItemCount();
        messageList.scrollToPosition(msgCount - 1);
    }

    /**
     * Dims the image preview and displays a sending status overlay
     */
    private void showSendingOverlay() {
        // The gray foreground dims the preview under the sending status.
        ColorDrawable backgroundColor = new ColorDrawable(
                context.getResources().getColor(R.color.darker_gray_overlay)
        );
        imagePreviewHolder.setForeground(backgroundColor);
        imageSendingContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Displays an alert notifying the user their message could not be sent
     */
    private void showSendFailure() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Silently does nothing once detached, since callbacks may arrive after the activity is
        // gone.
        DialogUtils.showError(activity, loadingSpinner, R.string.send_message_failure);
    }

    /**
     * Loads the camera app to use for taking pictures
     */
    private void launchCamera() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Without the permission it asks first; a grant comes back through
        // onRequestPermissionsResult, which calls this method again.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
            return;
        }

        Intent callCameraApplicationIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // With no app that can take a photo nothing happens; only then is the attachment file
        // created.
        if (callCameraApplicationIntent.resolveActivity(activity.getPackageManager()) != null) {
            File out = createAttachmentFile();
            // The content URI lets the camera app write into the private attachment file; the
            // result returns with code 34.
            Uri uri = FileProvider.getUriForFile(context, "com.pocketrx.family_drug20160922095111.fileprovider", out);
            callCameraApplicationIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(callCameraApplicationIntent, 34);
        }
    }

    /**
     * Opens a popup displaying available options for attachments
     */
    public void showAttachmentOptions() {
        Activity activity = getActivity();
        // A null preview means the view is not bound yet, so there is nowhere to show a chosen
        // image.
        if (activity == null || activity.isFinishing() || imagePreview == null) {
            return;
        }

        // Devices without a camera skip the menu and go straight to the gallery.
        if (!DeviceSupport.hasCamera(context)) {
            launchGalleryPicker();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(R.string.image_capture_dialog_title);
        builder.setItems(R.array.image_capture_dialog_items, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int position) {
                // Positions follow the order of image_capture_dialog_items: 0 takes a photo, 1
                // picks from the gallery.
                switch (position) {
                    case 0:
                        AnalyticsTracker.getInstance()
                                .trackUnstructuredEventWithContexts(
                                        UserEvent.userTakePhotoClick,
                                        messageTrackingData,
                                        threadTrackingData,
                                        conversationTrackingData
                                );
                        launchCamera();
                        break;
                    case 1:
                        AnalyticsTracker.getInstance()
                                .trackUnstructuredEventWithContexts(
                                        UserEvent.userChoosePhotoClick,
                                        messageTrackingData,
                                        threadTrackingData,
                                        conversationTrackingData
                                );
                        launchGalleryPicker();
                        break;
                    default:
                        // no-op
                }
            }
        });
        // Cancel and dismiss only close the dialog; nothing is tracked or changed.
        builder.setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                return;
            }
        });
        final AlertDialog dialog = builder.create();
        // must be called before the dialog is shown
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnCancelListener(new Dialog.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                return;
            }
        });
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 2 comes from requestCameraPermission. An empty result, as when the request is
            // interrupted, counts as a denial.
            case 2:
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                    return;
                }

                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                        android.R.style.Theme_Material_Light_Dialog);
                // The denial dialog explains the rationale and offers only OK; the user must start
                // the camera again to be asked again.
                builder.setTitle(R.string.camera_permission_rejected_dialog_title)
                        .setMessage(R.string.inbox_camera_permission_rationale)
                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        return; // no-op
                                    }
                                });
                final AlertDialog dialog = builder.create();
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                    }
                });
                dialog.show();
                break;
            default:
                // Other request codes go to the base class unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
