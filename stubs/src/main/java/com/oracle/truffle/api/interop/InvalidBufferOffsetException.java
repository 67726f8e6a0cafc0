// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.interop;

/** A buffer access reaches outside the buffer. */
public final class InvalidBufferOffsetException extends InteropException {

    private static final long serialVersionUID = 1L;

    private InvalidBufferOffsetException(long byteOffset, long length) {
        // Keeps neither value, unlike the framework.
        super("Invalid buffer access of length " + length + " at byte offset " + byteOffset + ".");
    }

    public static InvalidBufferOffsetException create(long byteOffset, long length) {
        return new InvalidBufferOffsetException(byteOffset, length);
    }
}
