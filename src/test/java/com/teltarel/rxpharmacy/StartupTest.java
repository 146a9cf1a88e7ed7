/*
 * Walks the first launch. A launcher start opens search, and a postal code search lists
 * pharmacies. Picking one closes search, and the main activity then shows the bottom tabs, the
 * pharmacy name, the logo and the toolbar colour. A cached logo that no longer decodes must be
 * loaded again, and a postal code with no pharmacies must show the empty state. search and
 * pickFirst are shared helpers that other tests reuse.
 */
package com.teltarel.rxpharmacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Steps.texts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pocketrx.family_drug20160922095111.R;
import com.teltarel.rxpharmacy.search.SearchActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.nio.file.Files;

import testsupport.Steps;
import testsupport.StubService;
import testsupport.Ui;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartupTest {
    @Rule
    public StubService service = new StubService();

    @Test
    public void launcherSearchPickShowsHomeTabs() throws Exception {
        MainActivity main = Steps.open(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        SearchActivity search = Steps.next(SearchActivity.class);
        RecyclerView list = search(search, "60601");
        // Results load asynchronously, so the list is polled until it has rows.
        Ui.waitUntil("results", () -> list.getChildCount() > 0);
        assertTrue(texts(list).contains("Maple Street Pharmacy Downtown"));
        list.getChildAt(0).performClick();
        Ui.waitUntil("search closes", search::isFinishing);
        View nav = main.findViewById(R.id.bottomNav);
        Ui.waitUntil("home tabs", () -> nav.isShown() && texts(main.getWindow().getDecorView()).contains("Maple Street Pharmacy"));
        ImageView logo = main.findViewById(R.id.logo);
        Ui.waitUntil("logo", () -> logo.getDrawable() != null);
        // The logo is cached in the app's files directory under the name logo.
        assertTrue(new File(main.getFilesDir(), "logo").exists());
        // The toolbar background is the pharmacy's primary colour, read as a ColorDrawable.
        assertEquals(Color.parseColor("#1565C0"), ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());

        // a cached logo that no longer decodes is fetched again from its address
        Files.write(new File(main.getFilesDir(), "logo").toPath(), "not an image".getBytes());
        // Robolectric accepts any bytes as image data by default; turning that off makes the
        // overwritten file fail to decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Dropping the Glide instance discards its memory cache, so the reopened screen cannot
        // show the image it decoded before.
        Glide.tearDown();
        ImageView reopened = Steps.open(MainActivity.class, null).findViewById(R.id.logo);
        Ui.waitUntil("logo from its address", () -> reopened.getDrawable() != null);
    }

    @Test
    public void postalCodeWithoutPharmaciesSaysSo() {
        Steps.open(MainActivity.class, null);
        SearchActivity search = Steps.next(SearchActivity.class);
        // The stub service finds no pharmacies for 10001.
        search(search, "10001");
        TextView empty = search.findViewById(R.id.empty_state);
        Ui.waitUntil("empty state", empty::isShown);
        assertEquals(search.getString(R.string.search_no_results), empty.getText().toString());
    }

    /**
     * Types the code, presses search and returns the results list, which callers must poll because
     * results arrive later.
     */
    static RecyclerView search(Activity search, String postalCode) {
        Steps.type(search, R.id.input, postalCode);
        search.findViewById(R.id.search_button).performClick();
        return search.findViewById(R.id.location_list);
    }

    /** Searches the postal code and picks the first pharmacy found. */
    static void pickFirst(Activity search, String postalCode) {
        RecyclerView list = search(search, postalCode);
        Ui.waitUntil("results", () -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
    }
}
