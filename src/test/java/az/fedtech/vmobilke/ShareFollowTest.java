/*
 * Checks that sharing posts a Play Store link to the signed-in user's wall, and that following
 * joins group 107539130 once and then reports the existing membership.
 */
package az.fedtech.vmobilke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ShareFollowTest extends AppCase {

    @Test
    public void shareReachesTheWall() throws Exception {
        MainActivity main = signedIn(1001);
        drawer(main, R.id.nav_share);
        assertEquals("Запись успешно опубликована на вашей стене", ShadowToast.getTextOfLatestToast());
        // The post lands asynchronously, so the test waits for the wall to fill.
        Host.waitFor(() -> wall(1001).length() > 0);
        assertTrue(wall(1001).getJSONObject(0).getString("message")
                .contains("https://play.google.com/store/apps/details?id=az.fedtech.vmobilke"));
    }

    @Test
    public void followJoinsOnceThenFindsTheMembership() throws Exception {
        MainActivity main = signedIn(1001);
        drawer(main, R.id.follow);
        Host.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Спасибо, что подписались на нашу группу \"Музыка ВМобилке\"", ShadowToast.getTextOfLatestToast());
        // After joining, the group's member list holds two ids.
        Host.waitFor(() -> Host.vk.state().getJSONObject("groups").getJSONArray("107539130").length() == 2);
        drawer(main, R.id.follow);
        Host.waitFor(() -> ShadowToast.shownToastCount() == 2);
        // A second follow adds no member and shows the "already subscribed" toast.
        assertEquals("Вы уже подписаны", ShadowToast.getTextOfLatestToast());
    }

    private static JSONArray wall(int user) throws Exception {
        // Reads users/<id>/wall from Host.vk.state().
        return Host.vk.state().getJSONObject("users").getJSONObject(String.valueOf(user)).getJSONArray("wall");
    }
}
