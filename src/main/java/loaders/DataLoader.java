package loaders;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Base of the app's loaders: loads in the background, keeps the last result for the screen, and
 * loads again when the data layer reports that its data changed (notifyChanged).
 */
public abstract class DataLoader<D> extends AsyncTaskLoader<D> {

    private static final Set<DataLoader<?>> STARTED = Collections.newSetFromMap(new WeakHashMap<DataLoader<?>, Boolean>());

    private D data;
    private boolean loaded;

    protected DataLoader(Context context) {
        super(context);
    }

    /**
     * Every started loader of the given type loads again. Safe to call from any thread.
     */
    public static void notifyChanged(Context context, final Class<?> type) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<DataLoader<?>> loaders;
                synchronized (STARTED) {
                    loaders = new ArrayList<>(STARTED);
                }
                for (DataLoader<?> loader : loaders) {
                    if (type.isInstance(loader)) {
                        loader.onContentChanged();
                    }
                }
            }
        });
    }

    @Override
    protected void onStartLoading() {
        synchronized (STARTED) {
            STARTED.add(this);
        }
        if (loaded) {
            deliverResult(data);
        }
        if (takeContentChanged() || !loaded) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void deliverResult(D result) {
        data = result;
        loaded = true;
        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onReset() {
        onStopLoading();
        synchronized (STARTED) {
            STARTED.remove(this);
        }
        data = null;
        loaded = false;
    }
}
