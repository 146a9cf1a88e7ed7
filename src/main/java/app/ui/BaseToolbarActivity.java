package app.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import acceptConsent.ConfigLoader;

import com.pocketrx.family_drug20160922095111.R;

/**
 * Base activity that sets up the shared toolbar, applies theme colors, and reloads them via a loader.
 *
 * Concrete activities provide their layout and can hook into toolbar/menu lifecycle events.
 */

abstract public class BaseToolbarActivity extends AppCompatActivity {
    protected Context appContext;
    protected Toolbar toolbar;

    /**
     * Layout passed to setContentView in onCreate, before toolbar setup.
     */
    abstract protected int getLayoutResId();

    /**
     * Hook invoked after content is set but before the toolbar is attached; default no-op.
     */
    protected void beforeToolbarSetup() {
    }

    /**
     * Hook invoked after status bar color has been applied; default no-op.
     */
    protected void onStatusBarColorChanged(int statusBarColor) {
}

    /**
     * Hook for subclasses to add menu items; the result is combined with the default menu result.
     */
    protected boolean createExtraMenu(Menu menu) {
        return false;
    }

    /**
     * Hook invoked after toolbar text color has been applied; default no-op.
     */
    protected void onToolbarTextColorChanged(int textColor) {
}

    protected void applyToolbarColors() {
        Integer bgColor = ThemeColors.getInstance().getPrimaryColor();

        Integer textColor = ThemeColors.getInstance().getTitleTextColor();
        if (textColor == null)
            textColor = Color.WHITE;

        Integer statusBarColor = ThemeColors.getInstance().getStatusBarColor();

        // Colors are read before this check, but without a background color nothing is applied,
        // the status bar included, and neither hook fires.
        if (bgColor == null)
            return;

        toolbar.setBackgroundColor(bgColor);
        toolbar.setTitleTextColor(textColor);
        onToolbarTextColorChanged(textColor);

        // The status bar is recolored only when a derived color exists; otherwise the window keeps
        // its current one.
        if (statusBarColor != null) {
            getWindow().setStatusBarColor(statusBarColor);
            onStatusBarColorChanged(statusBarColor);
        }
    }

    /**
     * Inflates layout, sets up toolbar, and loads config to theme the toolbar.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cache application context for loaders
        appContext = getApplicationContext();

        // Set content view
        setContentView(getLayoutResId());

        // Debug builds allow any orientation
        if (BuildUtils.isDebugBuild(appContext)) {
            // Other builds keep the orientation declared for the activity.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // Setup toolbar
        toolbar = findViewById(R.id.toolbar);

        // Runs before setSupportActionBar, so subclasses can still adjust the toolbar before it
        // becomes the action bar.
        beforeToolbarSetup();
        setSupportActionBar(toolbar);
        // This first pass uses whatever colors are already held. The loader callback repeats it
        // once the config load finishes.
        applyToolbarColors();

        getSupportLoaderManager().initLoader(5, null,
                new LoaderManager.LoaderCallbacks<Void>() {
                    @Override
                    public Loader<Void> onCreateLoader(int id, Bundle args) {
                        return new ConfigLoader(appContext);
                    }

                    @Override
                    public void onLoaderReset(Loader<Void> loader) {
                    }

                    @Override
                    public void onLoadFinished(Loader<Void> loader, Void data) {
                        // The Void result carries nothing; only the refreshed theme colors matter.
                        applyToolbarColors();
                    }
                });
    }

    /**
     * Lets subclasses add menu items, then tints every item's icon with the title text color.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both the default implementation and the subclass hook always run
        boolean superResult = super.onCreateOptionsMenu(menu);
        boolean addedExtra = createExtraMenu(menu);
        boolean shouldDisplayMenu = superResult || addedExtra;

        // Fix the color of the menu items
        Integer color = ThemeColors.getInstance().getTitleTextColor();
        if (color == null)
            color = Color.WHITE;

        // retint icons
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Every item with an icon is retinted, including those from the default menu, using
            // white when no title text color is set.
            Drawable original = item.getIcon();
            if (original == null)
                continue;
            Drawable icon = DrawableCompat.wrap(original);
            DrawableCompat.setTint(icon, color);
            item.setIcon(icon);
        }

        return shouldDisplayMenu;
    }

    /**
     * Colours the toolbar title until the pharmacy colours are applied.
     */
    protected void setToolbarTint(int color) {
        toolbar.setTitleTextColor(color);
    }

    protected void setToolbarTitle(@StringRes int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        // Does nothing when no action bar is returned.
        if (actionBar == null)
            return;

        actionBar.setTitle(titleResId);
    }
}
