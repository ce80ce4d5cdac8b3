/*
 * Feeds a list view with audio rows and wires up each row's buttons. Play and pause go through a
 * bound AudioService, a save button appears only on the last long-pressed row, and an options
 * dialog offers items and actions chosen by whichList. getView binds the service on its first call
 * and sets each row's play, pause and save visibility from the shared fields currentAudio,
 * isPlayingAudio and longClickedId. It then attaches listeners that change those fields and call
 * notifyDataSetChanged, so every visible row is redrawn from them. Options either start VK add or
 * delete requests or remove saved entries through DBHelper, and removals also drop the row from
 * the shared list.
 */
package az.fedtech.vmobilke;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

import java.util.ArrayList;
import java.util.List;

public class AudiosAdapter extends BaseAdapter{

    /**
     * Used for inflating rows, system services, dialogs and toasts, and for both bindService and
     * unbindService, so binding and unbinding happen on the same context.
     */
    Context                 context;
    /**
     * Together with isPlayingAudio, decides which single row shows the pause icon; both are set
     * only in the play and pause click handlers below.
     */
    Audio                   currentAudio;
    boolean                 isPlayingAudio = false;
    /**
     * Held by reference, so removals made here also change the caller's list; getCount, getItem
     * and the playlist given to the service all read this same list.
     */
    List<Audio>             audios;
    /**
     * Id of the last long-pressed audio. Only rows whose audio id equals it show their save button.
     */
    int                     longClickedId;
    /**
     * Dialog labels for the Recommended, Popular and Friends lists; onSelection compares the
     * tapped text with the same literal, so a label and its check must be changed together.
     */
    String[]                strings = {"Добавить в аудиозаписи"};
    /**
     * Dialog labels for the MyAudios list.
     */
    String[]                stringsMy = {"Удалить из аудиозаписей"};
    /**
     * Dialog labels for the Saved list: the first removes only the database row, the second also
     * deletes the file on disk.
     */
    String[]                stringsSaved = {"Удалить из списка", "Удалить с файлом"};
    /**
     * Must be assigned before the list draws any row, because getView switches on it and a switch
     * on a null enum throws NullPointerException.
     */
    WhichList               whichList = null;
    private long            myDownloadReference;
    /**
     * Stays null from bindService until onServiceConnected runs, and becomes null again after
     * onServiceDisconnected, so every use has to allow for null.
     */
    private AudioService    mBoundService;
    /**
     * Set true as soon as bindService is called, before the connection exists, so later calls
     * neither bind twice nor wait for the connection.
     */
    private boolean         mIsBound = false;

    public AudiosAdapter (Context context, List<Audio> audios) {
        this.audios = audios;
        this.context = context;
    }

    /**
     * Called from every getView; the mIsBound guard means only the first call binds, and
     * BIND_AUTO_CREATE creates the service if it is not already running.
     */
    void doBindService() {
        if (!mIsBound) {
            context.bindService(new Intent(context, AudioService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
        }
    }

    /**
     * Stops playback before unbinding, when the service is connected. Does nothing if the service
     * was never bound.
     */
    void doUnbindService() {
        if (mIsBound) {
            if (mBoundService != null) mBoundService.stop();
            context.unbindService(serviceConnection);
            mIsBound = false;
        }
    }

    /**
     * Converts the binder into the AudioService instance; the cast assumes AudioService returns an
     * AudioBinder from its onBind.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mBoundService = ((AudioService.AudioBinder) binder).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };

    @Override
    public int getCount() {
        return audios.size();
    }

    @Override
    public Object getItem(int position) {
        return audios.get(position);
    }

    @Override
    public long getItemId(int position) {
        return audios.get(position).getId();
    }

    /**
     * Returns a copy, so the caller can change the result without touching the rows this adapter
     * shows.
     */
    public List<Audio> geItems(){
        return new ArrayList<>(audios);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final Audio audio = audios.get(position);
        // Used only for the 50 ms vibration on long press.
        final Vibrator vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        final AudioHolder holder;

        // A recycled row already carries its AudioHolder in its tag, so the views are looked up
        // only when a new row is inflated.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.audio, parent, false);
            holder = new AudioHolder(view);
            view.setTag(holder);
        } else {
            holder = (AudioHolder) view.getTag();
        }

        // Visibility is reset on every call because a recycled row may still show the icons of the
        // audio it displayed before.
        showSaveButton(holder, audio);
        audioPlay(holder, audio);

        doBindService();

        holder.audio_artist.setText(audio.getArtist());
        holder.audio_title.setText(Utils.secToMin(audio.getDuration()) + " | " + audio.getTitle());

        // Listeners are attached again on every call, so a recycled row never keeps handlers that
        // refer to its previous audio.
        switch (whichList) {
            case Recommended:
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        vibe.vibrate(50);
                        // Storing the id and redrawing all rows moves the save button to this row
                        // and hides it on every other; returning false leaves the long press
                        // unconsumed.
                        longClickedId = audio.getId();
                        notifyDataSetChanged();
                        return false;
                    }
                });

                holder.audioOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new MaterialDialog.Builder(context)
                                .title("Опции")
                                .items(strings)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                        if(text.toString().equals("Добавить в аудиозаписи")){
                                            addAudioToMyList(audio.getId(), audio.getOwner_id());

                                            Toast.makeText(context, "Аудиозапись " + audio.getArtist() + " - " + audio.getTitle() + " добавлена в ваши аудиозаписи", Toast.LENGTH_SHORT).show();

                                        }
                                    }
                                })
                                .negativeText("Закрыть")

                                .show();
                    }
                });

                break;

            case Popular:
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        vibe.vibrate(50);
                        longClickedId = audio.getId();
                        notifyDataSetChanged();
                        return false;
                    }
                });

                holder.audioOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new MaterialDialog.Builder(context)
                                .title("Опции")
                                .items(strings)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                        if(text.toString().equals("Добавить в аудиозаписи")){
                                            addAudioToMyList(audio.getId(), audio.getOwner_id());

                                            Toast.makeText(context, "Аудиозапись " + audio.getArtist() + " - " + audio.getTitle() + " добавлена в ваши аудиозаписи", Toast.LENGTH_SHORT).show();

                                        }
                                    }
                                })
                                .negativeText("Закрыть")
                                .show();
                    }
                });

                break;

            case MyAudios:
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        vibe.vibrate(50);
                        longClickedId = audio.getId();
                        notifyDataSetChanged();
                        return false;
                    }
                });

                holder.audioOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new MaterialDialog.Builder(context)
                                .title("Опции")
                                .items(stringsMy)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                        if(text.toString().equals("Удалить из аудиозаписей")){
                                            // The VK delete request is only started; the row is
                                            // removed and the toast shown right away, without
                                            // waiting for the request's outcome.
                                            removeAudioFromMyList(audio);

                                            audios.remove(audio);
                                            notifyDataSetChanged();

                                            Toast.makeText(context, "Аудиозапись " + audio.getArtist() + " - " + audio.getTitle() + " удалена из ваших аудиозаписей", Toast.LENGTH_SHORT).show();

                                        }
                                    }
                                })
                                .negativeText("Закрыть")
                                .show();

                    }
                });
                break;
            // No long-click listener is attached here, so rows in a saved list never change
            // longClickedId.
            case Saved:

                holder.audioOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        new MaterialDialog.Builder(context)
                                .title("Опции")
                                .items(stringsSaved)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                        if(text.toString().equals("Удалить из списка")){
                                            // deleteAudio shows its own toast, so this branch
                                            // shows none.
                                            DBHelper db = new DBHelper(context);
                                            db.deleteAudio(audio, context);

                                            audios.remove(audio);
                                            notifyDataSetChanged();

                                        } else if (text.toString().equals("Удалить с файлом")) {
                                            DBHelper db = new DBHelper(context);
                                            // deleteAudioWithFile also removes the database row
                                            // and shows its own message.
                                            db.deleteAudioWithFile(audio, context);

                                            audios.remove(audio);
                                            notifyDataSetChanged();
                                        }
                                    }
                                })
                                .negativeText("Закрыть")
                                .show();
                    }
                });
                break;
            case Friends:

                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        vibe.vibrate(50);
                        longClickedId = audio.getId();
                        notifyDataSetChanged();
                        return false;
                    }
                });

                holder.audioOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        new MaterialDialog.Builder(context)
                                .title("Опции")
                                .items(strings)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                        if(text.toString().equals("Добавить в аудиозаписи")){
                                            addAudioToMyList(audio.getId(), audio.getOwner_id());

                                            Toast.makeText(context, "Аудиозапись " + audio.getArtist() + " - " + audio.getTitle() + " добавлена в ваши аудиозаписи", Toast.LENGTH_SHORT).show();

                                        }
                                    }
                                })
                                .negativeText("Закрыть")
                                .show();
                    }
                });

                break;
            default:
                break;
        }

        holder.playAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the service is connected, or once it is lost, the tap does nothing.
                if (mBoundService == null) return;
                // Example: with audio A playing, a tap on B sets currentAudio to B; on redraw
                // audioPlay shows play on A's row and pause on B's.
                currentAudio = audio;
                isPlayingAudio = true;

                // The service receives the adapter's whole list along with the tapped audio.
                mBoundService.setPlaylist(new Playlist(audios, audio));
                // The playlist is set before playPause, so the service is given the list together
                // with the tapped audio before it is asked to toggle playback.
                mBoundService.playPause(audio);

                notifyDataSetChanged();
            }
        });

        holder.pauseAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the icons on this row at once; the redraw that follows gives the same
                // result through audioPlay, since isPlayingAudio is now false.
                holder.playAudio.setVisibility(View.VISIBLE);
                holder.pauseAudio.setVisibility(View.GONE);
                isPlayingAudio = false;
                if (mBoundService != null) mBoundService.pause();
                notifyDataSetChanged();
            }
        });

        holder.saveAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without permission, the tap only asks for it and does nothing else, so the user
                // has to tap save again once permission is granted.
                if (!Utils.checkPermission(context)) {
                    Utils.requestPermission(context);
                } else {
                    Utils.downloadMusic(context, audio);
                    Ads.click();

                    Log.e("SAVE", audio.getArtist() + " - " + audio.getTitle());
                }
            }
        });

        return view;
    }



    /**
     * Shows pause only when something is playing and this row's audio equals currentAudio; every
     * other row shows play.
     */
    private void audioPlay(AudioHolder holder, Audio audio) {
        if(isPlayingAudio && (currentAudio != null) && audio.equals(currentAudio)) {
            holder.playAudio.setVisibility(View.GONE);
            holder.pauseAudio.setVisibility(View.VISIBLE);
        } else {
            holder.playAudio.setVisibility(View.VISIBLE);
            holder.pauseAudio.setVisibility(View.GONE);
        }
    }




    /**
     * longClickedId starts at 0, so before any long press a row shows save only if its audio id is
     * 0.
     */
    private void showSaveButton(AudioHolder holder, Audio audio) {

        if(audio.getId() == longClickedId) {
            holder.saveAudio.setVisibility(View.VISIBLE);
        } else {
            holder.saveAudio.setVisibility(View.GONE);
        }
    }

    /**
     * Asks VK to add the audio, named by its owner and id, to the current user's audio list; no
     * listener is attached to the request, so its outcome is not reported to the user.
     */
    private void addAudioToMyList(int audio_id, int owner_id) {

        VKRequest request = VKApi.audio().add(VKParameters.from("audio_id", audio_id, "owner_id", owner_id));
        request.start();
    }


    /**
     * Asks VK to delete the audio, named by its id and owner, without a listener, the same way
     * addAudioToMyList adds one.
     */
    private void removeAudioFromMyList(Audio audio) {

        VKRequest request = VKApi.audio().delete(VKParameters.from("audio_id", audio.getId(), "owner_id", audio.getOwner_id()));
        request.start();
    }

    /**
     * Caches the row's views so findViewById runs once per inflated row; it is stored in the row's
     * tag and read back for recycled rows.
     */
    class AudioHolder {

        public AudioHolder(View view) {
            audio_artist = (TextView) view.findViewById(R.id.audio_artist);
            audio_title = (TextView) view.findViewById(R.id.audio_title);
            audioOptions = (ImageView) view.findViewById(R.id.audio_options);
            playAudio = (ImageView) view.findViewById(R.id.play_audio);
            pauseAudio = (ImageView) view.findViewById(R.id.pause_audio);
            saveAudio = (ImageView) view.findViewById(R.id.audio_save);
        }

        TextView audio_artist;
        TextView audio_title;
        ImageView audioOptions;
        ImageView saveAudio;
        ImageView playAudio;
        ImageView pauseAudio;
    }

    /**
     * Picks which dialog items and long-press behaviour getView attaches to each row.
     */
    public enum WhichList {
        MyAudios, Popular, Recommended, Saved, Friends
    }

}
