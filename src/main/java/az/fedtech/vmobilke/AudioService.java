/*
 * Plays audio tracks through a single MediaPlayer in a Service and reports player state over
 * EventBus as sticky events. Clients bind, get the service through AudioBinder, set a Playlist and
 * then call play, playPause, pause, next, prev, stop or seekTo. Each new track gets a fresh player
 * that is prepared asynchronously and starts in onPrepared. A Timer posts position and buffer
 * events on the service's Handler every second. A phone-state listener pauses playback during
 * calls, and a finished track moves to the next one unless looping is on. Most player getters use
 * the player, so play must run before them.
 */
package az.fedtech.vmobilke;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import az.fedtech.vmobilke.event.PlayerBufferEvent;
import az.fedtech.vmobilke.event.PlayerControllerEvent;
import az.fedtech.vmobilke.event.PlayerLoopingEvent;
import az.fedtech.vmobilke.event.PlayerPositionEvent;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener {

    private NotificationManager mNM = null;
    /**
     * Id used by showNotification; posting again with the same id replaces the existing
     * notification instead of adding another.
     */
    private int NOTIFICATION = 1234;

    /**
     * next and prev read this, so it must be set before they run.
     */
    public Playlist playlist;
    private MediaPlayer player;

    private Handler handler;
    private Timer ticker;

    private Audio currentAudio;
    /**
     * Set only when the call listener paused playback itself, so an idle call state resumes only
     * that pause and never one the user made.
     */
    private boolean playingOnCall = false;
    private TelephonyManager telephonyManager;

    /**
     * Last percentage reported by onBufferingUpdate; stays 0 until the first report.
     */
    int buffer = 0;
    /**
     * Kept apart from the player because initializeMediaPlayer builds a new player for each track
     * and must reapply the looping setting.
     */
    boolean isLooping = false;
    /**
     * True from onPrepared until the next play or stop; playPause resumes the current player only
     * while it is true.
     */
    private boolean prepared = false;

    public class AudioBinder extends Binder {
        AudioService getService() {
            return AudioService.this;
        }
    }

    // Pauses playback while a call rings or is active and resumes it once the call ends.
    private final PhoneStateListener callStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            try {
                // Pauses only a player that is actually playing, on either a ringing or an active
                // call.
                if ((TelephonyManager.CALL_STATE_OFFHOOK == state || TelephonyManager.CALL_STATE_RINGING == state) && player != null && player.isPlaying()) {
                    playingOnCall = true;
                    player.pause();
                }
                if (state == TelephonyManager.CALL_STATE_IDLE && playingOnCall) {
                    playingOnCall = false;
                    player.start();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.e("SERVICE", "onBind");
        return new AudioBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e("SERVICE", "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.e("SERVICE", "onRebind");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Registered for the whole life of the service and unregistered in onDestroy.
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        Log.e("SERVICE", "onCreate");

        // The Handler belongs to the thread running onCreate, so the Timer's ticks are moved onto
        // that thread before they touch the player.
        handler = new Handler();

        ticker = new Timer();
        startPlayerTimer();
    }

    public void startPlayerTimer() {
        ticker.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Position is posted only while playing. Buffer is posted
                                        // on every tick, even before the first track, when it is
                                        // still 0.
                                        if (player != null && player.isPlaying()) {
                                            EventBus.getDefault().postSticky(new PlayerPositionEvent(getCurrentPosition()));
                                        }

                                        EventBus.getDefault().postSticky(new PlayerBufferEvent(getBuffer()));
                                    }
                                });
                            }
                        },
                0, 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.e("LocalService", "Received start id " + startId + ": " + intent);
        Log.e("SERVICE", "onStartCommand");
        // START_NOT_STICKY means the system does not recreate the service if it kills it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.e("SERVICE", "onDestroy");
        // Cancelling the timer first stops any new ticks from being scheduled.
        ticker.cancel();
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        // A tick already posted then finds no player.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    private void showNotification() {
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker("Ticker text")
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getText(R.string.app_name))
                .setContentText("Context text")
                .setContentIntent(contentIntent)
                .build();

        // Send the notification.
        mNM.notify(NOTIFICATION, notification);
    }

    /**
     * Releases any previous player before building the new one, registers this service for all
     * four callbacks, and carries over the looping flag.
     */
    private void initializeMediaPlayer() {
        if (player != null) {
            if (player.isPlaying()) player.stop();
            player.release();
        }

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnPreparedListener(this);

        player.setLooping(isLooping);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (!isLooping()) {
            next();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion after an error, so a failed track
        // also moves to the next one unless looping.
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        buffer = percent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepareAsync in play returns at once; playback actually begins here.
        prepared = true;
        mp.start();
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * The Play event is posted before the audio is prepared. If setDataSource throws, the
     * exception is printed, no event is posted and the new player stays unprepared.
     */
    public void play(Audio audio) {
        try {
            currentAudio = audio;
            prepared = false;

            initializeMediaPlayer();
            player.setDataSource(audio.getUrl());
            player.prepareAsync();

            EventBus.getDefault().postSticky(new PlayerControllerEvent(currentAudio, PlayerControllerEvent.Command.Play, playlist));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void playPause(Audio audio) {
        // Calling with the current track resumes the existing player without preparing again, once
        // it is prepared and not stopped. Any other track starts from scratch. This relies on
        // Audio.equals.
        if (prepared && currentAudio != null && currentAudio.equals(audio)) {
            player.start();
            EventBus.getDefault().postSticky(new PlayerControllerEvent(currentAudio, PlayerControllerEvent.Command.Play, playlist));
        } else {
            play(audio);
        }
    }

    public void pause() {
        // Does nothing on a player that is not playing, so no Pause event is posted for it.
        if (player.isPlaying()) {
            player.pause();
            EventBus.getDefault().postSticky(new PlayerControllerEvent(currentAudio, PlayerControllerEvent.Command.Pause, playlist));

            Log.e("CURRENT DURATION", String.valueOf(player.getCurrentPosition()));
        }
    }

    public void next() {
        // An empty playlist leaves playback unchanged. The track goes through playPause, so one
        // equal to the current, prepared track resumes instead of restarting.
        if (!playlist.isEmpty()) {
            playPause(playlist.getNext());
        }
    }

    public void prev() {
        if (!playlist.isEmpty()) {
            playPause(playlist.getPrevious());
        }
    }

    public void stop() {
        if (player != null && player.isPlaying()) {
            player.stop();
            // A stopped MediaPlayer has to be prepared again, so clearing the flag makes playPause
            // rebuild it through play.
            prepared = false;
        }
    }

    public void seekTo(int sec) {
        try {
            // Converts seconds to milliseconds, e.g. 90 becomes 90000. Any exception is logged and
            // ignored.
            player.seekTo(sec * 1000);
        } catch (Exception e) {
            Log.e("PLAYER_SEEKTO", "Error");
        }
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public boolean isLooping() {
        // Reads the player rather than the isLooping field.
        return player.isLooping();
    }

    /**
     * Sets both the player and the field, so the next track's player keeps the setting, then
     * announces the change.
     */
    public void setLooping(boolean bool) {
        player.setLooping(bool);
        isLooping = bool;
        EventBus.getDefault().postSticky(new PlayerLoopingEvent(isLooping));
    }

    public int getCurrentPosition() {
        // Integer division truncates to whole seconds, e.g. 61500 ms gives 61.
        return player.getCurrentPosition() / 1000;
    }

    public int getDuration() {
        return player.getDuration() / 1000;
    }

    public int getBuffer() {
        return this.buffer;
    }
}
