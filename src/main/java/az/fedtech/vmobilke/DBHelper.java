/*
 * Keeps the saved audios in a local SQLite table, one row per save, holding the VK audio id,
 * artist, title, local file path and duration. Each method opens the database, does one operation
 * and closes it again. Rows are read back as Audio objects whose url field holds the stored path,
 * and deleteAudioWithFile treats that url as the file to delete. Deletions match on the VK audio
 * id, and the two single-audio deletes report their result with a toast.
 */
package az.fedtech.vmobilke;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes onUpgrade run on existing installs, which drops the table and with
     * it every saved entry.
     */
    private static final int DATABASE_VERSION = 3;

    // Database Name
    private static final String DATABASE_NAME = "vk_db";

    // Audios table name
    private static final String TABLE_AUDIOS = "audios";

    // Audios table column names
    private static final String KEY_ID = "id";
    /**
     * The VK audio id; it is not unique, so a delete by this column removes every row that has the
     * same id.
     */
    private static final String KEY_AUD_ID = "aud_id";
    private static final String KEY_ARTIST = "artist";
    private static final String KEY_TITLE = "title";
    private static final String KEY_AUDIO_PATH = "audio_path";
    private static final String KEY_DURATION = "duration";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is declared INTEGER PRIMARY KEY, so SQLite assigns it itself and addAudio never sets
        // it.
        String CREATE_AUDIOS_TABLE = "CREATE TABLE " + TABLE_AUDIOS + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_AUD_ID + " INTEGER,"
                + KEY_ARTIST + " TEXT," + KEY_TITLE + " TEXT,"
                + KEY_AUDIO_PATH + " TEXT," + KEY_DURATION + " INTEGER" + ")";
        db.execSQL(CREATE_AUDIOS_TABLE);
    }


    /**
     * Runs for any version change and keeps no data: the table is dropped and created empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUDIOS);

        // Create tables again
        onCreate(db);
    }

    /**
     * Inserts a new row on each call without checking for an existing one, so saving the same
     * audio twice leaves two rows.
     */
    public void addAudio(Audio audio, String aud_path) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_AUD_ID, audio.getId());
        values.put(KEY_ARTIST, audio.getArtist());
        values.put(KEY_TITLE, audio.getTitle());
        values.put(KEY_AUDIO_PATH, aud_path);
        values.put(KEY_DURATION, audio.getDuration());

        // Inserting Row
        db.insert(TABLE_AUDIOS, null, values);
        db.close(); // Closing database connection
    }

    public List<Audio> getAllAudios() {
        List<Audio> audios;
        String selectQuery = "select * from " + TABLE_AUDIOS;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);


        // looping through all rows and adding to list
        audios = new ArrayList<Audio>();
        // The outer loop moves to the first row and the inner loop reads every row up to the end.
        // Example: with 3 rows the inner loop adds rows 0, 1 and 2, then the outer moveToNext
        // returns false; with no rows the result is an empty list.
        while (cursor.moveToNext()) {

            while (cursor.isAfterLast() == false) {

                Audio audio = new Audio();
                audio.setId(cursor.getInt(cursor.getColumnIndex(KEY_AUD_ID)));
                audio.setArtist(cursor.getString(cursor.getColumnIndex(KEY_ARTIST)));
                audio.setTitle(cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
                // The stored file path goes into url, so audios read from this table point at
                // local files instead of remote addresses.
                audio.setUrl(cursor.getString(cursor.getColumnIndex(KEY_AUDIO_PATH)));
                audio.setDuration(cursor.getInt(cursor.getColumnIndex(KEY_DURATION)));
                audios.add(audio);

                cursor.moveToNext();
            }

        }
        cursor.close();
        db.close();

        return audios;
    }

    /**
     * Removes every row with this audio's VK id and then shows a toast, which requires a thread
     * with a Looper, such as the UI thread.
     */
    public void deleteAudio(Audio audio, Context ctx) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_AUDIOS, KEY_AUD_ID + " = " + audio.getId(), null);
        db.close();

        Toast.makeText(ctx, "Аудиозапись " + audio.getArtist() + " - " + audio.getTitle() + " удалена из списка сохранённых", Toast.LENGTH_SHORT).show();

    }

    public void deleteAudioWithFile(Audio audio, Context ctx) {

        // The file path is taken from url, which getAllAudios filled from the audio_path column.
        File file = new File(audio.getUrl());

        boolean fileDeleted = false;

        String mes;

        // Only the message depends on whether the file was deleted. The row is deleted in both
        // branches.
        if (file.exists()) {
            fileDeleted = file.delete();
        }

        // fileDeleted stays false when the file is missing and also when File.delete fails, so
        // both cases show the not-found message.
        if (fileDeleted) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_AUDIOS, KEY_AUD_ID + " = " + audio.getId(), null);
            db.close();

            mes = "Аудиозапись " + audio.getArtist() + " - " + audio.getTitle() + " удалена из списка сохранённых вместе с файлом";
        } else {
            mes = "Файл не найден, вы его переместили либо уже удалили";
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_AUDIOS, KEY_AUD_ID + " = " + audio.getId(), null);
            db.close();
        }

        Toast.makeText(ctx, mes, Toast.LENGTH_SHORT).show();

    }

    /**
     * Clears every row but leaves the downloaded files on disk.
     */
    public void deleteAll() {

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_AUDIOS, null, null);
        db.close();

    }

}
