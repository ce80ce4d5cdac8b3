/*
 * Covers saving audios: the storage permission request, the downloaded file and its saved row, the
 * completion and failure notifications, the saved list's removal options, the settings screen's
 * folder chooser and user change, and SavedAudiosAdapter on its own. Files land under the public
 * Downloads directory unless a test picks another folder, and saved() reads the rows back through
 * DBHelper.
 */
package az.fedtech.vmobilke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.vk.sdk.VKSdk;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class DownloadsTest extends AppCase {

    private static File downloads(String name) {
        // With an empty name the result is the Downloads directory itself, the settings screen's
        // default folder.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Long-presses a row and taps its save icon. */
    private static void save(MainActivity main, int position) {
        // The save icon shows only on a long-pressed row, so the press must come first.
        row(main.audiosList, position).performLongClick();
        row(main.audiosList, position).findViewById(R.id.audio_save).performClick();
    }

    /** The download notification's text. */
    private static String notice() {
        Notification notice = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        // Reads notification id 0; null means none has been posted yet.
        return notice == null ? null : String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static List<Audio> saved() {
        return new DBHelper(RuntimeEnvironment.getApplication()).getAllAudios();
    }

    @Test
    public void saveAsksForStorageThenWritesTheFileAndASavedRow() throws Exception {
        MainActivity main = signedIn(1001);
        row(main.audiosList, 2).performLongClick();
        // Long-pressing row 2 shows its save icon while row 1's stays gone.
        assertEquals(View.VISIBLE, row(main.audiosList, 2).findViewById(R.id.audio_save).getVisibility());
        assertEquals(View.GONE, row(main.audiosList, 1).findViewById(R.id.audio_save).getVisibility());
        // Kept so a request made by the save can be told apart from any earlier one.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        save(main, 1);
        // Without the permission, saving asks for it again with request code 1 and writes no saved
        // row.
        assertNotSame(asked, shadowOf(main).getLastRequestedPermission());
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        assertTrue(saved().isEmpty());

        grantStorage();
        save(main, 1);
        // The expected name is artist and title, lower-case and transliterated, joined by a
        // hyphen: "Кино" and "Звезда по имени Солнце" give "kino-zvezda po imeni solntse.mp3".
        File file = downloads("kino-zvezda po imeni solntse.mp3");
        Host.waitFor(() -> saved().size() == 1);
        // The written bytes must match the file served for row 1's url.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/vk/files/2.mp3")), Files.readAllBytes(file.toPath()));
        // The saved row keeps the local path as its url and the title in Cyrillic.
        assertEquals(file.getPath(), saved().get(0).getUrl());
        assertEquals("Звезда по имени Солнце", saved().get(0).getTitle());
        Host.waitFor(() -> "Download complete".equals(notice()));

        // The chosen folder has since been removed: the download fails and says so.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("selected_directory", downloads("gone").getPath()).commit();
        save(main, 0);
        Host.waitFor(() -> "Download failed".equals(notice()));
        // A failed download adds no saved row; the count stays at the one from the first save.
        assertEquals(1, saved().size());
    }

    @Test
    public void playerSaveIconDownloadsTheCurrentTrack() throws Exception {
        grantStorage();
        MainActivity main = signedIn(1001);
        row(main.audiosList, 0).findViewById(R.id.play_audio).performClick();
        Host.idle();
        // The player popup's save icon downloads the track now playing, row 0, with no permission
        // prompt because storage was granted first.
        Robolectric.buildActivity(PlayerPopup.class).setup().get().playerSave.performClick();
        Host.waitFor(() -> downloads("kino-gruppa krovi.mp3").length() > 0);
    }

    @Test
    public void savedListRemovesRowsAndFiles() throws Exception {
        grantStorage();
        MainActivity main = signedIn(1001);
        save(main, 0);
        save(main, 3);
        Host.waitFor(() -> saved().size() == 2);
        drawer(main, R.id.saved_audios);
        assertEquals("Сохранённые", main.toolbar.getTitle().toString());
        // Both saved rows appear, the first save on top.
        assertEquals(Arrays.asList("Кино / 4:47 | Группа крови", "Queen / 5:54 | Bohemian Rhapsody"), rows(main.audiosList));

        row(main.audiosList, 0).findViewById(R.id.audio_options).performClick();
        choose("Удалить с файлом");
        // "Удалить с файлом" removes the row, deletes the file from disk and confirms with a
        // toast.
        assertFalse(downloads("kino-gruppa krovi.mp3").exists());
        assertEquals("Аудиозапись Кино - Группа крови удалена из списка сохранённых вместе с файлом", ShadowToast.getTextOfLatestToast());
        // Deleting the file by hand makes the next removal report that the file was not found.
        downloads("queen-bohemian rhapsody.mp3").delete();
        row(main.audiosList, 0).findViewById(R.id.audio_options).performClick();
        choose("Удалить с файлом");
        assertEquals("Файл не найден, вы его переместили либо уже удалили", ShadowToast.getTextOfLatestToast());
        // Even then the row leaves both the list and the database.
        assertTrue(rows(main.audiosList).isEmpty());
        assertTrue(saved().isEmpty());
    }

    @Test
    public void settingsChoosesTheDownloadFolderAndChangesUser() throws Exception {
        grantStorage();
        MainActivity main = signedIn(1001);
        drawer(main, R.id.nav_settings);
        Settings settings = opened(Settings.class);
        Host.waitFor(() -> settings.userName.getText().toString().equals("Иван Петров"));
        // Before any choice the folder shown is the Downloads directory.
        assertEquals(downloads("").getPath(), settings.folderName.getText().toString());

        settings.dirChooser.performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        DirectoryChooserActivity picker = Robolectric.buildActivity(DirectoryChooserActivity.class, chooser).setup().get();
        // Confirming without moving selects the directory the chooser opened in, which the test
        // expects to be the external storage root.
        picker.findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
        // Feeds the chooser's result back to Settings as Android would on return.
        shadowOf(settings).receiveResult(chooser, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        File folder = Environment.getExternalStorageDirectory();
        assertEquals(folder.getPath(), settings.folderName.getText().toString());
        save(main, 4);
        // The next save is written to the newly chosen folder.
        Host.waitFor(() -> new File(folder, "the beatles-yesterday.mp3").length() > 0);

        row(main.audiosList, 4).findViewById(R.id.play_audio).performClick();
        Host.idle();
        settings.userChanger.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the user change logs out and also stops the playback started on row 4.
        assertFalse(VKSdk.isLoggedIn());
        assertFalse(Host.service.isPlaying());
        // LoginActivity is started before MainActivity, and Settings finishes itself.
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void savedAudiosAdapterShowsMarksAndRemovesRows() throws Exception {
        grantStorage();
        MainActivity main = signedIn(1001);
        save(main, 2);
        Host.waitFor(() -> saved().size() == 1);
        List<Audio> audios = saved();
        // Built directly on the saved rows, outside MainActivity.
        SavedAudiosAdapter adapter = new SavedAudiosAdapter(main, audios);
        FrameLayout parent = new FrameLayout(main);
        View row = adapter.getView(0, null, parent);
        // Rows from this adapter carry the duration before the title.
        assertEquals("3:41 | Выхода нет", ((android.widget.TextView) row.findViewById(R.id.audio_title)).getText().toString());
        row.findViewById(R.id.play_audio).performClick();
        // Rebinding the same row after the play tap shows its pause icon.
        row = adapter.getView(0, row, parent);
        assertEquals(View.VISIBLE, row.findViewById(R.id.pause_audio).getVisibility());
        row.findViewById(R.id.audio_options).performClick();
        // "Удалить из списка" drops the row from the adapter and the database but keeps the file.
        choose("Удалить из списка");
        assertEquals(0, adapter.getCount());
        assertTrue(saved().isEmpty());
        assertTrue(downloads("splin-vyhoda net.mp3").exists());
    }
}
