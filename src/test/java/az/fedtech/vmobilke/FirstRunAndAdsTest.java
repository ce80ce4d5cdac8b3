/*
 * Checks the one-time download hint, the rate prompt on the third start and the fullscreen ad that
 * follows every seventh drawer pick. Whether the hint may show depends on the "packages" entry put
 * into Host.vk.state(): the hint appears only when that list holds this app's package. settle
 * gives late answers time to arrive before a test asserts that nothing showed.
 */
package az.fedtech.vmobilke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class FirstRunAndAdsTest extends AppCase {

    /** Lets a second pass, time for the packages list to come and be read. */
    private static void settle() throws Exception {
        int[] ticks = {0};
        // The count sits in an array because the lambda may only capture an effectively final
        // variable; the condition holds on the 21st check.
        Host.waitFor(() -> ++ticks[0] > 20);
    }

    private static void listPackages(Object packages) throws Exception {
        Host.vk.state().put("packages", packages);
    }

    private static String hintTitle() throws Exception {
        // The hint is a MaterialDialog, while the rate and ad dialogs checked below are
        // AlertDialogs.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString();
    }

    @Test
    public void downloadHintShowsOnTheFirstSignedInStartOnly() throws Exception {
        signedIn(1001);
        assertEquals("Помощник", hintTitle());
        Dialog hint = ShadowDialog.getLatestDialog();
        signedIn(1001);
        settle();
        // The second start shows no new dialog, so the latest is still the first hint.
        assertSame(hint, ShadowDialog.getLatestDialog());
    }

    @Test
    public void anUnlistedPackageOrAMalformedListShowsNoHintAndKeepsItForLater() throws Exception {
        listPackages(new JSONArray().put("com.example.player"));
        signedIn(1001);
        settle();
        listPackages("none");
        signedIn(1001);
        settle();
        // Neither an unlisted package nor the string "none" in place of a list brings the hint.
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        listPackages(new JSONArray().put("az.fedtech.vmobilke"));
        signedIn(1001);
        // Those starts did not use up the hint: once the package is listed, it shows.
        assertEquals("Помощник", hintTitle());
    }

    @Test
    public void rateDialogShowsOnTheThirdSignedInStart() throws Exception {
        // An empty package list keeps the hint from showing.
        listPackages(new JSONArray());
        signedIn(1001);
        signedIn(1001);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        signedIn(1001);
        assertEquals("Rate this app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void theSeventhClickBringsAFullscreenAdAndStartsTheCountAgain() throws Exception {
        listPackages(new JSONArray());
        MainActivity main = signedIn(1001);
        for (int i = 0; i < 6; i++) drawer(main, R.id.popular_audios);
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Each drawer pick counts; six picks leave no ad.
        assertEquals(6, Ads.clickCount);
        drawer(main, R.id.follow);
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("StartApp", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The seventh pick shows the ad dialog and resets the count to 0.
        assertEquals(0, Ads.clickCount);
    }

    @Test
    public void aClosedHomeScreenRequestsNoMoreFullscreenAds() throws Exception {
        listPackages(new JSONArray());
        MainActivity main = signedIn(1001);
        Host.waitFor(() -> main.userAvatar.getDrawable() != null); // the avatar's answer is in
        close(main);
        // Seven is the count that brought an ad in the previous test; its staying at 7 shows the
        // closed screen made no request.
        Ads.clickCount = 7;
        settle();
        assertEquals(7, Ads.clickCount);
    }
}
