/*
 * Carries one buffer value, set once in the constructor.
 */
package az.fedtech.vmobilke.event;

public class PlayerBufferEvent {

    int buffer;

    public PlayerBufferEvent(int buffer) {
        this.buffer = buffer;
    }

    public int getBuffer() {
        return buffer;
    }
}
