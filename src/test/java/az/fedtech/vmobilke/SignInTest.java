/*
 * Drives sign-in end to end under Robolectric. With no VK token, the app routes MainActivity to
 * LoginActivity, which asks for VK's SDK screen. Host.launch plays the user's answer on that
 * screen and returns the last app activity opened.
 */
package az.fedtech.vmobilke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class SignInTest extends AppCase {

    @Test
    public void withoutTokenMainActivityOpensLoginWhichAsksVk() {
        // No token is set here, so MainActivity must hand over to LoginActivity and already be
        // finishing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // The login screen is built from the very intent MainActivity sent, and it must start VK's
        // service activity for a result.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ShadowActivity.IntentForResult vk = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(VKServiceActivity.class.getName(), vk.intent.getComponent().getClassName());
        assertEquals(10485, vk.requestCode);
    }

    @Test
    public void signingInOpensMainActivitySignedIn() throws Exception {
        MainActivity main = signedIn(1002);
        assertTrue(VKSdk.isLoggedIn());
        assertEquals("1002", VKAccessToken.currentToken().userId);
        assertFalse(main.isFinishing());
    }

    @Test
    public void aRefusedSignInLeavesTheAppSignedOut() throws Exception {
        // Refusing on VK's page returns the refusal to LoginActivity, which starts nothing more,
        // so launch stops there and returns it.
        assertTrue(Host.launch(null) instanceof LoginActivity);
        assertFalse(VKSdk.isLoggedIn());
    }
}
