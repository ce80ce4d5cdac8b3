/*
 * A plain bean filled through its setters; the lirycs_id and genre_id values can be written but
 * have no getters, so nothing reads them back through this class. Identity rests only on id and
 * owner_id, so a separately built copy, as in PlaylistTest, matches the list entry it stands for
 * even when its other fields are empty.
 */
package az.fedtech.vmobilke;

/**
 * One VK audio, or a saved one, whose url is then the local file path. Two audios are equal when
 * they have the same id and owner id.
 */
public class Audio {

    private int id;
    private int owner_id;
    private String artist;
    private String title;
    private int duration;
    private String url;
    private int lirycs_id;
    private int genre_id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOwner_id() {
        return owner_id;
    }

    public void setOwner_id(int owner_id) {
        this.owner_id = owner_id;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLirycs_id(int lirycs_id) {
        this.lirycs_id = lirycs_id;
    }

    public void setGenre_id(int genre_id) {
        this.genre_id = genre_id;
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails the instanceof check, so equals(null) is false.
        if (!(o instanceof Audio)) return false;
        Audio audio = (Audio) o;
        return id == audio.id && owner_id == audio.owner_id;
    }

    @Override
    public int hashCode() {
        // Matches equals, so equal audios share a hash; id 2 with owner_id -1 gives 31 * 2 - 1 =
        // 61.
        return 31 * id + owner_id;
    }

    @Override
    public String toString() {
        // A null artist or title prints as "null" in the result.
        return artist + " - " + title;
    }
}
