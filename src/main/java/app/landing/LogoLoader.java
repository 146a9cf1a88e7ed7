/*
 * Shows a pharmacy logo in an ImageView, keeping a downloaded copy in a single cached file named
 * "logo". bind skips work when the view's tag already holds the logo URL. Otherwise it loads the
 * cached file, or first downloads it through FileDownloadRequest on the shared request queue.
 * loadFromFile shows the file with Glide and falls back to loading the URL directly when there is
 * no file or the file fails to load. Each successful path tags the view with the URL and notifies
 * a LogoListener activity. A URL that differs from the current tag deletes the cached file and
 * sets logoChanged, which makes file loads bypass Glide's memory cache; saveState and restoreState
 * carry that flag across recreation.
 */
package app.landing;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.pocketrx.family_drug20160922095111.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import app.model.Pharmacy;
import com.android.volley.VolleyError;

import java.io.File;

import api.FileDownloadRequest;
import api.RequestQueueManager;

/**
 * Downloads and loads the logo for a logo view, and saves and restores
 * whether the logo has changed.
 */
public class LogoLoader {
    /**
     * Glide requests made with the application context follow the application's lifecycle, not an
     * activity's.
     */
    private Context appContext;
    private ImageView logoView;
    /**
     * Set once a different URL replaces a tagged logo; only the constructor and restoreState can
     * set it back to false.
     */
    private boolean logoChanged;

    public LogoLoader(Context context, ImageView logoView) {
        this.appContext = context.getApplicationContext();
        this.logoView = logoView;
        logoChanged = false;
    }

    /**
     * Removing the tag makes the next bind treat the view as unbound, so it neither skips the load
     * nor counts as a logo change that deletes the cached file.
     */
    private void clearLogo() {
        logoView.setBackground(null);
        logoView.setTag(R.id.url_key, null);
    }

    /**
     * Notifies only when the view's own context is an activity that implements LogoListener and is
     * not finishing; any other host is skipped silently.
     */
    private void notifyListener() {
        Context context = logoView.getContext();
        if (!(context instanceof  LogoListener)) {
            return;
        }
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        if (activity.isFinishing()) {
            return;
        }
        LogoListener listener = (LogoListener) context;
        listener.onLogoReady();
    }

    private void loadUrl(final String url) {
        // An empty URL still notifies, so the listener hears that loading ended even though
        // nothing was shown.
        if (TextUtils.isEmpty(url)) {
            notifyListener();
            return;
        }
        Glide.with(appContext)
                .load(url)
                .listener(new RequestListener<Drawable>() {

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        notifyListener();
                        // Clearing the tag after a failure lets a later bind with the same URL try
                        // again instead of returning early.
                        clearLogo();
                        // Returning false lets Glide go on to its target's normal failure
                        // handling.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        notifyListener();
                        // Tag the view
                        logoView.setTag(R.id.url_key, url);
                        return false;
                    }
        }).into(logoView);
    }

    private void loadFromFile(final String url, File file) {
        // A missing file, whether from a failed download or null, goes straight to the network
        // URL.
        if (file == null || !file.exists() ) {
            loadUrl(url);
        } else {
            final String loadUrl = url;
            Glide.with(appContext)
                    .load(file)
                    .skipMemoryCache(logoChanged)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Fall back to loading from the URL. Glide starts no load from inside its
                            // own callback, so the fallback is posted.
                            logoView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // loadUrl does its own notifying and tagging, so this failure
                                    // branch calls neither.
                                    loadUrl(loadUrl);
                                }
                            });
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            notifyListener();
                            // Tag the view
                            logoView.setTag(R.id.url_key, loadUrl);
                            return false;
                        }
                    }).into(logoView);
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        // A null bundle, as on first creation, keeps the current flag.
        if (savedInstanceState == null) {
            return;
        }
        logoChanged = savedInstanceState.getBoolean("landing.EXTRA_LOGO_CHANGED_KEY", false);
    }

    public void saveState(Bundle outState) {
        // Same key that restoreState reads.
        outState.putBoolean("landing.EXTRA_LOGO_CHANGED_KEY", logoChanged); // Persist for logoChanged
    }

    /**
     * Example: the first bind with URL A on an untagged view downloads the file if it is missing
     * and then shows it. A second bind with A returns at the tag check. A bind with B finds tag A,
     * sets logoChanged, deletes the file and downloads B.
     */
    public void bind(Pharmacy theme) {
        if (logoView == null) {
            return;
        }
        if (theme == null) {
            clearLogo();
            return;
        }
        final String url = theme.getLogoUrl();
        if (TextUtils.isEmpty(url)) {
            clearLogo();
            return;
        }
        // Check if tag has been set for this logo view and matches url
        String tag = (String) logoView.getTag(R.id.url_key);
        if(url.equals(tag)) {
            return;
        }
        // One fixed file name serves as the single cache slot for every logo.
        File f = FileDownloadRequest.getFile(appContext, "logo");
        if (tag != null) {
            logoChanged = true; // Changed logo
            // Deleting forces the exists check below to fail, so the new logo is downloaded
            // instead of showing the old file.
            f.delete();
        }
        if (f.exists()) {
            loadFromFile(url, f);
        } else {
            // Download and save to cache
            FileDownloadRequest request = new FileDownloadRequest(appContext, url,
                    "logo", new FileDownloadRequest.FileDownloadListener() {
                @Override
                public void onError(VolleyError error) {
                    // A download error passes no file, so loadFromFile falls straight back to
                    // loading the URL.
                    loadFromFile(url, null);
                }

                @Override
                public void onSuccess(File file) {
                    loadFromFile(url, file);
                }
            });
            // The download runs through the shared queue; the listener calls loadFromFile later,
            // when it completes.
            RequestQueueManager.getInstance().addRequest(appContext, request);
        }
    }
}
