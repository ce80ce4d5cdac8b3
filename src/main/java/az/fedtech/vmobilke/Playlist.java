/*
 * Ordered list of audios with a cursor that wraps at both ends for next and previous. The list
 * passed in is held itself, not copied, so later changes to it show here, and the cursor starts at
 * the index of the given current audio.
 */
package az.fedtech.vmobilke;

import java.util.List;

/**
 * Class which represents Playlist of Audio objects
 */
public class Playlist {

    private int currentPos;

    private List<Audio> audioList;

    public Playlist(List<Audio> audios, Audio current) {
        audioList = audios;
        // indexOf returns -1 when current is missing. Then getCurrent throws, getCurrentAudioNum
        // returns 0, getNext moves to the first audio and getPrevious moves to the last.
        currentPos = audios.indexOf(current);
    }

    public Audio getFirst() {
        return audioList.get(0);
    }

    public Audio getEnd() {
        return audioList.get(audioList.size() - 1);
    }

    public Audio getCurrent() {
        return audioList.get(currentPos);
    }

    public Audio getNext() {
        Audio audio;
        // Wraps past the end: with three audios and the cursor at 2, next returns index 0.
        if ((currentPos + 1) > (audioList.size() - 1)) {
            currentPos = 0;
            audio = audioList.get(currentPos);
        } else {
            audio = audioList.get(++currentPos);
        }
        return audio;
    }

    public Audio getPrevious() {
        Audio audio;
        if (((currentPos - 1) < 0) || ((currentPos - 1) > (audioList.size() - 1))) {
            currentPos = audioList.size() - 1;
            audio = audioList.get(currentPos);
        } else {
            audio = audioList.get(--currentPos);
        }
        return audio;
    }

    public int getCurrentAudioNum() {
        return currentPos + 1;
    }

    public int getAudiosCount() {
        return audioList.size();
    }

    public boolean hasThisAudio(Audio audio) {
        return (audioList.indexOf(audio) != -1);
    }

    public boolean isEmpty() {
        return audioList.isEmpty();
    }
}
