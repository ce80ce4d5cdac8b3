/*
 * Unit-tests Playlist's wrap-around stepping and its start position, with no Android runtime.
 */
package az.fedtech.vmobilke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class PlaylistTest {

    private static Audio audio(int id) {
        Audio audio = new Audio();
        audio.setId(id);
        // All test audios share owner_id -1, so equality rests on id alone.
        audio.setOwner_id(-1);
        return audio;
    }

    private final List<Audio> audios = Arrays.asList(audio(1), audio(2), audio(3));

    @Test
    public void nextAndPreviousWrapAround() {
        Playlist playlist = new Playlist(audios, audio(3));
        // Given a separate copy of id 3, the playlist still finds it and counts one-based: third
        // of three is 3.
        assertEquals(3, playlist.getCurrentAudioNum());
        assertSame(audios.get(0), playlist.getNext());
        // From the first, previous wraps to the last.
        assertSame(audios.get(2), playlist.getPrevious());
        assertSame(audios.get(1), playlist.getPrevious());
    }

    @Test
    public void anAudioOutsideTheListStartsBeforeTheFirst() {
        // 0 means before the first, so next gives the first and previous wraps to the last.
        assertEquals(0, new Playlist(audios, audio(9)).getCurrentAudioNum());
        assertSame(audios.get(0), new Playlist(audios, audio(9)).getNext());
        assertSame(audios.get(2), new Playlist(audios, audio(9)).getPrevious());
    }
}
