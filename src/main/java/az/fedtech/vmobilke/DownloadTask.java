package az.fedtech.vmobilke;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 *
 * AsyncTask for downloading files
 * in background
 *
 */
public class DownloadTask extends AsyncTask<Audio, Audio, Audio>{

    String filename;

    String downloads_path;

    Context context;

    NotificationCompat.Builder mBuilder ;

    NotificationManager mNotifyManager;

    /**
     * Percentage read so far, and the text shown once the download has ended (null until then).
     */
    volatile int progress;

    volatile String outcome;

    public DownloadTask(Context ctx) {
        this.context = ctx;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Runs off the UI thread. Only params[0] is used. Every exception is logged and reported in
     * the notification as a failure, and the result is always null.
     */
    @Override
    protected Audio doInBackground(Audio... params) {
        mNotifyManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle("Picture Download")
                .setContentText("Download in progress");

        // This notification thread shows the progress of the bytes read below once a second, under
        // notification id 0, and then the outcome of the download.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (outcome == null) {
                    // Sets the progress indicator to a max value, the
                    // current completion percentage, and "determinate"
                    // state
                    mBuilder.setProgress(100, progress, false);
                    // Displays the progress bar.
                    mNotifyManager.notify(0, mBuilder.build());
                    try {
                        // Sleep for 1 second
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt only logs; the loop goes on to the next step.
                        Log.d("SLEEP", "sleep failure");
                    }
                }
                // When the download has ended, updates the notification
                mBuilder.setContentText(outcome)
                        // Removes the progress bar
                        .setProgress(0,0,false);
                mNotifyManager.notify(0, mBuilder.build());
            }
        }).start();

            int count;
            Log.w("START", "START");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String audioUrl = params[0].getUrl();
        String artist = params[0].getArtist().toLowerCase();
        String title = params[0].getTitle().toLowerCase();
        // If "selected_directory" was never saved, the public Downloads directory is used.
        downloads_path = preferences.getString("selected_directory",
                String.valueOf(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS)));
        // Titles of 60 or more characters are cut to their first 60, before transliteration.
        if (title.length() >= 60) {
            title = title.substring(0, 60);
        }
        artist = Utils.transliterate(artist);
        title = Utils.transliterate(title);
        // Lowercased, transliterated "artist-title". The same path is built again for the output
        // file and the database row.
        filename = artist + "-" + title;
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(audioUrl);
            URLConnection conection = url.openConnection();
            conection.connect();

            // Returns -1 when the server sends no length. It is only used for the logged and
            // notified percentage.
            int lenghtOfFile = conection.getContentLength();


            // Bytes are read through a stream of their own from url.openStream(), not from the
            // connection above.
            input = new BufferedInputStream(url.openStream(), 8192);

            output = new FileOutputStream(downloads_path + "/" + filename + ".mp3");

            byte data[] = new byte[1024];

            long total = 0;

            while ((count=input.read(data)) != -1) {
                total += count;
                output.write(data,0,count);
                // total is a long, so total*100 cannot overflow int. Example: 512000 of 1024000
                // bytes gives 50.
                progress = (int)((total*100)/lenghtOfFile);
                Log.w("WHILE", "" + progress);

            }

            output.flush();
            // The row is added only after every byte has been written and flushed.
            DBHelper db = new DBHelper(context);
            db.addAudio(params[0],  downloads_path + "/" + filename + ".mp3");
            Log.w("OUT", "FINISH");
            output.close();
            input.close();
            outcome = "Download complete";
        } catch (Exception e) {
            Log.e("Error: ", String.valueOf(e.getMessage()));
            outcome = "Download failed";
        } finally {
            // Closing again after a successful download does nothing.
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException e) {
                Log.e("Error: ", String.valueOf(e.getMessage()));
            }
        }
        return null;
    }
}
