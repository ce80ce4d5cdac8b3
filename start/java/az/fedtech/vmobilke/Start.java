/*
 * Host.prepare must run before Host.launch. The activity that launch returns is laid out at a
 * fixed 1080×1920, walked for its visible texts and drawn into a bitmap, so the output depends on
 * no real display.
 */
package az.fedtech.vmobilke;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android's launcher does, under Robolectric (Host.launch), signing in as the
 * first user of the VK stand-in's data, and waits for the home screen's list and name. Prints the
 * texts of the last window and writes it to target/screen.png. Not a test: run it with the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host.prepare();
        Activity activity = Host.launch(1001);
        // The home screen fills its list and name after it opens, so it is dumped only once both
        // are set; any other screen is dumped at once.
        if (activity instanceof MainActivity) {
            MainActivity main = (MainActivity) activity;
            Host.waitFor(() -> main.audiosList.getAdapter() != null && main.userName.length() > 0);
        }
        View window = activity.getWindow().getDecorView();
        // No device sizes this window, so it is measured and laid out explicitly; without this the
        // views would have zero size and draw nothing.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(window);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws; the quality of 100 is
        // ignored for lossless PNG.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to target/screen.png");
    }

    private static void printTexts(View view) {
        // A hidden view skips its whole subtree, so a visible TextView inside a GONE layout is not
        // printed; empty texts are skipped too.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
