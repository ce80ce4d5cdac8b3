/*
 * Lists saved audios with artist, duration and title, a play/pause icon pair, and an options menu
 * for removing the entry. One row at a time can show the pause icon. Tapping play stores that
 * audio's id in playingAudio and redraws, and audioPlayPause then picks each row's icon by
 * comparing ids. The options dialog deletes the audio through DBHelper, either from the list alone
 * or together with its file, then removes it from savedAudios and redraws.
 */
package az.fedtech.vmobilke;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

public class SavedAudiosAdapter extends BaseAdapter {

    Context context;
    List<Audio> savedAudios;
    /**
     * Id of the row drawn with the pause icon. It starts at 0 and pause resets it to 0, so a row
     * shows pause only when its id equals this value.
     */
    int playingAudio;


    public SavedAudiosAdapter(Context context, List<Audio> savedAudios) {
        // The caller's list is kept by reference, not copied, so removals made from the options
        // dialog also change the caller's list.
        this.savedAudios = savedAudios;
        this.context = context;
    }

    /**
     * onSelection matches the chosen option by these exact texts, so a changed label must also be
     * changed there or the option will do nothing.
     */
    String strings[] = new String[] {"Удалить из списка", "Удалить с файлом"};

    @Override
    public int getCount() {
        return savedAudios.size();
    }

    @Override
    public Object getItem(int position) {
        return savedAudios.get(position);
    }

    @Override
    public long getItemId(int position) {
        return savedAudios.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final Audio audio = savedAudios.get(position);
        final SavedAudioHolder holder;
        // Recycled rows arrive with their holder already in the tag, so each inflated row runs
        // findViewById only once.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.audio, parent, false);
            holder = new SavedAudioHolder(view);
            view.setTag(holder);
        } else {
            holder = (SavedAudioHolder) view.getTag();
        }

        // This must run on every call, because a recycled view still shows the icon state of the
        // row it last displayed.
        audioPlayPause(holder, audio);

        holder.audio_artist.setText(audio.getArtist());
        holder.audio_title.setText(Utils.secToMin(audio.getDuration()) + " | " + audio.getTitle());

        holder.playAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playingAudio = audio.getId();
                // A full redraw is needed so the row that was playing before gets its play icon
                // back.
                notifyDataSetChanged();
            }
        });

        // This row's icons are flipped and playingAudio is cleared, so the next redraw shows play
        // on every row.
        holder.pauseAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playingAudio = 0;
                holder.playAudio.setVisibility(View.VISIBLE);
                holder.pauseAudio.setVisibility(View.GONE);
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
                                // The selection is matched by text, and any text other than the
                                // two labels is ignored.
                                if (text.toString().equals("Удалить из списка")) {
                                    DBHelper db = new DBHelper(context);
                                    db.deleteAudio(audio, context);
                                    // List.remove(Object) drops the first element equal to this
                                    // audio, and notifyDataSetChanged then redraws the shortened
                                    // list.
                                    savedAudios.remove(audio);
                                    notifyDataSetChanged();
                                } else if (text.toString().equals("Удалить с файлом")) {
                                    DBHelper db = new DBHelper(context);
                                    db.deleteAudioWithFile(audio, context);
                                    savedAudios.remove(audio);
                                    notifyDataSetChanged();
                                }
                            }
                        })
                        .negativeText("Закрыть")
                        .show();
            }
        });


        return view;
    }

    private void audioPlayPause(SavedAudioHolder holder, Audio audio) {
        if (audio.getId() == playingAudio) {
            holder.playAudio.setVisibility(View.GONE);
            holder.pauseAudio.setVisibility(View.VISIBLE);
        } else {
            holder.playAudio.setVisibility(View.VISIBLE);
            holder.pauseAudio.setVisibility(View.GONE);
        }
    }


    /**
     * Caches the row's subviews, stored as the view's tag in getView.
     */
    class SavedAudioHolder {

        TextView audio_artist;
        TextView audio_title;
        ImageView audioOptions;
        ImageView playAudio;
        ImageView pauseAudio;

        public SavedAudioHolder(View view) {
            audio_artist = (TextView) view.findViewById(R.id.audio_artist);
            audio_title = (TextView) view.findViewById(R.id.audio_title);
            audioOptions = (ImageView) view.findViewById(R.id.audio_options);
            playAudio = (ImageView) view.findViewById(R.id.play_audio);
            pauseAudio = (ImageView) view.findViewById(R.id.pause_audio);
        }

    }
}
