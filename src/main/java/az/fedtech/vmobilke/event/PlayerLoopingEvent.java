/*
 * Carries one looping on/off flag, set in the constructor.
 */
package az.fedtech.vmobilke.event;

public class PlayerLoopingEvent {

    boolean loop;

    public PlayerLoopingEvent(boolean loop) {
        this.loop = loop;
    }

    public boolean isLoop() {
        return loop;
    }
}
