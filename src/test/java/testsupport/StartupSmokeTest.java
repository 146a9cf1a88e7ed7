package testsupport;

import static org.robolectric.Shadows.shadowOf;

import com.teltarel.rxpharmacy.MainActivity;
import com.teltarel.rxpharmacy.search.SearchActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupSmokeTest {
    @Rule
    public StubService service = new StubService();

    @Test
    public void launcherOpensSearchWithoutPharmacy() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitUntil("search", () -> {
            android.content.Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && SearchActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }
}
