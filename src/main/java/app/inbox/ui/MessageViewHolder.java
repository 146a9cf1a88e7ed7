/*
 * Binds one inbox message to a recycler row. bind() reads the message state, sets the text, links
 * and bubble side, shows or hides the text, attachment, survey, action and unknown-message panels,
 * and starts the image loads. Attachments load through Glide with an Authorization header built
 * from the bound account, and the placeholder, spinner and error views switch between loading,
 * error and loaded states. Click listeners are set once in the constructor and read the
 * messageData and account fields stored by the latest bind(), so they act on whatever message the
 * row shows now. The three tracker objects are refilled on each bind and passed as analytics
 * contexts when survey or soft-update clicks are tracked.
 */
package app.inbox.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.text.util.LinkifyCompat;
import androidx.recyclerview.widget.RecyclerView;

import api.RequestUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.teltarel.rxpharmacy.common.ImageViewerActivity;
import com.teltarel.rxpharmacy.inbox.MessageWebActivity;
import com.pocketrx.family_drug20160922095111.R;

import app.analytics.events.UserEvent;

import java.util.regex.Pattern;

import app.model.Account2;
import app.model.Action;
import app.model.InboxMessage;
import app.model.MessageState;

import app.telemetry.AnalyticsTracker;

import tracking.ActionTracker;
import tracking.MessageTracker;
import tracking.ProfileValueField;

public class MessageViewHolder extends RecyclerView.ViewHolder {
    // Matches phone-number-like digit sequences so they can be linked with "tel:".
    private static final Pattern PHONE_PATTERN = Pattern.compile("((?:\\(\\d{3}\\)|\\d{3})[\\t\\p{Zs}.\\-]?\\d{3}[\\t\\p{Zs}.\\-]?\\d{4})", Pattern.CASE_INSENSITIVE);
    /**
     * Application context, used for resources and Glide so image loads are not tied to the hosting
     * activity's lifecycle.
     */
    private Context appContext;

    /**
     * Replaced on each bind() and read later by the click handlers and attachment loading; either
     * field may be null.
     */
    private Account2 account;
    private InboxMessage messageData;

    private ViewGroup messageContainer;
    private ViewGroup imageContainer;
    private TextView messageText;
    private TextView timeText;
    private ImageView imageView;
    private View imagePlaceholder;
    private View imageSpinner;
    private TextView imageMessage;
    private View imagePlaceholderIcon;
    private View surveyContainer;
    private TextView actionTitle;
    private TextView actionText;
    private ImageView actionImage;
    private View unknownErrorContainer;
    private View backupContainer;
    private TextView backupText;
    private View openButton;
    private View softUpdateContainer;
    private TextView softUpdateMessage;
    private View softUpdateButton;
    /**
     * These analytics contexts live as long as the holder; bind() overwrites their ids for the
     * current message instead of creating new objects.
     */
    private MessageTracker messageTracker;
    private ProfileValueField profileValueField;
    private ActionTracker actionTracker;

    public MessageViewHolder(View view) {
        super(view);
        appContext = view.getContext().getApplicationContext();

        // Views are looked up once so bind() avoids repeated searches; a missing id gives null
        // here and fails only when that field is first used.
        messageContainer = (ViewGroup)view.findViewById(R.id.messageContainer);
        imageContainer = (ViewGroup)view.findViewById(R.id.image_container);
        messageText = (TextView)view.findViewById(R.id.message);
        timeText = (TextView)view.findViewById(R.id.time);
        imageView = (ImageView)view.findViewById(R.id.image);
        imagePlaceholder = view.findViewById(R.id.image_placeholder);
        imageSpinner = view.findViewById(R.id.image_loading_spinner);
        imageMessage = (TextView)view.findViewById(R.id.image_message);
        imagePlaceholderIcon = view.findViewById(R.id.image_placeholder_icon);
        surveyContainer = view.findViewById(R.id.survey_container);
        actionTitle = (TextView)view.findViewById(R.id.action_title);
        actionText = (TextView)view.findViewById(R.id.action_text);
        actionImage = (ImageView)view.findViewById(R.id.action_image);
        unknownErrorContainer = view.findViewById(R.id.unknown_message_error_container);
        backupContainer = view.findViewById(R.id.backupMessageContainer);
        backupText = (TextView)view.findViewById(R.id.backupText);
        openButton = view.findViewById(R.id.click_to_open_button);
        softUpdateContainer = view.findViewById(R.id.softUpdateContainer);
        softUpdateMessage = (TextView)view.findViewById(R.id.softUpdateMessage);
        softUpdateButton = view.findViewById(R.id.softUpdateButton);

        // Formatted once with the app name, because this text does not depend on the bound
        // message.
        softUpdateMessage.setText(appContext.getString(R.string.inbox_soft_update_message, appContext.getString(R.string.app_name)));

        messageTracker = new MessageTracker();
        profileValueField = new ProfileValueField();
        actionTracker = new ActionTracker();

        messageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                // Each handler needs an Activity to start screens, and it returns quietly when the
                // row has no message bound.
                if (!(context instanceof Activity) || messageData == null) {
                    return;
                }

                Activity activity = (Activity)context;
                if (messageData.isAttachment()) {
                    // A visible placeholder icon means showAttachmentError() ran last, so a tap
                    // retries the download; if the icon is hidden the image has loaded or is still
                    // loading, and the tap opens the full-screen viewer.
                    if (imagePlaceholderIcon.getVisibility() == View.VISIBLE) {
                        loadAttachment(messageData.getAttachmentContent());
                    } else {
                        openImageViewer(activity);
                    }
                }
            }
        });

        surveyContainer.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Context context = v.getContext();
                if(!(context instanceof Activity) || messageData == null) {
                    return;
                }

                Activity activity = (Activity)context;
                // The survey panel is also hidden by bind() for non-survey messages, but the flag
                // is checked again because the listener stays attached across rebinds.
                if (!messageData.isSurvey()) {
                    return;
                }
                Action action = messageData.getAction();
                if (action == null) {
                    return;
                }

                // The click is recorded with the three tracker contexts before the action runs, so
                // the event carries the ids set by the last bind().
                AnalyticsTracker.getInstance().trackUnstructuredEventWithContexts(
                        UserEvent.userSurveyCtaClick,
                        messageTracker, profileValueField, actionTracker
                );
                action.execute(activity);
            }

        });

        softUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Only an Activity is required here, because the soft-update link does not depend
                // on which message is bound.
                Context context = v.getContext();
                if (!(context instanceof Activity)) {
                    return;
                }

                AnalyticsTracker.getInstance().trackUnstructuredEventWithContexts(UserEvent.userSoftUpdateClick, messageTracker, profileValueField, actionTracker);

                Activity activity = (Activity)context;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.example.pharmacy"));
                activity.startActivity(intent);
            }
        });

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                if (!(context instanceof Activity) || messageData == null) {
                    return;
                }

                Activity activity = (Activity)context;
                // The web screen opens only when there is a non-empty backup URL; this button sits
                // in the backup panel, which bind() shows just in that case.
                String backupUrl = messageData.getBackupUrl();
                if (TextUtils.isEmpty(backupUrl)) {
                    return;
                }

                MessageWebActivity.start(activity, backupUrl);
            }
        });
    }

    private void openImageViewer(Activity activity) {
        if (messageData == null) {
            return;
        }

        // A URL and the attachment flag are both required. The viewer gets the raw URL plus the
        // same kind of Authorization header used for the inline load, so it can fetch the
        // protected image on its own.
        String url = messageData.getAttachmentContent();
        if (TextUtils.isEmpty(url) || !messageData.isAttachment()) {
            return;
        }

        String authorizationHeader = RequestUtils.buildAuthHeader(appContext, account);

        //Populate the "extra" values in the intent when we create it.
        Intent editIntent = new Intent(activity, ImageViewerActivity.class);
        // These extra keys are plain strings, so they must match by name on the receiving side.
        editIntent.putExtra("rxpharmacy.common.EXTRA_IMAGE_URL", url);
        editIntent.putExtra("rxpharmacy.common.EXTRA_AUTHORIZATION_HEADER", authorizationHeader);

        activity.startActivity(editIntent);
    }

    private void loadActionImage(String url) {
        // The view is hidden first so a recycled row does not show the previous message's action
        // image while the new one loads; with an empty URL, any pending Glide request on the view
        // is cleared instead.
        actionImage.setVisibility(View.INVISIBLE);
        if (TextUtils.isEmpty(url)) {
            Glide.with(appContext).clear(actionImage);
            return;
        }

        Glide.with(appContext).load(url)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        actionImage.setBackground(null);
                        actionImage.setVisibility(View.INVISIBLE);
                        // Returning false lets Glide go on with its default handling of the target
                        // after this callback.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // The image becomes visible only once a drawable is ready.
                        actionImage.setVisibility(View.VISIBLE);
                        return false;
                    }
                })
                .into(actionImage);
    }

    private void loadAttachment(String url) {
        // All attachment views are reset to a bare placeholder and any earlier request on
        // imageView is cancelled, so a late result for the previously bound message cannot land in
        // this row.
        imagePlaceholder.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.INVISIBLE);
        imagePlaceholderIcon.setVisibility(View.GONE);
        imageSpinner.setVisibility(View.GONE);
        imageMessage.setVisibility(View.GONE);
        Glide.with(appContext).clear(imageView);

        // With no account or no URL, no authorized request can be made, so the error state shows
        // at once. bind() passes a null URL for messages without an attachment, which ends here
        // inside a container it has hidden.
        if(account == null || TextUtils.isEmpty(url)) {
            showAttachmentError();
            return;
        }

        String authorizationHeader = RequestUtils.buildAuthHeader(appContext, account);
        // An empty header is treated the same as a missing account.
        if(TextUtils.isEmpty(authorizationHeader)) {
            showAttachmentError();
            return;
        }

        // Wrapping the URL in GlideUrl with LazyHeaders makes Glide send the Authorization header
        // with the image request.
        GlideUrl urlWithHeaders = new GlideUrl(url, new LazyHeaders.Builder()
                .addHeader("Authorization", authorizationHeader)
                .build());
        // The spinner appears only after both checks pass, and stays until one of the callbacks
        // below replaces it.
        imageSpinner.setVisibility(View.VISIBLE);
        Glide.with(appContext).load(urlWithHeaders)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        showAttachmentError();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        showAttachmentImage();
                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * Error state: the placeholder, retry icon and failure text are shown. The container click
     * handler checks the icon's visibility to decide on a retry.
     */
    private void showAttachmentError() {
        imageView.setBackground(null);
        imageView.setVisibility(View.INVISIBLE);
        imageMessage.setText(R.string.attachment_load_failure);

        imagePlaceholder.setVisibility(View.VISIBLE);
        imagePlaceholderIcon.setVisibility(View.VISIBLE);
        imageSpinner.setVisibility(View.GONE);
        imageMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Loaded state: only the image is visible, and the hidden icon makes the next tap open the
     * viewer.
     */
    private void showAttachmentImage() {
        imageView.setVisibility(View.VISIBLE);

        imagePlaceholder.setVisibility(View.GONE);
        imagePlaceholderIcon.setVisibility(View.GONE);
        imageSpinner.setVisibility(View.GONE);
        imageMessage.setVisibility(View.GONE);
    }

    /**
     * Outgoing messages align right and the rest align left. The form margin goes on the edge the
     * bubble aligns to and the item spacing on the opposite edge: outgoing gets rightMargin =
     * form_horizontalMargin and leftMargin = message_item_horizontalSpacing, and incoming swaps
     * them.
     */
    private void applyBubbleLayout(boolean outgoingMessage) {
        Resources res = appContext.getResources();

        int horizontalMargin = res.getDimensionPixelSize(R.dimen.form_horizontalMargin);
        int horizontalSpacing = res.getDimensionPixelSize(R.dimen.message_item_horizontalSpacing);

        int gravity = outgoingMessage ? Gravity.RIGHT : Gravity.LEFT;
        int rightMargin;
        int leftMargin;
        if (outgoingMessage) {
            rightMargin = horizontalMargin;
            leftMargin = horizontalSpacing;
        } else {
            rightMargin = horizontalSpacing;
            leftMargin = horizontalMargin;
        }

        // The casts assume the parents: these three panels sit in a FrameLayout and the two text
        // views in a LinearLayout, so any other parent throws ClassCastException.
        FrameLayout.LayoutParams mcParams = (FrameLayout.LayoutParams)messageContainer.getLayoutParams();
        mcParams.gravity = gravity;
        mcParams.rightMargin = rightMargin;
        mcParams.leftMargin = leftMargin;
        // Setting the params back is what makes the view lay out again with the changed gravity
        // and margins.
        messageContainer.setLayoutParams(mcParams);

        LinearLayout.LayoutParams ttParams = (LinearLayout.LayoutParams)timeText.getLayoutParams();
        ttParams.gravity = gravity;
        timeText.setLayoutParams(ttParams);

        LinearLayout.LayoutParams mtParams = (LinearLayout.LayoutParams)messageText.getLayoutParams();
        mtParams.gravity = gravity;
        messageText.setLayoutParams(mtParams);

        FrameLayout.LayoutParams mbParams = (FrameLayout.LayoutParams)backupContainer.getLayoutParams();
        mbParams.gravity = gravity;
        mbParams.rightMargin = rightMargin;
        mbParams.leftMargin = leftMargin;
        backupContainer.setLayoutParams(mbParams);

        LinearLayout.LayoutParams mbtParams = (LinearLayout.LayoutParams)backupText.getLayoutParams();
        mbtParams.gravity = gravity;
        backupText.setLayoutParams(mbtParams);

        FrameLayout.LayoutParams mesParams = (FrameLayout.LayoutParams)unknownErrorContainer.getLayoutParams();
        mesParams.gravity = gravity;
        mesParams.rightMargin = rightMargin;
        mesParams.leftMargin = leftMargin;
        unknownErrorContainer.setLayoutParams(mesParams);

        // One tint is shared by the text bubble, image frame and error panel, so all three match
        // the sender side; the backup panel keeps its own background.
        int colorResId = outgoingMessage ? R.color.inbox_outgoing_message_background : R.color.inbox_incoming_message_background;
        ColorStateList colorStateList = ColorStateList.valueOf(res.getColor(colorResId));

        messageText.setBackgroundTintList(colorStateList);
        imageContainer.setBackgroundTintList(colorStateList);
        unknownErrorContainer.setBackgroundTintList(colorStateList);
    }

    /**
     * Call this on every use of the row. Each view is set whether or not a value exists, because
     * recycled holders keep the previous message's state. A null messageState gives an empty,
     * left-aligned text row with the time label shown.
     */
    public void bind(Account2 account, MessageState messageState, String deviceId) {
        InboxMessage messageModel = messageState == null ? null : messageState.getMessage();
        this.account = account;
        this.messageData = messageModel;

        String profileId = null;
        String conversationId = null;
        String messageId = null;
        // These defaults describe an empty incoming text message and stay in place when
        // messageState or its message is null.
        String displayText = "";
        String createdDate = "";
        boolean outgoingMessage = false;
        boolean hasAttachment = false;
        String attachmentUrl = null;
        String actionTitle = "";
        String actionText = "";
        String actionImageUrl = null;
        boolean surveyMessage = false;
        boolean ctaMessage = false;
        String backupUrl = null;
        String backupText = null;
        boolean unknownMessage = false;
        if(messageModel != null) {
            profileId = messageModel.getProfileId();
            conversationId = messageModel.getConversationId();
            messageId = messageModel.getMessageId();
            displayText = messageModel.getDisplayText();
            createdDate = messageModel.formatCreatedDate(appContext, true);
            // isPatient() chooses the bubble side: patient messages are drawn as outgoing.
            outgoingMessage = messageModel.isPatient();
            hasAttachment = messageModel.isAttachment();
            attachmentUrl = messageModel.getAttachmentContent();
            surveyMessage = messageModel.isSurvey();
            ctaMessage = messageModel.isCallToAction();
            unknownMessage = messageModel.isUnknown();

            Action action = messageModel.getAction();
            if(action != null) {
                actionTitle = action.getActionTitle();
                actionText = action.getActionText();
                actionImageUrl = action.getActionPublicImageUrl();
            }
            backupUrl = messageModel.getBackupUrl();
            backupText = messageModel.getBackupText();
        }
        // The time label is hidden only when a state exists and reports it is not active.
        boolean showTimeLabel = messageState == null || messageState.isActive();

        // The trackers are refreshed before any click for this binding can fire; with no message
        // the ids become null, while the location id still gets deviceId.
        messageTracker.setProfileId(profileId);
        profileValueField.setLocationId(deviceId);
        actionTracker.setConversationId(conversationId).setMessageId(messageId);

        //Bind common items
        timeText.setText(createdDate);
        messageText.setText(displayText);

        // Linkify.ALL runs first, then a second pass adds tel: links for digit runs matching
        // PHONE_PATTERN in the same text.
        LinkifyCompat.addLinks(messageText, Linkify.ALL);
        //NOTE: phone-linkification is performed with LinkifyCompat
        LinkifyCompat.addLinks(messageText, PHONE_PATTERN, "tel:", null, null, null);

        applyBubbleLayout(outgoingMessage);

        // For example, an attachment message gets its image container VISIBLE and its text GONE.
        int imageViewVisibility = hasAttachment ? View.VISIBLE : View.GONE;
        int textMessageVisibility = hasAttachment ? View.GONE : View.VISIBLE;

        //- When an attachment is detected, the text message is hidden.
        //- When a call-to-action message is detected show the message
        //  only if it has text.
        if (ctaMessage) {
            // A call-to-action message with text such as "Refill now" shows its text even when it
            // also has an attachment; one with empty text hides it.
            textMessageVisibility = TextUtils.isEmpty(displayText) ? View.GONE : View.VISIBLE;
        }

        imageContainer.setVisibility(imageViewVisibility);
        messageText.setVisibility(textMessageVisibility);
        surveyContainer.setVisibility(surveyMessage ? View.VISIBLE : View.GONE);
        // Called on every bind, so the attachment views are reset even for rows without an
        // attachment.
        loadAttachment(attachmentUrl);

        //If the action object has text, bind the action to the card.
        actionTitle = TextUtils.isEmpty(actionTitle) ? "" : actionTitle;
        actionText = TextUtils.isEmpty(actionText) ? "" : actionText;
        this.actionTitle.setText(actionTitle);
        this.actionText.setText(actionText);
        loadActionImage(actionImageUrl);

        //Hide the visual elements if a value has not been set.
        this.actionTitle.setVisibility(TextUtils.isEmpty(actionTitle) ? View.GONE : View.VISIBLE);
        this.actionText.setVisibility(TextUtils.isEmpty(actionText) ? View.GONE : View.VISIBLE);

        //Configure the information panel that displays when a message
        //type is unknown.
        backupText = TextUtils.isEmpty(backupText) ? "" : backupText;
        backupUrl = TextUtils.isEmpty(backupUrl) ? "" : backupUrl;

        //Show the "backup" container if the unknown message has a backup url,
        //otherwise show the error container.
        boolean showBackup = unknownMessage && !TextUtils.isEmpty(backupUrl);
        boolean showError = unknownMessage && !showBackup;

        this.backupText.setText(backupText);
        backupContainer.setVisibility(showBackup ? View.VISIBLE : View.GONE);
        unknownErrorContainer.setVisibility(showError ? View.VISIBLE : View.GONE);
        // The normal container is hidden for unknown types, so the regular bubble, backup panel
        // and error panel never show together.
        messageContainer.setVisibility(unknownMessage ? View.GONE : View.VISIBLE);
        this.timeText.setVisibility(showTimeLabel ? View.VISIBLE : View.GONE);
    }
}
