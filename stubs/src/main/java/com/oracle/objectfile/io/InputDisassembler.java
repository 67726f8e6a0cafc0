// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.objectfile.io;

import java.nio.ByteBuffer;

/** Reads back bytes that were assembled before. */
public class InputDisassembler {
    private final ByteBuffer buffer;

    InputDisassembler(ByteBuffer buffer) {
        this.buffer = buffer;
    }
}
