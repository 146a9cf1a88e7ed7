package api;

import com.android.volley.toolbox.HurlStack;

/**
 * The HTTP stack behind the app's request queue.
 */
public class RxHttpStack extends HurlStack {
}
