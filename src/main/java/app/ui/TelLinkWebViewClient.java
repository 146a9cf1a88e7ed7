/*
 * WebViewClient that hands tel: links to the system dialer instead of loading them. Subclasses
 * supply the Activity used to start the dialer and may override onTelCallStarted to react once the
 * dialer opens.
 */
package app.ui;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public abstract class TelLinkWebViewClient extends WebViewClient{

    protected abstract Activity getActivity();

    /**
     * Called only when dialNumber actually started an activity.
     */
    protected void onTelCallStarted(){

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (uri == null) {
            return false;
        } else {
            String url = uri.toString();
            // Returning true stops the WebView from loading the tel: URL itself.
            if (url.startsWith("tel:")) {
                fixTelWebLinkInWebView(uri);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Also catches a load that finished on a tel: URL without going through the override
        // above.
        if (url.startsWith("tel:")){
            fixTelWebLinkInWebView(Uri.parse(url));
        }
    }

    private void fixTelWebLinkInWebView(Uri uri) {
        if(uri == null) return;
        Activity activity = getActivity();
        if(activity == null) return;
        if (AppUtils.dialNumber(activity, uri)){
            onTelCallStarted();
        }
    }

}
