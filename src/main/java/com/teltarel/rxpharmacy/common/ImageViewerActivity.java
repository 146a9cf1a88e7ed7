/*
 * Opens the image URL from the intent in a full-screen ImageView through Glide. A spinner shows
 * while the image loads and an error message appears if it fails. When an authorization header is
 * given, the URL is wrapped in a GlideUrl carrying it, so Glide sends the header with the request.
 * Without one, the bare string is loaded. The listener only toggles the two views and returns
 * false, so Glide still handles the result on the target itself.
 */
package com.teltarel.rxpharmacy.common;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pocketrx.family_drug20160922095111.R;

import app.ui.BaseToolbarActivity;

/**
 * Shows one image full screen, such as a message attachment. The image is fetched with the given
 * Authorization header when there is one.
 */
public class ImageViewerActivity extends BaseToolbarActivity {

    /**
     * Intent extra keys for the image address and the optional Authorization header value.
     */
    public static final String EXTRA_IMAGE_URL = "rxpharmacy.common.EXTRA_IMAGE_URL";
    public static final String EXTRA_AUTHORIZATION_HEADER = "rxpharmacy.common.EXTRA_AUTHORIZATION_HEADER";

    private View loadingSpinner;
    private View errorMessage;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_image_viewer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.image_viewer_title);
        // The back arrow finishes this screen.
        toolbar.setNavigationIcon(R.drawable.vector_icon_back_arrow_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView imageView = (ImageView) findViewById(R.id.image_preview);
        loadingSpinner = findViewById(R.id.loading_spinner);
        errorMessage = findViewById(R.id.error_message);

        String url = getIntent().getStringExtra(EXTRA_IMAGE_URL);
        String authorizationHeader = getIntent().getStringExtra(EXTRA_AUTHORIZATION_HEADER);
        // An empty or absent header value loads the bare URL string, with no headers added.
        Object image = TextUtils.isEmpty(authorizationHeader) ? url
                : new GlideUrl(url, new LazyHeaders.Builder().addHeader("Authorization", authorizationHeader).build());

        // Shown before the request starts. Both listener callbacks hide it again.
        loadingSpinner.setVisibility(View.VISIBLE);
        // Glide.with(this) ties the request to this activity's lifecycle, so it stops when the
        // activity is destroyed.
        Glide.with(this).load(image)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        loadingSpinner.setVisibility(View.GONE);
                        errorMessage.setVisibility(View.VISIBLE);
                        // Returning false lets Glide apply its own failure handling to the target
                        // as well.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        loadingSpinner.setVisibility(View.GONE);
                        // Returning false lets Glide put the drawable into the ImageView itself.
                        return false;
                    }
                })
                .into(imageView);
    }
}
