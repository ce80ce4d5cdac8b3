/*
 * Bundles a player command (play, pause, stop, previous or next) with the audio and playlist it
 * applies to. All three values are set in the constructor and can be replaced through the setters.
 * Nothing is checked, so any of them may be null.
 */
package az.fedtech.vmobilke.event;

import az.fedtech.vmobilke.Audio;
import az.fedtech.vmobilke.Playlist;

public class PlayerControllerEvent {
    public enum Command {Play, Pause, Stop, Prev, Next}

    private Audio audio;
    private Command command;
    private Playlist playlist;

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Audio getAudio() {
        return audio;
    }

    public Command getCommand() {
        return command;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public PlayerControllerEvent(Audio audio, Command command, Playlist playlist) {
        this.audio = audio;
        this.command = command;
        this.playlist = playlist;
    }


}
