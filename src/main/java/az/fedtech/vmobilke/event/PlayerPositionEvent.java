/*
 * Carries a single int position, set in the constructor, with no setter.
 */
package az.fedtech.vmobilke.event;

public class PlayerPositionEvent {

    int position;

    public PlayerPositionEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
