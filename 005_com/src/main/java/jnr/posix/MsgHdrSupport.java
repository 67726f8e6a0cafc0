package jnr.posix;

import com.oracle.svm.jnr.NativeAddress;

import org.graalvm.word.PointerBase;

/**
 * Hands the native msghdr of a jnr-posix message header to the C calls.
 */
final class MsgHdrSupport {
    private MsgHdrSupport() {
    }

    /**
     * The message header's own native memory, pinned while the call runs if it is on the heap.
     */
    static final class Buffer implements AutoCloseable {
        private final NativeAddress address;

        private Buffer(NativeAddress address) {
            this.address = address;
        }

        static Buffer wrap(MsgHdr message) {
            // The cast requires a BaseMsgHdr; any other MsgHdr implementation throws
            // ClassCastException.
            return new Buffer(NativeAddress.fromPointer(((BaseMsgHdr) message).memory));
        }

        PointerBase toNative() {
            return address.toPointer();
        }

        @Override
        public void close() {
            // Releases the pin taken for heap memory; use the buffer in try-with-resources so it
            // stays pinned for the whole call.
            address.close();
        }
    }
}
