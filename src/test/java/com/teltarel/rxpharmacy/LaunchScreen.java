package com.teltarel.rxpharmacy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;

import com.pocketrx.family_drug20160922095111.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import testsupport.Steps;
import testsupport.StubService;
import testsupport.Ui;

/**
 * Not a test: the README's run. Starts the app from its launcher on a phone-sized screen with the
 * web service stand-in running and saves what it shows to target/screen.png. With
 * -Dpostal=60601 it searches that postal code, picks the first pharmacy and saves the home screen;
 * with -Dtab=menuRefills (a bottom-bar item id) it opens that tab first.
 * Run: mvn -B -q test -Dtest=LaunchScreen [-Dpostal=60601] [-Dtab=menuMore]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchScreen {
    @Rule
    public StubService service = new StubService();

    @Test
    public void saveScreen() throws Exception {
        MainActivity main = Steps.open(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Intent next = Steps.nextIntent();
        Activity shown = Steps.open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        String postal = System.getProperty("postal");
        if (!TextUtils.isEmpty(postal)) {
            StartupTest.pickFirst(shown, postal);
            Ui.waitUntil("home", () -> main.findViewById(R.id.bottomNav).isShown());
            shown = main;
            String tab = System.getProperty("tab");
            if (!TextUtils.isEmpty(tab)) {
                ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.bottomNav))
                        .setSelectedItemId(main.getResources().getIdentifier(tab, "id", main.getPackageName()));
            }
        }
        for (int i = 0; i < 30; i++) {
            Ui.idle();
        }
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // A dialog is a window of its own: it is drawn centred over a dimmed screen.
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File file = new File("target", "screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
