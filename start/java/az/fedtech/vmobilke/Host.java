/*
 * prepare must run first: it starts VkServer and installs what launch and the app's activities
 * rely on, leaving vk and service in static fields that tests and reset share. launch then walks
 * the activity chain from the launcher intent and plays VK's sign-in page through SignIn. idle and
 * waitFor turn the main looper so posted work and server answers get handled. reset undoes the
 * static state the JVM keeps between runs.
 */
package az.fedtech.vmobilke;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;

import de.greenrobot.event.EventBus;

import hotchemi.android.rate.AppRate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import vkstub.SignIn;
import vkstub.VkServer;

/**
 * The part of a run that Android's system plays on a device: a signed install, the app's service
 * reachable by bindService, shared storage, a media decoder, and a main looper that turns while
 * answers come in; with the VK stand-in (stubs/vk) up. Used by the start and by the tests.
 */
public class Host {

    public static AudioService service;
    public static VkServer vk;

    public static void prepare() throws Exception {
        // reset stops this server; without that, a second start on port 443 in the same JVM fails
        // to bind.
        vk = VkServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Gives the installed package exactly one signature, so code reading its
        // PackageInfo.signatures finds an entry.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[]{new Signature("766d6f62696c6b65")};
        // A device's shared storage always holds the public Downloads folder.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        // The decoder's part: every track the player is given is a 3-minute one, ready at once and
        // buffered whole once it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(180_000, 0);
            // At 1 ms into playback, the buffering listener the app set, read from MediaPlayer's
            // private field, is told 100 percent.
            info.scheduleEventAtOffset(1, (player, shadow) -> ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>
                    getField(player, "mOnBufferingUpdateListener").onBufferingUpdate(player, 100));
            return info;
        });
        // setupService runs onCreate; binding then hands every caller this one instance's binder,
        // so the app and Host.service share its state.
        service = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent()));
    }

    /**
     * Starts the manifest's MAIN/LAUNCHER activity as the launcher does and follows each activity
     * it opens; on VK's sign-in screen, user signs in (or refuses, when null). Returns the last
     * activity opened.
     */
    public static Activity launch(Integer user) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // Each round takes the next intent an activity started; the loop ends once nothing new has
        // been started.
        for (; intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            if (intent.getComponent() == null) continue; // the system's own screens, such as a permission request
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            if (type == VKServiceActivity.class) {
                // VK's screen opens its sign-in dialog; SignIn then sends that dialog's WebView to
                // the redirect, and idle lets the SDK turn it into the screen's result.
                Activity page = Robolectric.buildActivity(type, intent).setup().get();
                if (user != null) SignIn.accept(vk, user); else SignIn.refuse();
                idle();
                // The result goes back to the last app activity built; VK's screen is never stored
                // in activity, so launch never returns it.
                shadowOf(activity).receiveResult(intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
            } else {
                activity = Robolectric.buildActivity(type, intent).setup().get();
            }
            // Lets the new activity's posted work run, so any activity it starts is queued before
            // the next round.
            idle();
        }
        return activity;
    }

    public static void idle() {
        // Runs the tasks that are due now, without moving the looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets time pass, turning the main looper, until the condition holds, for at most ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 rounds of 50 ms looper time, each with a 50 ms real sleep, cap the wait near ten
        // seconds; the sleep gives other threads, such as VkServer's, real time to answer.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * The VK SDK, AppRate and EventBus keep static state, and the service its timer, across runs in
     * one JVM; a device starts each run in a new process.
     */
    public static void reset() {
        // Stopping VkServer frees port 443 for the next prepare.
        if (vk != null) vk.stop();
        if (service != null) service.onDestroy();
        // Clearing these static fields makes the next run start as if the app had never signed in.
        ReflectionHelpers.setStaticField(VKSdk.class, "sCurrentAppId", 0);
        ReflectionHelpers.setStaticField(VKSdk.class, "vkSdk", null);
        ReflectionHelpers.setStaticField(VKAccessToken.class, "sCurrentToken", null);
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        EventBus.getDefault().removeAllStickyEvents();
        EventBus.clearCaches();
    }
}
