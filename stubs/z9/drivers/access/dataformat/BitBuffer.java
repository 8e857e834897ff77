// Stand-in for the host platform's class of the same name: the bits of a credential read.
package z9.drivers.access.dataformat;

public class BitBuffer {
    private final byte[] bytes;

    public BitBuffer(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
