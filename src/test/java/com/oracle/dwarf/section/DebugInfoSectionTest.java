/*
 * Checks the debug info output in two tests. The first test builds a unit holding an int base
 * type, a Point structure with one member x, and a pointer to Point. It then compares the
 * abbreviation section, the string section and the written unit against fixed bytes, and checks
 * that computeSize equals the number of bytes write produced. The second test checks the byte
 * sequences ExprBuilder emits for constants and register operations, and checks that mask(32)
 * throws.
 */
package com.oracle.dwarf.section;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.oracle.dwarf.RelocationRecorder;
import com.oracle.dwarf.expr.Encoding;
import com.oracle.dwarf.expr.ExprBuilder;
import com.oracle.dwarf.expr.Language;
import com.oracle.dwarf.info.BaseTypeDie;
import com.oracle.dwarf.info.MemberEntry;
import com.oracle.dwarf.info.PointerType;
import com.oracle.dwarf.info.StructureType;
import com.oracle.objectfile.BasicProgbitsSectionImpl;
import com.oracle.objectfile.ObjectFile;
import com.oracle.objectfile.SectionName;
import com.oracle.objectfile.StringTable;
import com.oracle.objectfile.io.AssemblyBuffer;
import com.oracle.objectfile.io.OutputAssembler;

class DebugInfoSectionTest {

    /**
     * Narrows each int to a byte, so values such as 0xa0 can be written without casts; values
     * above 127 become negative bytes.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    void writesAbbrevAndInfoOfAUnit() {
        ObjectFile file = new ObjectFile(ObjectFile.Format.ELF, ByteOrder.LITTLE_ENDIAN, false);
        file.newDebugSection(SectionName.TEXT.getFormatDependentName(ObjectFile.Format.ELF), new BasicProgbitsSectionImpl());
        RelocationRecorder relocations = new RelocationRecorder();
        // The anonymous subclass supplies the DIEs through populate. The order given to
        // addChildren is the order the expected unit bytes follow: int, then Point with its
        // member, then the pointer.
        DebugInfoSection info = new DebugInfoSection(file, relocations, new DebugLineSection(file, relocations)) {
            @Override
            protected void populate() {
                BaseTypeDie intType = new BaseTypeDie(this).setByteSize((byte) 4).setEncoding(Encoding.DW_ATE_signed).withName("int");
                StructureType point = new StructureType(this, null).withName("Point").setByteSize(8);
                point.addChild(new MemberEntry(this, ExprBuilder.create().plusUconst(4)).withName("x").setType(intType));
                PointerType pointer = new PointerType(this).setByteSize((byte) 8).setTargetType(point);
                getUnit().getDie().addChildren(List.of(intType, point, pointer));
            }
        };
        // The unit's attributes are set before finish. The expected string table starts with these
        // three strings, producer, name and directory, followed by the child names int, Point and
        // x, each ending in a NUL.
        info.getUnit().getDie().setProducer("p").setLanguage(Language.DW_LANG_Java).withName("U.java").setCompDir("/src").setPcRange(0x1000, 0x1100);
        // Called before any section content is read; every assertion below reads its results.
        info.finish();

        assertArrayEquals(bytes(
                        1, 0x11, 1, 0x25, 0x0e, 0x13, 0x0b, 0x03, 0x0e, 0x1b, 0x0e, 0x11, 0x01, 0x12, 0x01, 0x10, 0x06, 0, 0,
                        2, 0x24, 0, 0x0b, 0x0b, 0x3e, 0x0b, 0x03, 0x0e, 0, 0,
                        3, 0x13, 1, 0x03, 0x0e, 0x0b, 0x0b, 0, 0,
                        4, 0x0d, 0, 0x03, 0x0e, 0x49, 0x13, 0x38, 0x0a, 0, 0,
                        5, 0x0f, 0, 0x49, 0x13, 0x0b, 0x0b, 0, 0,
                        6, 0x13, 1, 0x03, 0x0e, 0x0b, 0x0b, 0x01, 0x13, 0, 0,
                        0),
                        info.getAbbrevSection().getOrDecideContent(Map.of(), null));

        // The same bytes then build the StringTable that write and computeSize use, so string
        // offsets in the unit refer to this content.
        byte[] strings = info.getStringSection().getOrDecideContent(Map.of(), null);
        assertArrayEquals("p\0U.java\0/src\0int\0Point\0x\0".getBytes(), strings);
        // The ref section's bytes become the input of the DebugSections passed to write.
        byte[] locationLists = info.getRefSection().getOrDecideContent(Map.of(), null);
        OutputAssembler out = AssemblyBuffer.createOutputAssembler(ByteOrder.LITTLE_ENDIAN);
        // Writing at start offset 0 into a fresh assembler makes positions in the blob equal
        // positions within the unit.
        info.getUnit().write(out, new StringTable(strings), new DebugSections(AssemblyBuffer.createInputDisassembler(ByteBuffer.wrap(locationLists)), locationLists.length), 0);
        assertArrayEquals(bytes(
                        0x4e, 0, 0, 0, 2, 0, 0, 0, 0, 0, 8,
                        // unit, at 11: producer, language, name, directory, pc range, line table
                        1, 0, 0, 0, 0, 0x0b, 2, 0, 0, 0, 9, 0, 0, 0, 0, 0x10, 0, 0, 0, 0, 0, 0, 0, 0x11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                        // int, at 45
                        2, 4, 5, 14, 0, 0, 0,
                        // Point, at 52, with its sibling at 75, and its member x of type int
                        6, 18, 0, 0, 0, 8, 75, 0, 0, 0,
                        4, 24, 0, 0, 0, 45, 0, 0, 0, 2, 0x23, 4,
                        0,
                        // pointer to Point
                        5, 52, 0, 0, 0, 8,
                        0),
                        out.getBlob());
        // computeSize gets a DebugSections with no input and a length of 0, yet it must match what
        // write produced from the real content.
        assertEquals(out.pos(), info.getUnit().computeSize(new StringTable(strings), new DebugSections(null, 0)));
    }

    @Test
    void encodesExpressionOperands() {
        // In these three cases the constant 5 takes one byte, -1 takes two bytes and 160 takes
        // three.
        assertArrayEquals(bytes(0x35), ExprBuilder.create().constant(5).toByteArray());
        assertArrayEquals(bytes(0x11, 0x7f), ExprBuilder.create().constant(-1).toByteArray());
        assertArrayEquals(bytes(0x11, 0xa0, 0x01), ExprBuilder.create().constant(160).toByteArray());
        // Three bytes come from regOp(40), two from bregOp(7, -9) and three from bregOp(40, -8),
        // so register 40 costs one byte more than register 7 here.
        assertArrayEquals(bytes(0x90, 40, 0x77, 0x77, 0x92, 40, 0x78), ExprBuilder.create().regOp(40).bregOp(7, -9).bregOp(40, -8).toByteArray());
        // The exception is thrown by the mask call itself, before any bytes are requested.
        assertThrows(IllegalArgumentException.class, () -> ExprBuilder.create().mask(32));
    }
}
