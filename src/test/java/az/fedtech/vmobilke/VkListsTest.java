/*
 * Exercises the signed-in home screen against the data VkServer serves: the lists each drawer item
 * loads, search, the drawer header, ads, the storage permission, and adding or removing a track.
 * Rows read as artist / duration | title. Every list change goes through VkServer, whose state
 * lives for the whole test, so later lists show earlier edits.
 */
package az.fedtech.vmobilke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.SearchView;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class VkListsTest extends AppCase {

    @Test
    public void homeScreenListsPopularAudiosWithTheUserInTheDrawer() throws Exception {
        MainActivity main = signedIn(1001);
        assertEquals(Arrays.asList("Кино / 4:47 | Группа крови", "Кино / 3:45 | Звезда по имени Солнце",
                "Сплин / 3:41 | Выхода нет", "Queen / 5:54 | Bohemian Rhapsody",
                "The Beatles / 2:05 | Yesterday"), rows(main.audiosList));
        // The avatar is set asynchronously, so the check polls until it is the rounded drawable
        // rather than reading it at once.
        Host.waitFor(() -> main.userAvatar.getDrawable() instanceof RoundedBitmapDrawable);
        assertTrue(((RoundedBitmapDrawable) main.userAvatar.getDrawable()).isCircular());
        assertEquals("Иван Петров", main.userName.getText().toString());
        // AdView here always reports a failed load, and the test expects the AdMob banner hidden
        // while the StartApp banner shows.
        assertEquals(View.GONE, main.findViewById(R.id.banner).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.startAppBanner).getVisibility());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void aUserWithoutPhotosGetsThePlaceholderAvatar() throws Exception {
        MainActivity main = signedIn(1002);
        // For user 1002 the avatar must be built from the camera_200 resource rather than from a
        // downloaded photo.
        Host.waitFor(() -> main.userAvatar.getDrawable() != null);
        assertEquals(R.drawable.camera_200, shadowOf(main.userAvatar.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void permissionAnswerIsToasted() throws Exception {
        MainActivity main = signedIn(1001);
        // -1 and 0 are PackageManager's PERMISSION_DENIED and PERMISSION_GRANTED; each answer must
        // produce its own toast.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Вы запретили"));
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Теперь вы сможете"));
    }

    @Test
    public void searchShowsTheQueryAndItsMatchesOnly() throws Exception {
        MainActivity main = signedIn(1001);
        SearchView search = (SearchView) main.toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Passing true submits the query, as pressing search on the keyboard does.
        search.setQuery("кино", true);
        Host.waitFor(() -> main.audiosList.getAdapter() != null);
        // VkServer's audio.search lowercases both the query and the artist plus title, so "кино"
        // matches only the two Кино tracks; the toolbar shows the query as typed.
        assertEquals("кино", main.toolbar.getTitle().toString());
        assertEquals(Arrays.asList("Кино / 4:47 | Группа крови", "Кино / 3:45 | Звезда по имени Солнце"),
                rows(main.audiosList));
    }

    @Test
    public void drawerListsReplaceTheListAndSetTheTitle() throws Exception {
        MainActivity main = signedIn(1001);
        drawer(main, R.id.my_audios);
        assertEquals("Мои аудиозаписи", main.toolbar.getTitle().toString());
        assertEquals(Arrays.asList("Queen / 5:54 | Bohemian Rhapsody", "Земфира / 4:03 | Искала"), rows(main.audiosList));
        drawer(main, R.id.recommended);
        assertEquals("Рекомендуемые", main.toolbar.getTitle().toString());
        assertEquals(Arrays.asList("Мумий Тролль / 2:40 | Владивосток 2000", "Ария / 4:22 | Беспечный ангел",
                "Кино / 3:45 | Звезда по имени Солнце"), rows(main.audiosList));
        drawer(main, R.id.friends_audio);
        assertEquals("Обновления друзей", main.toolbar.getTitle().toString());
        assertEquals(Arrays.asList("Земфира / 4:03 | Искала", "Мумий Тролль / 2:40 | Владивосток 2000",
                "Ария / 4:22 | Беспечный ангел"), rows(main.audiosList));
        drawer(main, R.id.popular_audios);
        assertEquals("Популярные", main.toolbar.getTitle().toString());
        // Going back to Популярные reloads the five-track popular list, unchanged by the edits to
        // the other lists.
        assertEquals(5, rows(main.audiosList).size());
    }

    @Test
    public void rowOptionsAddToAndRemoveFromMyAudios() throws Exception {
        MainActivity main = signedIn(1001);
        // Row 0 of the popular list is Кино - Группа крови.
        row(main.audiosList, 0).findViewById(R.id.audio_options).performClick();
        choose("Добавить в аудиозаписи");
        assertEquals("Аудиозапись Кино - Группа крови добавлена в ваши аудиозаписи", ShadowToast.getTextOfLatestToast());
        drawer(main, R.id.my_audios);
        // audio.add appends the key to the end of the user's list, so the added track comes third,
        // after the two the list already held.
        assertEquals("Кино / 4:47 | Группа крови", rows(main.audiosList).get(2));

        row(main.audiosList, 0).findViewById(R.id.audio_options).performClick();
        // Row 0 of My audios is now the Queen track, so deleting it leaves Земфира and Кино.
        choose("Удалить из аудиозаписей");
        assertEquals(Arrays.asList("Земфира / 4:03 | Искала", "Кино / 4:47 | Группа крови"), rows(main.audiosList));
        // The server keeps the list as owner_id_audio_id keys and changes it on its own HTTP
        // thread, so the check polls until the delete has landed.
        Host.waitFor(() -> Host.vk.state().toString().contains("\"audios\":[\"1002_6\",\"-2001_1\"]"));
    }
}
