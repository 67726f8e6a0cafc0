// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.objectfile.io;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Makes the assemblers that write section content and the disassemblers that read it back. */
public class AssemblyBuffer {

    public static OutputAssembler createOutputAssembler(ByteOrder order) {
        return new OutputAssembler(order);
    }

    public static OutputAssembler createOutputAssembler() {
        return createOutputAssembler(ByteOrder.nativeOrder());
    }

    public static InputDisassembler createInputDisassembler(ByteBuffer buffer) {
        return new InputDisassembler(buffer);
    }
}
