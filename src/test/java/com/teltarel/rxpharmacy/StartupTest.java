package com.teltarel.rxpharmacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pocketrx.family_drug20160922095111.R;
import com.teltarel.rxpharmacy.search.SearchActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import testsupport.StubService;
import testsupport.Ui;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartupTest {
    @Rule
    public StubService service = new StubService();

    @Test
    public void launcherSearchPickShowsHomeTabs() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        SearchActivity search = openSearch(main);
        RecyclerView list = search(search, "60601");
        Ui.waitUntil("results", () -> list.getChildCount() > 0);
        assertTrue(texts(list).contains("Maple Street Pharmacy Downtown"));
        list.getChildAt(0).performClick();
        Ui.waitUntil("search closes", search::isFinishing);
        View nav = main.findViewById(R.id.bottomNav);
        Ui.waitUntil("home tabs", () -> nav.isShown() && texts(main.getWindow().getDecorView()).contains("Maple Street Pharmacy"));
        ImageView logo = main.findViewById(R.id.logo);
        Ui.waitUntil("logo", () -> logo.getDrawable() != null);
        assertTrue(new File(main.getFilesDir(), "logo").exists());
        assertEquals(Color.parseColor("#1565C0"), ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
    }

    @Test
    public void postalCodeWithoutPharmaciesSaysSo() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SearchActivity search = openSearch(main);
        search(search, "10001");
        TextView empty = search.findViewById(R.id.empty_state);
        Ui.waitUntil("empty state", empty::isShown);
        assertEquals(search.getString(R.string.search_no_results), empty.getText().toString());
    }

    static SearchActivity openSearch(MainActivity main) {
        Intent[] next = new Intent[1];
        Ui.waitUntil("search", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(SearchActivity.class.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(SearchActivity.class, next[0]).setup().get();
    }

    static RecyclerView search(SearchActivity search, String postalCode) {
        ((EditText) search.findViewById(R.id.input)).setText(postalCode);
        search.findViewById(R.id.search_button).performClick();
        return search.findViewById(R.id.location_list);
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
