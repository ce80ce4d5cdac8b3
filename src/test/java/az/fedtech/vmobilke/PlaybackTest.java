/*
 * Drives the music service through the list rows, the large player, the popup player and phone
 * call states, reading Host.service and its MediaPlayer through Robolectric shadows. User 1001's
 * home list has five rows, from "Кино - Группа крови" at 0 to "The Beatles - Yesterday" at 4, and
 * that list becomes the playlist. The seek helper reproduces a user's drag, including a position
 * event arriving mid-drag. Time moves by idling the main looper, except for one real sleep.
 */
package az.fedtech.vmobilke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;

import az.fedtech.vmobilke.event.PlayerBufferEvent;
import az.fedtech.vmobilke.event.PlayerPositionEvent;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class PlaybackTest extends AppCase {

    private static MediaPlayer player() {
        // Reads the service's private "player" field, so renaming that field breaks these tests.
        return ReflectionHelpers.getField(Host.service, "player");
    }

    private static DataSource playing() {
        return shadowOf(player()).getDataSource();
    }

    private static boolean showsPause(MainActivity main, int position) {
        View row = row(main.audiosList, position);
        // Both must hold: the pause icon visible and the play icon gone.
        return row.findViewById(R.id.pause_audio).getVisibility() == View.VISIBLE
                && row.findViewById(R.id.play_audio).getVisibility() == View.GONE;
    }

    private static void finishTrack() {
        // Moves the main looper's clock three minutes so the current track reaches its end and the
        // service's completion handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
    }

    @Test
    public void playingARowPlaysItsUrlWithTheListAsPlaylist() throws Exception {
        MainActivity main = signedIn(1001);
        row(main.audiosList, 1).findViewById(R.id.play_audio).performClick();
        Host.idle();
        assertTrue(Host.service.isPlaying());
        // Row 1's url is files/2.mp3, and all five rows form the playlist.
        assertEquals(DataSource.toDataSource("https://api.vk.com/files/2.mp3"), playing());
        assertTrue(showsPause(main, 1));
        assertFalse(showsPause(main, 0));
        assertEquals(5, Host.service.getPlaylist().getAudiosCount());

        row(main.audiosList, 1).findViewById(R.id.pause_audio).performClick();
        assertFalse(Host.service.isPlaying());
        assertFalse(showsPause(main, 1));

        row(main.audiosList, 1).findViewById(R.id.play_audio).performClick();
        finishTrack();
        assertEquals("Сплин", Host.service.getPlaylist().getCurrent().getArtist());
        // At the end the service moves to row 2, and the pause icon moves with it.
        assertTrue(showsPause(main, 2));
    }

    @Test
    public void loopingReplaysAndACallPausesOnlyWhatItPaused() throws Exception {
        MainActivity main = signedIn(1001);
        row(main.audiosList, 4).findViewById(R.id.play_audio).performClick();
        Host.idle();
        Host.service.setLooping(true);
        finishTrack();
        // With looping on, the finished track starts again instead of moving on.
        assertEquals("The Beatles", Host.service.getPlaylist().getCurrent().getArtist());
        Host.service.setLooping(false);
        finishTrack();
        // Row 4 is last, so without looping the next track wraps to row 0.
        assertEquals("Кино", Host.service.getPlaylist().getCurrent().getArtist());

        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // A ringing call pauses; returning to idle resumes.
        assertFalse(Host.service.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(Host.service.isPlaying());
        Host.service.pause();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // A track the user paused stays paused after the call, because the call did not pause it.
        assertFalse(Host.service.isPlaying());
    }

    @Test
    public void largePlayerShowsTheTrackAndActsOnTheService() throws Exception {
        MainActivity main = signedIn(1001);
        row(main.audiosList, 0).findViewById(R.id.play_audio).performClick();
        Host.idle();
        main.toolbar.getMenu().performIdentifierAction(R.id.action_player, 0);
        LargePlayer player = opened(LargePlayer.class);
        Host.idle();
        assertEquals("Кино", player.artist.getText().toString());
        assertEquals("Группа крови", player.title.getText().toString());
        assertEquals("4:47", player.endDuration.getText().toString());
        assertEquals(View.VISIBLE, player.findViewById(R.id.startAppBannerPlayer).getVisibility());

        seek(player.playerSeekBar, 90);
        // The position is in seconds, matching the SeekBar progress of 90.
        assertEquals(90, Host.service.getCurrentPosition());
        // 287 is 4:47 in seconds, the whole track buffered; 90 seconds is 1:30, and playback may
        // have moved it on to 1:3x.
        Host.waitFor(() -> player.playerSeekBar.getSecondaryProgress() == 287 && player.startDuration.getText().toString().startsWith("1:3"));

        player.playerPause.performClick();
        int paused = Host.service.getCurrentPosition();
        assertFalse(Host.service.isPlaying());
        assertEquals(View.VISIBLE, player.playerPlay.getVisibility());
        player.playerPlay.performClick();
        assertTrue(Host.service.isPlaying());
        // Resuming keeps the paused position.
        assertEquals(paused, Host.service.getCurrentPosition());
        player.playerNext.performClick();
        assertEquals("Звезда по имени Солнце", player.title.getText().toString());
        player.playerPrev.performClick();
        player.playerPrev.performClick();
        // From row 1, two steps back pass row 0 and wrap to row 4.
        assertEquals("Yesterday", player.title.getText().toString());
        player.playerNotRepeat.performClick();
        // playerNotRepeat turns looping on and playerRepeat turns it off.
        assertTrue(Host.service.isLooping());
        player.playerRepeat.performClick();
        assertFalse(Host.service.isLooping());

        shadowOf(player).clickMenuItem(android.R.id.home);
        // The toolbar's home item closes the large player.
        assertTrue(player.isFinishing());
    }

    @Test
    public void popupPlayerShowsThePlaylistPosition() throws Exception {
        MainActivity main = signedIn(1001);
        row(main.audiosList, 2).findViewById(R.id.play_audio).performClick();
        Host.idle();
        PlayerPopup popup = Robolectric.buildActivity(PlayerPopup.class).setup().get();
        Host.idle();
        assertEquals("Сплин - Выхода нет", popup.trackName.getText().toString());
        // The counter is one-based: row 2 shows "3/5".
        assertEquals("3/5", popup.playerNums.getText().toString());
        popup.playerNext.performClick();
        assertEquals("4/5", popup.playerNums.getText().toString());
        popup.playerPause.performClick();
        assertFalse(Host.service.isPlaying());
        popup.playerNotRepeat.performClick();
        assertTrue(Host.service.isLooping());
        seek(popup.playerSeekBar, 30);
        assertEquals(30, Host.service.getCurrentPosition());
    }

    /** Makes the service's player act on a wrong call as a device's player does. */
    private static void deviceRules() {
        shadowOf(player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
    }

    @Test
    public void playTappedWhilePreparingOrAfterAStopPlaysThatTrack() throws Exception {
        MainActivity main = signedIn(1001);
        row(main.audiosList, 0).findViewById(R.id.play_audio).performClick();
        // The second tap comes while the first track is still preparing, before any idle; with
        // deviceRules a wrong-state call acts as on a device, yet the tapped track must end up
        // playing.
        deviceRules();
        row(main.audiosList, 0).findViewById(R.id.play_audio).performClick();
        Host.idle();
        assertTrue(Host.service.isPlaying());
        assertEquals(DataSource.toDataSource("https://api.vk.com/files/1.mp3"), playing());
        deviceRules();
        // A stop followed by a play tap must still start the same track.
        Host.service.stop();
        row(main.audiosList, 0).findViewById(R.id.play_audio).performClick();
        Host.idle();
        assertTrue(Host.service.isPlaying());
        assertEquals(DataSource.toDataSource("https://api.vk.com/files/1.mp3"), playing());
    }

    @Test
    public void aDestroyedServiceStopsItsTimerAndReleasesThePlayer() throws Exception {
        MainActivity main = signedIn(1001);
        row(main.audiosList, 0).findViewById(R.id.play_audio).performClick();
        Host.idle();
        MediaPlayer player = player();
        Host.service.onDestroy();
        // onDestroy leaves the player released, in state END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        EventBus.getDefault().removeAllStickyEvents();
        // Gives a timer that were still running 1.5 seconds of real time to post a fresh sticky
        // buffer event; none must appear.
        Thread.sleep(1500);
        Host.idle();
        assertNull(EventBus.getDefault().getStickyEvent(PlayerBufferEvent.class));
    }

    @Test
    public void onceTheServiceIsLostControlsAndClosingLeaveItAlone() throws Exception {
        MainActivity main = signedIn(1001);
        row(main.audiosList, 0).findViewById(R.id.play_audio).performClick();
        Host.idle();
        main.toolbar.getMenu().performIdentifierAction(R.id.action_player, 0);
        LargePlayer player = opened(LargePlayer.class);
        PlayerPopup popup = Robolectric.buildActivity(PlayerPopup.class).setup().get();
        Host.idle();
        Application app = RuntimeEnvironment.getApplication();
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            // Tells every bound screen the service is gone, as Android does when it dies.
            connection.onServiceDisconnected(new ComponentName(app, AudioService.class));
        }
        player.playerPause.performClick();
        seek(player.playerSeekBar, 30);
        popup.playerPause.performClick();
        seek(popup.playerSeekBar, 30);
        row(main.audiosList, 0).findViewById(R.id.pause_audio).performClick();
        close(main);
        // None of those controls, nor closing MainActivity, reached the service, so it still
        // plays.
        assertTrue(Host.service.isPlaying());
    }

    private static void seek(SeekBar bar, int seconds) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(seconds);
        listener.onProgressChanged(bar, seconds, true);
        EventBus.getDefault().postSticky(new PlayerPositionEvent(5)); // the service's tick mid-drag
        // Releasing applies the dragged value, not the tick of 5 posted mid-drag; callers assert
        // the dragged seconds.
        listener.onStopTrackingTouch(bar);
        Host.idle();
    }
}
