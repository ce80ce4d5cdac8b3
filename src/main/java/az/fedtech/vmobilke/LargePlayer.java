/*
 * Full-screen player screen that mirrors the state of AudioService and sends the user's actions
 * back to it. onCreate finds the views, wires the seek bar, registers sticky on the EventBus and
 * binds the service, and onDestroy undoes both. Bus events fill in the track texts, seek bar and
 * repeat icons, and clicks call the bound service. The isSeeking flag is shared by the seek bar
 * listener and the position handler, and it stops incoming positions from moving the bar while the
 * user drags it.
 */
package az.fedtech.vmobilke;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import az.fedtech.vmobilke.event.PlayerBufferEvent;
import az.fedtech.vmobilke.event.PlayerControllerEvent;
import az.fedtech.vmobilke.event.PlayerLoopingEvent;
import az.fedtech.vmobilke.event.PlayerPositionEvent;

import de.greenrobot.event.EventBus;

public class LargePlayer extends AppCompatActivity implements View.OnClickListener {
    TextView artist, title, startDuration, endDuration;
    ImageView playerNext, playerRepeat, playerPause, playerPlay, playerNotRepeat,
            playerPrev, playerSave;
    /**
     * Set only by Play and Pause events. It stays null until the first one arrives, and while it
     * is null every button in onClick does nothing.
     */
    Audio currentAudio;
    SeekBar playerSeekBar;
    /**
     * Set true as soon as the bind is requested, not when the connection arrives, so bind and
     * unbind each run at most once per bound period.
     */
    private boolean mIsBound = false;
    private boolean isSeeking = false;
    /**
     * Null until onServiceConnected and again after an unexpected disconnect, so each service call
     * below checks it first.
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
     * Binding is asynchronous, so mBoundService is still null when this returns and clicks made
     * before the connection arrives are ignored. BIND_AUTO_CREATE creates the service if it is not
     * running.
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
     * The guard matters because unbinding a connection that is not bound throws
     * IllegalArgumentException.
     */
    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            unbindService(serviceConnection);
            mIsBound = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Initialise the view with the xml layout
        setContentView(R.layout.activity_large_player);
        initValues();
        Ads.showPlayerBanner(this);

        // The end label shows 240 formatted until a Play or Pause event replaces it with the track
        // duration.
        endDuration.setText(Utils.secToMin(240));
        // startDuration shows the current seek bar progress
        startDuration.setText(Utils.secToMin(playerSeekBar.getProgress()));


        // Seeks the track when the user releases the seek bar
        playerSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    // Updated for every progress change, including those made by setProgress from
                    // position events, so it holds the bar's latest value when the drag ends.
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
                        // Cleared first so that position events move the bar again. If the service
                        // is not connected the seek is dropped, yet the label still shows the
                        // dragged value.
                        isSeeking = false;
                        startDuration.setText(Utils.secToMin(progressVal));
                        if (mBoundService != null) mBoundService.seekTo(progressVal);
                    }
                }
        );

        // register for player events
        EventBus.getDefault().registerSticky(this);
        //bind the service to activity
        doBindService();
        // The up arrow is handled in onOptionsItemSelected, which finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        playerPlay.setOnClickListener(this);
        playerPause.setOnClickListener(this);
        playerPrev.setOnClickListener(this);
        playerNext.setOnClickListener(this);
        playerSave.setOnClickListener(this);
        playerRepeat.setOnClickListener(this);
        playerNotRepeat.setOnClickListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Must run after setContentView, since findViewById searches the inflated layout and onCreate
     * uses these fields right after.
     */
    private void initValues() {
        artist = (TextView) findViewById(R.id.large_artist);
        title = (TextView) findViewById(R.id.large_title);
        startDuration = (TextView) findViewById(R.id.large_start_duration);
        endDuration = (TextView) findViewById(R.id.large_end_duration);
        playerPlay = (ImageView) findViewById(R.id.large_play);
        playerPause = (ImageView) findViewById(R.id.large_pause);
        playerPrev = (ImageView) findViewById(R.id.large_prev);
        playerNext = (ImageView) findViewById(R.id.large_next);
        playerSave = (ImageView) findViewById(R.id.large_sdcard);
        playerRepeat = (ImageView) findViewById(R.id.large_repeat);
        playerNotRepeat = (ImageView) findViewById(R.id.large_not_repeat);
        playerSeekBar = (SeekBar) findViewById(R.id.player_seekBar);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops the bus from calling handlers on views of a
        // destroyed activity and from keeping a reference to it.
        EventBus.getDefault().unregister(this);
        doUnbindService();
        super.onDestroy();
    }

    /**
     * Handler to update the position display and seek bar
     * @param event
     */
    public void onEventMainThread(PlayerPositionEvent event) {
        // Delivered on the main thread, as required for touching views. Position is in seek bar
        // units. While the user drags the seek bar, the drag's position is kept.
        if (isSeeking) return;
        startDuration.setText(Utils.secToMin(event.getPosition()));
        playerSeekBar.setProgress(event.getPosition());
    }

    /**
     * Handler to change buffer progress
     * @param event
     */
    public void onEventMainThread(PlayerBufferEvent event) {
        // The buffer arrives as a percentage and is scaled to the bar's max, multiplying first to
        // keep integer precision: with max 200 and buffer 50, 200*50/100 gives 100, while dividing
        // 50/100 first would give 0.
        playerSeekBar.setSecondaryProgress(playerSeekBar.getMax() * event.getBuffer() / 100);
    }

    /**
     * Handler to change player state and UI components
     * @param event
     */
    public void onEvent(PlayerControllerEvent event) {
        // Unlike the other handlers, onEvent runs on the thread that posts the event.
        switch (event.getCommand()) {
            case Play:
                // Position and buffer are reset only when switching to a different track. A Play
                // for the same audio keeps them, and so does the first event, when currentAudio is
                // null.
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
                artist.setText(event.getAudio().getArtist());
                title.setText(event.getAudio().getTitle());
                endDuration.setText(Utils.secToMin(event.getAudio().getDuration()));
                // The bar's max is the duration, so progress, position events and seekTo all share
                // the duration's units.
                playerSeekBar.setMax(event.getAudio().getDuration());
                break;
            // Pause only swaps the buttons and refreshes the texts. It never resets the position.
            case Pause:
                currentAudio = event.getAudio();
                playerPlay.setVisibility(View.VISIBLE);
                playerPause.setVisibility(View.GONE);
                artist.setText(event.getAudio().getArtist());
                title.setText(event.getAudio().getTitle());
                endDuration.setText(Utils.secToMin(event.getAudio().getDuration()));
                playerSeekBar.setMax(event.getAudio().getDuration());
                break;
        }
    }

    /**
     * Handler to change player looping mode
     * @param event
     */
    public void onEventMainThread(PlayerLoopingEvent event) {
        // Exactly one of the two repeat icons is visible, and the repeat icon means looping is on.
        if (event.isLoop()) {
            playerRepeat.setVisibility(View.VISIBLE);
            playerNotRepeat.setVisibility(View.GONE);
        } else {
            playerRepeat.setVisibility(View.GONE);
            playerNotRepeat.setVisibility(View.VISIBLE);
        }
    }

    /**
     *
     * Button on click listener
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Every button does nothing until a Play or Pause event has set currentAudio. The player
        // buttons also do nothing while the service is not connected.
        switch (v.getId()) {
            // Only remote http or https audio can be saved. Without storage permission a tap only
            // asks for it, so the user must tap again after granting it.
            case R.id.large_sdcard:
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
            case R.id.large_prev:
                if (currentAudio != null && mBoundService != null) {
                    mBoundService.prev();
                }
                break;
            case R.id.large_play:
                if (currentAudio != null && mBoundService != null) {
                    mBoundService.playPause(currentAudio);
                }
                break;
            case R.id.large_pause:
                if (currentAudio != null && mBoundService != null) {
                    mBoundService.pause();
                }
                break;
            case R.id.large_next:
                if (currentAudio != null && mBoundService != null) {
                    mBoundService.next();
                }
                break;
            case R.id.large_repeat:
                if (currentAudio != null && mBoundService != null) {
                    // The icons are swapped at once instead of waiting for a PlayerLoopingEvent.
                    // Tapping the shown repeat icon turns looping off.
                    playerRepeat.setVisibility(View.GONE);
                    playerNotRepeat.setVisibility(View.VISIBLE);
                    mBoundService.setLooping(false);
                }
                break;
            case R.id.large_not_repeat:
                if (currentAudio != null && mBoundService != null) {
                    playerRepeat.setVisibility(View.VISIBLE);
                    playerNotRepeat.setVisibility(View.GONE);
                    mBoundService.setLooping(true);
                }
                break;
        }
    }


}
