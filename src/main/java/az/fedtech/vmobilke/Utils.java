/*
 * Static helpers shared by the screens: time and name formatting, the storage-write permission
 * check and request, and starting a download. transliterate relies on CYRILLIC and LATIN being
 * index-aligned, 33 entries each.
 */
package az.fedtech.vmobilke;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class Utils {

    /**
     * Index i of this string maps to LATIN[i]; upper-case letters are absent, so they pass through
     * unchanged.
     */
    private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
    /**
     * ъ and ь map to empty strings and vanish; for example "выхода нет" becomes "vyhoda net".
     */
    private static final String[] LATIN = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y",
            "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "h", "ts", "ch", "sh", "sch", "",
            "y", "", "e", "yu", "ya"};

    /**
     * Seconds as "m:ss", for example 185 gives "3:05".
     */
    public static String secToMin(int sec) {
        // Minutes are not capped at 59, so 3600 gives "60:00".
        return String.format("%d:%02d", sec / 60, sec % 60);
    }

    /**
     * Replaces lower-case Russian letters with Latin ones; every other character is kept.
     */
    public static String transliterate(String text) {
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            int i = CYRILLIC.indexOf(c);
            result.append(i < 0 ? String.valueOf(c) : LATIN[i]);
        }
        return result.toString();
    }

    public static boolean checkPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * MainActivity.onRequestPermissionsResult answers request code 1.
     */
    public static void requestPermission(Context context) {
        // The context must be an Activity, or the cast throws ClassCastException.
        ActivityCompat.requestPermissions((Activity) context,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    public static void downloadMusic(Context context, Audio audio) {
        // Each call builds a new DownloadTask for a single audio.
        new DownloadTask(context).execute(audio);
    }
}
