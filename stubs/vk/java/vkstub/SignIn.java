// Stand-in for VK's sign-in page. The VK SDK's own sign-in screen (VKServiceActivity's dialog)
// loads https://oauth.vk.com/authorize in a WebView, which loads no page under Robolectric; this
// plays that page: it sends the WebView to the redirect VK's page would send it to, with a token
// that VkServer issued for a user of its data, or with a refusal.
package vkstub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.shadows.ShadowDialog;

public class SignIn {

    private static final String REDIRECT = "https://oauth.vk.com/blank.html#";

    /** The user signs in: VK hands the SDK a token for userId. */
    public static void accept(VkServer vk, int userId) throws Exception {
        redirect(REDIRECT + "access_token=" + vk.signIn(userId) + "&expires_in=0&user_id=" + userId);
    }

    /** The user refuses the app's request. */
    public static void refuse() {
        redirect(REDIRECT + "error=access_denied&error_reason=user_denied"
                + "&error_description=User%20denied%20your%20request");
    }

    private static void redirect(String url) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = dialog == null ? null : find(dialog.getWindow().getDecorView());
        if (page == null || !String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("https://oauth.vk.com/authorize")) {
            throw new IllegalStateException("VK's sign-in page is not open");
        }
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
