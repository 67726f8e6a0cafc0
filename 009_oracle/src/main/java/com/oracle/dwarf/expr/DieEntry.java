package com.oracle.dwarf.expr;

import com.oracle.objectfile.io.OutputAssembler;

import java.util.ArrayList;
import java.util.List;

/**
 * A location list: for each address range, the expression that locates the value there. It is
 * written into the location list section, and the entry that owns it refers to it by offset.
 */
public class DieEntry implements ExprOps {

    private record Range(long addrLo, long addrHi, byte[] expression) {
    }

    private final List<Range> ranges = new ArrayList<>();

    public void addEntry(long addrLo, long addrHi, byte[] expression) {
        ranges.add(new Range(addrLo, addrHi, expression));
    }

    /** The written size: per range two addresses, a two-byte length and the expression, then the two zero addresses that end the list. */
    public int getSize() {
        // 16 bytes for the two zero addresses that end the list.
        int size = 16;
        for (Range range : ranges) {
            // Per range, 8 + 8 address bytes and a 2-byte length make 18; a 5-byte expression adds
            // 23. This must match writeTo.
            size += 18 + range.expression.length;
        }
        return size;
    }

    public void writeTo(OutputAssembler out) {
        for (Range range : ranges) {
            out.write8Byte(range.addrLo);
            out.write8Byte(range.addrHi);
            // The length field is two bytes, so an expression must stay below 65536 bytes.
            out.write2Byte((short) range.expression.length);
            out.writeBlob(range.expression);
        }
        // This closing pair is the 16 bytes that getSize starts from.
        out.write8Byte(0);
        out.write8Byte(0);
    }
}
