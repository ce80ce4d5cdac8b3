/*
 * Compact popup player that shows the playing track and its place in the playlist, and forwards
 * button and seek actions to AudioService. onCreate inflates the layout, finds the views and sets
 * listeners, sizes the window to its content, then registers sticky on the EventBus and binds the
 * service. onDestroy unregisters and unbinds. Incoming events update the labels, seek bar and
 * repeat icons, while isSeeking keeps position events from fighting a drag on the seek bar.
 */
package az.fedtech.vmobilke;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import az.fedtech.vmobilke.event.PlayerBufferEvent;
import az.fedtech.vmobilke.event.PlayerControllerEvent;
import az.fedtech.vmobilke.event.PlayerLoopingEvent;
import az.fedtech.vmobilke.event.PlayerPositionEvent;

import de.greenrobot.event.EventBus;

/**
 * Activity which contains the popup player
 */
public class PlayerPopup extends Activity implements View.OnClickListener {
    ImageView playerNext, playerRepeat, playerPause, playerPlay, playerNotRepeat, playerPrev,
            playerSave;
    TextView trackName, startDuration, endDuration, playerNums;
    /**
     * Null until a Play or Pause event arrives, and onClick ignores every button until then.
     */
    Audio currentAudio;
    SeekBar playerSeekBar;
    /**
     * Flipped when the bind is requested, before the connection completes, so the unbind in
     * onDestroy runs only after a bind.
     */
    private boolean mIsBound = false;
    /**
     * True from touch start to touch stop on the seek bar, and position events are skipped
     * meanwhile.
     */
    private boolean isSeeking = false;
    /**
     * Filled in by onServiceConnected and cleared on an unexpected disconnect, so every call into
     * the service is guarded by a null check.
     */
    private AudioService mBoundService;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Called when the connection with the service has been
            // established; the binder gives access to the service object.
            mBoundService = ((AudioService.AudioBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been
            // unexpectedly lost.
            mBoundService = null;
        }
    };

    /**
     * The service object arrives later through serviceConnection. BIND_AUTO_CREATE creates the
     * service if needed.
     */
    void doBindService() {
        // Establish a connection with the service.
        if (!mIsBound) {
            bindService(new Intent(this, AudioService.class), serviceConnection,
                    Context.BIND_AUTO_CREATE);
            mIsBound = true;
        }
    }

    /**
     * Guarded because unbindService throws IllegalArgumentException for a connection that is not
     * bound.
     */
    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            unbindService(serviceConnection);
            mIsBound = false;
        }
    }

    /**
     * Method which called when activity started
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_popup);

        initializeVariables();

        // The end label shows 240 formatted until a Play or Pause event replaces it with the
        // track's duration.
        endDuration.setText(Utils.secToMin(240));
        startDuration.setText(Utils.secToMin(playerSeekBar.getProgress()));


        // Seeks the track when the user releases the seek bar
        playerSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    // Tracks every progress change, programmatic ones included, so the value
                    // seeked to on release is where the drag stopped.
                    int progressVal = 0;

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        progressVal = progress;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        isSeeking = true;
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Clearing the flag lets position events update the bar again. If the
                        // service is not yet connected, the seek is lost.
                        isSeeking = false;
                        startDuration.setText(Utils.secToMin(progressVal));
                        if (mBoundService != null) mBoundService.seekTo(progressVal);
                    }
                }
        );

        // Set after setContentView so that the popup window wraps its content.
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        // Registered sticky, so any sticky events already posted are delivered now and fill the
        // popup before new events arrive. Binding follows, and clicks stay ignored until it
        // connects.
        EventBus.getDefault().registerSticky(this);
        doBindService();
    }

    /**
     * Initialize view components
     */
    private void initializeVariables() {
        // Initializing variables with view
        playerSeekBar = (SeekBar) findViewById(R.id.player_seekBar);
        // Shows the playlist position as current/total, set by Play and Pause events.
        playerNums = (TextView) findViewById(R.id.playerCurrAllNum);
        trackName = (TextView) findViewById(R.id.track_name);
        startDuration = (TextView) findViewById(R.id.track_duration_start);
        endDuration = (TextView) findViewById(R.id.track_duration_end);
        playerPlay = (ImageView) findViewById(R.id.play_player);
        playerPause = (ImageView) findViewById(R.id.pause_player);
        playerPrev = (ImageView) findViewById(R.id.prev_track);
        playerNext = (ImageView) findViewById(R.id.next_track);
        playerRepeat = (ImageView) findViewById(R.id.player_repeat);
        playerNotRepeat = (ImageView) findViewById(R.id.player_not_repeat);
        playerSave = (ImageView) findViewById(R.id.player_save);

        // Add click listeners
        playerPlay.setOnClickListener(this);
        playerPause.setOnClickListener(this);
        playerPrev.setOnClickListener(this);
        playerNext.setOnClickListener(this);
        playerRepeat.setOnClickListener(this);
        playerNotRepeat.setOnClickListener(this);
        playerSave.setOnClickListener(this);
    }

    /**
     * Do this when activity destroyed
     */
    @Override
    protected void onDestroy() {
        // Unregister and unbind before super.onDestroy so that no handler or service callback
        // keeps or touches this finished activity.
        EventBus.getDefault().unregister(this);
        doUnbindService();
        super.onDestroy();
    }

    /**
     * This method changes duration when position of track changes
     * @param event
     */
    public void onEventMainThread(PlayerPositionEvent event) {
        // Main thread delivery is needed to update the text and seek bar. While the user drags the
        // seek bar, the drag's position is kept.
        if (isSeeking) return;
        startDuration.setText(Utils.secToMin(event.getPosition()));
        playerSeekBar.setProgress(event.getPosition());
    }

    /**
     * this method change progress of loading when buffer changes
     * @param event
     */
    public void onEventMainThread(PlayerBufferEvent event) {
        // Buffer percentage scaled to the bar's max, with the multiplication first to keep integer
        // precision: max 300 and buffer 40 give 300*40/100 = 120.
        playerSeekBar.setSecondaryProgress(playerSeekBar.getMax() * event.getBuffer() / 100);
    }

    /**
     * Change the content of popup
     * @param event
     */
    public void onEvent(PlayerControllerEvent event) {
        // Runs on the posting thread, unlike the main-thread handlers here.
        switch (event.getCommand()) {
            case Play:
                // Progress resets only when a Play names a different track from the current one.
                // The first Play and a replay of the same track keep it.
                if (currentAudio != null) {
                    if (!currentAudio.equals(event.getAudio())) {
                        startDuration.setText(Utils.secToMin(0));
                        playerSeekBar.setProgress(0);
                        playerSeekBar.setSecondaryProgress(0);
                    }
                }
                currentAudio = event.getAudio();
                playerPlay.setVisibility(View.GONE);
                playerPause.setVisibility(View.VISIBLE);
                // getCurrentAudioNum is the 1-based position, so the third of ten tracks shows
                // 3/10.
                playerNums.setText(event.getPlaylist().getCurrentAudioNum() + "/" +
                        event.getPlaylist().getAudiosCount());
                trackName.setText(event.getAudio().getArtist() + " - " +
                        event.getAudio().getTitle());
                endDuration.setText(Utils.secToMin(event.getAudio().getDuration()));
                playerSeekBar.setMax(event.getAudio().getDuration());
                break;
            case Pause:
                // Pause keeps the position. It only swaps play and pause and refreshes the labels.
                currentAudio = event.getAudio();
                playerPlay.setVisibility(View.VISIBLE);
                playerPause.setVisibility(View.GONE);
                playerNums.setText(event.getPlaylist().getCurrentAudioNum() + "/" +
                        event.getPlaylist().getAudiosCount());
                trackName.setText(event.getAudio().getArtist() + " - " +
                        event.getAudio().getTitle());
                endDuration.setText(Utils.secToMin(event.getAudio().getDuration()));
                playerSeekBar.setMax(event.getAudio().getDuration());
                break;
        }
    }

    public void onEventMainThread(PlayerLoopingEvent event) {
        // The visible icon reflects the service's looping mode: repeat when looping is on,
        // not-repeat when it is off.
        if (event.isLoop()) {
            playerRepeat.setVisibility(View.VISIBLE);
            playerNotRepeat.setVisibility(View.GONE);
        } else {
            playerRepeat.setVisibility(View.GONE);
            playerNotRepeat.setVisibility(View.VISIBLE);
        }
    }

    /**
     * OnClick listener for buttons in activity
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Every button is ignored until a Play or Pause event has set currentAudio. The player
        // buttons are also ignored while the service is not connected.
        switch (v.getId()) {
            // Tapping not-repeat turns looping on and swaps the icons at once, without waiting for
            // a PlayerLoopingEvent.
            case R.id.player_not_repeat:
                if (currentAudio != null && mBoundService != null) {
                    playerRepeat.setVisibility(View.VISIBLE);
                    playerNotRepeat.setVisibility(View.GONE);
                    mBoundService.setLooping(true);
                }
                break;
            case R.id.player_repeat:
                if (currentAudio != null && mBoundService != null) {
                    playerRepeat.setVisibility(View.GONE);
                    playerNotRepeat.setVisibility(View.VISIBLE);
                    mBoundService.setLooping(false);
                }
                break;
            case R.id.prev_track:
                if (currentAudio != null && mBoundService != null) {
                    mBoundService.prev();
                }
                break;
            case R.id.play_player:
                if (currentAudio != null && mBoundService != null) {
                    mBoundService.playPause(currentAudio);
                }
                break;
            case R.id.pause_player:
                if (currentAudio != null && mBoundService != null) {
                    mBoundService.pause();
                }
                break;
            case R.id.next_track:
                if (currentAudio != null && mBoundService != null) {
                    mBoundService.next();
                }
                break;
            // Only http or https URLs are downloaded. When storage permission is missing a tap
            // only requests it, and the user has to tap save again.
            case R.id.player_save:
                if (currentAudio != null) {
                    if (currentAudio.getUrl().contains("https://") || currentAudio.getUrl().contains("http://")) {
                        if (!Utils.checkPermission(this)) {
                            Utils.requestPermission(this);
                        } else {
                            Utils.downloadMusic(getApplicationContext(), currentAudio);
                        }
                    }
                }
                break;
        }
    }
}
