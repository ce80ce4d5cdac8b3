/*
 * Settings screen showing the download folder saved in SharedPreferences, which defaults to the
 * public Downloads directory, and the VK account's full name. Picking a folder opens
 * DirectoryChooserActivity, and its result is shown and saved under SELECTED_DIRECTORY. Switching
 * user logs out of VK and stops playback. For that stop, the activity binds to AudioService in
 * onCreate and unbinds either on switching or in onDestroy. mIsBound keeps bind and unbind from
 * running twice.
 */
package az.fedtech.vmobilke;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

import org.json.JSONException;

public class Settings extends AppCompatActivity implements View.OnClickListener{
    /**
     * Request code that ties the chooser's result in onActivityResult back to openDirChooser.
     */
    private static final int REQUEST_DIRECTORY = 1122;
    /**
     * Preference key that onCreate reads and onActivityResult writes.
     */
    private static final String SELECTED_DIRECTORY = "selected_directory";
    RelativeLayout dirChooser;
    RelativeLayout userChanger;
    TextView changeFolder;
    TextView folderName;
    TextView changeUser;
    TextView userName;
    SharedPreferences preferences;
    /**
     * Set to true as soon as bindService is called, not when the connection arrives, so it can be
     * true while mBoundService is still null.
     */
    public boolean mIsBound = false;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect.
     */
    private AudioService mBoundService;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Binding is asynchronous, so mBoundService is not yet available when onCreate returns.
        doBindService();
        // Must run before the setText calls below, which use the views it looks up.
        initialVariables();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        changeFolder.setText(getString(R.string.choose_dir));
        changeUser.setText(getString(R.string.change_user));
        // With no saved folder, the Downloads directory path is shown, converted to a string.
        folderName.setText(preferences.getString(SELECTED_DIRECTORY, String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))));
        // The name appears later, when the VK request completes.
        setUserName();
    }

    private void initialVariables() {
        dirChooser = (RelativeLayout)findViewById(R.id.dirChooser);
        userChanger = (RelativeLayout)findViewById(R.id.userChanger);
        changeFolder = (TextView)findViewById(R.id.changeFolder);
        folderName = (TextView)findViewById(R.id.folderName);
        changeUser = (TextView)findViewById(R.id.changeUser);
        userName = (TextView)findViewById(R.id.userName);
        dirChooser.setOnClickListener(this);
        userChanger.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the two layouts given this listener in initialVariables reach this switch.
        switch (v.getId()) {
            case R.id.dirChooser:
                openDirChooser();
                break;
            case R.id.userChanger:
                new MaterialDialog.Builder(this)
                        .title("Сменить пользователя")
                        .content("Вы уверены, что хотите сменить текущего пользователя?")
                        .positiveText("Сменить")
                        .negativeText("Отмена")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                // Order: log out, stop playback, unbind, clear the stack back to
                                // MainActivity, then open LoginActivity on top and close this
                                // screen. Playback is stopped only if the service is connected.
                                VKSdk.logout();
                                if (mBoundService != null) mBoundService.stop();
                                // After this unbind, mIsBound is false, so the doUnbindService
                                // call in onDestroy does nothing.
                                doUnbindService();
                                Intent intent = new Intent(Settings.this, MainActivity.class);
                                // If MainActivity is already in the task, the activities above it
                                // are cleared and it is brought to the front.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                Settings.this.startActivity(intent);
                                Intent i = new Intent(Settings.this, LoginActivity.class);
                                startActivity(i);
                                Settings.this.finish();
                            }
                        })
                        .show();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DIRECTORY) {
            if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
                // The selected path is shown, then saved, and commit writes it synchronously.
                folderName.setText(data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR));
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(SELECTED_DIRECTORY, data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR));
                editor.commit();
                Log.e("DIRECTORY", data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR));
            } else {
                // A cancelled or otherwise failed pick leaves the saved folder unchanged.
                Log.e("DIRECTORY", "Nothing selected");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Guarded by mIsBound, so this does nothing when the switch-user path already unbound.
        doUnbindService();
        super.onDestroy();
    }

    public void setUserName () {
        final VKRequest request = new VKRequest("account.getProfileInfo");
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    // Reads the first and last name from the "response" object. If either field is
                    // missing, the catch leaves the name view's previous text.
                    String first_name = response.json.getJSONObject("response").getString("first_name");
                    String last_name = response.json.getJSONObject("response").getString("last_name");
                    userName.setText(first_name + " " + last_name);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void openDirChooser() {
        Intent chooserIntent = new Intent(this, DirectoryChooserActivity.class);
        // The chooser suggests "NewDirectory" as the new folder name, lets the user edit that
        // name, and allows read-only directories to be picked.
        final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                .newDirectoryName("NewDirectory")
                .allowReadOnlyDirectory(true)
                .allowNewDirectoryNameModification(true)
                .build();
        chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config);
        startActivityForResult(chooserIntent, REQUEST_DIRECTORY);
    }


    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast succeeds only for the binder returned by AudioService.
            mBoundService = ((AudioService.AudioBinder) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBoundService = null;
        }
    };

    void doBindService() {
        // Prevents a second bind when one is already in place.
        if (!mIsBound) {
            bindService(new Intent(this, AudioService.class), serviceConnection, Service.BIND_AUTO_CREATE);
            mIsBound = true;
        }

    }
    void doUnbindService() {
        if (mIsBound) {
            unbindService(serviceConnection);
            mIsBound = false;
        }
    }

}
