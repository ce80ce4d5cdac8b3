/*
 * Initializes the VK SDK when the application process starts, before any activity runs.
 */
package az.fedtech.vmobilke;

import android.app.Application;

import com.vk.sdk.VKSdk;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        VKSdk.initialize(this);
    }
}
