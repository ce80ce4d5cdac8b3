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

    public DownloadTask(Context ctx) {
        this.context = ctx;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Runs off the UI thread. Only params[0] is used. Every exception is logged and swallowed, and
     * the result is always null.
     */
    @Override
    protected Audio doInBackground(Audio... params) {
        mNotifyManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle("Picture Download")
                .setContentText("Download in progress");

        // This notification thread runs on its own timer, not on the bytes read below. It makes 21
        // steps of 5% with 5 s sleeps, about 100 s in all, then posts "Download complete" under
        // notification id 0.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int incr = 0; incr <= 100; incr+=5) {
                    // Sets the progress indicator to a max value, the
                    // current completion percentage, and "determinate"
                    // state
                    mBuilder.setProgress(100, incr, false);
                    // Displays the progress bar.
                    mNotifyManager.notify(0, mBuilder.build());
                    // Sleeps the thread, simulating an operation
                    // that takes time
                    try {
                        // Sleep for 5 seconds
                        Thread.sleep(5*1000);
                    } catch (InterruptedException e) {
                        // An interrupt only logs; the loop goes on to the next step.
                        Log.d("SLEEP", "sleep failure");
                    }
                }
                // When the loop is finished, updates the notification
                mBuilder.setContentText("Download complete")
                        // Removes the progress bar
                        .setProgress(0,0,false);
                mNotifyManager.notify(0, mBuilder.build());
            }
        }).start();

            int count;
            Log.w("START", "START");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String url2 = params[0].getUrl();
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
        try {
            URL url = new URL(url2);
            URLConnection conection = url.openConnection();
            conection.connect();

            // Returns -1 when the server sends no length. It is only used for the logged
            // percentage.
            int lenghtOfFile = conection.getContentLength();


            // Bytes are read through a stream of their own from url.openStream(), not from the
            // connection above.
            InputStream input = new BufferedInputStream(url.openStream(), 8192);

            OutputStream output = new FileOutputStream(downloads_path + "/" + filename + ".mp3");

            byte data[] = new byte[1024];

            long total = 0;

            while ((count=input.read(data)) != -1) {
                total += count;
                output.write(data,0,count);
                // total is a long, so total*100 cannot overflow int. Example: 512000 of 1024000
                // bytes gives 50.
                Log.w("WHILE", "" + (int)((total*100)/lenghtOfFile));

            }

            output.flush();
            // The row is added only after every byte has been written and flushed.
            DBHelper db = new DBHelper(context);
            db.addAudio(params[0],  downloads_path + "/" + filename + ".mp3");
            Log.w("OUT", "FINISH");
            output.close();
            input.close();
        } catch (Exception e) {
            Log.e("Error: ", e.getMessage());
        }
        return null;
    }
}
