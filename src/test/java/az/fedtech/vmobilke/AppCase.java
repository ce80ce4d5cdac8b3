/*
 * Base class for the Robolectric screen tests: Host.prepare runs before each test and Host.reset
 * after it, so no state carries from one test to the next. Its static helpers drive the app as a
 * user would, from launch and drawer picks to dialog taps, then wait on or read what the screen
 * shows. Helpers that read rows lay the list out first, because a ListView has no child rows until
 * it is laid out.
 */
package az.fedtech.vmobilke;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs each test on a fresh host and VK stand-in, as the start does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    @Before
    public void prepare() throws Exception {
        Host.prepare();
    }

    @After
    public void reset() {
        Host.reset();
    }

    /** Starts the app from its launcher, signs in as user and waits for the home list. */
    static MainActivity signedIn(int user) throws Exception {
        MainActivity main = (MainActivity) Host.launch(user);
        // The adapter is set only once the first list has loaded, so waiting on it keeps tests
        // from reading an empty list.
        Host.waitFor(() -> main.audiosList.getAdapter() != null);
        return main;
    }

    /** Picks a drawer item and waits for the list it loads. */
    static void drawer(MainActivity main, int item) throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        Host.waitFor(() -> main.audiosList.getAdapter() != null);
    }

    /** The list's rows as "artist / m:ss | title", laid out as the screen shows them. */
    static List<String> rows(ListView list) {
        // Creates the child views for the adapter's items; without it getChildCount would be 0.
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The title view already holds "m:ss | title", giving rows such as "Кино / 4:47 |
            // Группа крови".
            rows.add(((TextView) row.findViewById(R.id.audio_artist)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.audio_title)).getText());
        }
        return rows;
    }

    static View row(ListView list, int position) {
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    /** Builds the activity the app opened last, as Android would. */
    static <T extends Activity> T opened(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // getNextStartedActivity pops intents in start order, so this fails when the app opened a
        // different screen first.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building with the captured intent passes its extras on to the new activity.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Closes the activity as Android does when the user leaves it. */
    static void close(Activity activity) {
        // Uses the controller that built the activity, read from the shadow's private "controller"
        // field, so the lifecycle runs pause, stop and destroy in that order.
        ReflectionHelpers.<ActivityController<?>>getField(shadowOf(activity), "controller").pause().stop().destroy();
    }

    /** Taps the item with this label in the open options dialog. */
    static void choose(String label) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView items = dialog.getRecyclerView();
        // The dialog's list has no view holders until it is measured and laid out; here it is 800
        // wide and up to 800 high.
        items.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        items.layout(0, 0, 800, items.getMeasuredHeight());
        // A label missing from the dialog gives index -1, a null view holder and a
        // NullPointerException.
        items.findViewHolderForAdapterPosition(dialog.getItems().indexOf(label)).itemView.performClick();
        // Lets the work posted by the click finish before the test checks its result.
        Host.idle();
    }
}
