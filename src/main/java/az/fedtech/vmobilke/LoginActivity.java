/*
 * Starts the VK sign-in with the audio, wall, photos, groups, friends and offline scopes, and VK
 * hands the outcome back through onActivityResult. Success replaces this screen with MainActivity;
 * an error shows a toast and leaves the login button, which calls the same login method.
 */
package az.fedtech.vmobilke;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

/**
 * Asks VK to sign in and opens MainActivity once it has. A failed sign-in leaves this screen open
 * with its login button.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        // Signs in only on first creation: after a recreation such as a rotation the bundle is
        // non-null, so no second sign-in screen opens.
        if (savedInstanceState == null) {
            login();
        }
    }

    private void login() {
        VKSdk.login(this, VKScope.AUDIO, VKScope.WALL, VKScope.PHOTOS, VKScope.GROUPS,
                VKScope.FRIENDS, VKScope.OFFLINE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // VKSdk.onActivityResult returns false for results that are not its own; only those go on
        // to the superclass.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // Finishing takes the login screen off the back stack, so Back from MainActivity
                // does not return here.
                finish();
            }

            @Override
            public void onError(VKError error) {
                // The toast says that signing in through VK failed.
                Toast.makeText(LoginActivity.this, "Не удалось войти через ВКонтакте", Toast.LENGTH_SHORT).show();
            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
