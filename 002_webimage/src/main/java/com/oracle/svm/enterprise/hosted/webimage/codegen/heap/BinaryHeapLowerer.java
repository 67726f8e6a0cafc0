/*
 * Serializes every string, array and plain object of the image heap into byte records and places
 * them in the code buffer's ObjectDataLayout. emitBinaryHeap walks the identity nodes and sends
 * each one to lowerString, lowerArray or lowerObject. It then gives each record its offset and
 * appends a table of those offsets after the data. References inside records are written as
 * identity-node numbers, with -1 for null, so records refer to each other by number rather than by
 * position. getTypeTag supplies each record's first byte, and every record is built through a
 * BinaryOutput from createBuffer.
 */
package com.oracle.svm.enterprise.hosted.webimage.codegen.heap;

import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.hosted.webimage.ConstantBinaryFormatOptions;
import com.oracle.svm.enterprise.hosted.webimage.EnterpriseCodeBuffer;
import com.oracle.svm.hosted.meta.HostedArrayClass;
import com.oracle.svm.hosted.meta.HostedField;
import com.oracle.svm.hosted.webimage.codegen.JSCodeGenTool;
import com.oracle.svm.hosted.webimage.codegen.heap.JSBootImageHeapLowerer;
import com.oracle.svm.webimage.object.ConstantIdentityMapping;
import com.oracle.svm.webimage.object.ConstantIdentityMapping.IdentityNode;
import com.oracle.svm.webimage.object.ObjectInspector.ArrayType;
import com.oracle.svm.webimage.object.ObjectInspector.MethodPointerType;
import com.oracle.svm.webimage.object.ObjectInspector.ObjectDefinition;
import com.oracle.svm.webimage.object.ObjectInspector.ObjectType;
import com.oracle.svm.webimage.object.ObjectInspector.StringType;
import com.oracle.svm.webimage.object.ObjectInspector.ValueType;

import java.util.ArrayList;
import java.util.List;

import jdk.graal.compiler.options.OptionValues;
import jdk.vm.ci.common.JVMCIError;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.collections.Pair;

/**
 * Encodes the strings, arrays and objects of the image heap in a compact binary format.
 *
 * Every encoded object starts with a type tag byte determining how it should be interpreted. The
 * encoded objects are followed by a header holding the number of objects and the offset of each
 * object.
 */
public class BinaryHeapLowerer {

    /**
     * True for every configured format other than NONE, so it also covers BIN, the format that
     * additionally makes EnterpriseJSCodeGen write a separate .bin file.
     */
    public static boolean isBinaryEnabled(OptionValues options) {
        return !(ConstantBinaryFormatOptions.CONSTANT_BINARY_FORMAT.getValue(options) == ConstantBinaryFormatOptions.BinaryFormat.NONE);
    }

    public static void emitBinaryHeap(ConstantIdentityMapping constantIdMap, JSCodeGenTool jsLTools) {
        assert isBinaryEnabled(HostedOptionValues.singleton()) : "Binary constant format is not enabled";

        // Encoding takes two passes. The first serializes each node so that record sizes are
        // known, and the second assigns offsets from those sizes. A definition whose lowering
        // yields null gets no record, no offset and no table entry.
        List<Pair<byte[], ObjectDefinition>> encodedObjects = new ArrayList<>();

        for (IdentityNode idNode : constantIdMap.identityNodes()) {
            ObjectDefinition oDef = idNode.getDefinition();

            byte[] serialized = null;
            if (oDef instanceof StringType) {
                serialized = lowerString(idNode);
            } else if (oDef instanceof ArrayType) {
                serialized = lowerArray(idNode, constantIdMap, jsLTools);
            } else if (oDef instanceof ObjectType) {
                serialized = lowerObject(idNode, constantIdMap, jsLTools);
            }

            if (serialized != null) {
                encodedObjects.add(Pair.create(serialized, oDef));
            }
        }

        int numObjects = encodedObjects.size();

        // Running offset of the encoded objects
        int offset = 0;
        // Object count followed by one offset per object
        BinaryOutput offsetTableOut = createBuffer(4 + (numObjects * 4));

        offsetTableOut.writeInt(numObjects);

        // Offsets are relative to the start of the data section and follow the iteration order of
        // identityNodes, so the i-th table entry belongs to the i-th record. Example: records of
        // 13 and 20 bytes get offsets 0 and 13, leaving offset at 33.
        for (Pair<byte[], ObjectDefinition> pair : encodedObjects) {
            ObjectDefinition oDef = pair.getRight();

            byte[] encoded = pair.getLeft();
            oDef.offset = offset;
            offset += encoded.length;

            offsetTableOut.writeInt(oDef.offset);
        }

        // The offset table is placed *after* the objects
        int dataEnd = offset;

        byte[] offsetTable = offsetTableOut.toByteArray();
        // Continuing the example, the table is 4 + 2 * 4 = 12 bytes, so end is 33 + 12 = 45; end
        // is used only in the header comment.
        int end = dataEnd + offsetTable.length;

        ObjectDataLayout out = ((EnterpriseCodeBuffer) jsLTools.getCodeBuffer()).getHeap();
        // The table entry added at the end uses this same dataEnd, so the two must stay in step.
        out.setObjectListOffset(dataEnd);

        for (Pair<byte[], ObjectDefinition> pair : encodedObjects) {
            byte[] encoded = pair.getLeft();
            ObjectDefinition oDef = pair.getRight();

            assert oDef.offset >= 0 : oDef.offset;

            String oDefString;
            // If toString throws NullPointerException, the record is still added, with an empty
            // description. Newlines are replaced so that each description stays on one line.
            try {
                oDefString = oDef.toString().replace('\n', ' ');
            } catch (NullPointerException e) {
                oDefString = "";
            }

            // Records are added at their computed offsets, back to back from 0 up to dataEnd.
            out.addEntry(oDef.offset, encoded, oDefString);
        }

        String comment = "Object header. " + numObjects + " objects, " + end + " bytes";
        out.addEntry(dataEnd, offsetTable, comment);
    }

    /**
     * Record layout: tag, identity-node number, field layout id, identity hash, then each field
     * value in the order of oDef.fields.fields. The first loop sizes the buffer exactly. The
     * second loop pairs members.get(i) with fields.get(i), so the two lists must share the same
     * order.
     */
    private static byte[] lowerObject(IdentityNode idNode, ConstantIdentityMapping identityMapping, JSCodeGenTool jsLTools) {
        ObjectType oDef = (ObjectType) idNode.getDefinition();

        // Type (1 byte) + Id (4 bytes) + field layout id (4 bytes) + HashCode (4 bytes)
        int byteSize = 9 + 4;
        for (HostedField field : oDef.fields.fields) {
            JavaKind kind = field.getStorageKind();

            // Any kind not listed, such as a reference, takes 4 bytes for an identity-node number.
            // Example: one boolean, one long and one reference field give 13 + 1 + 8 + 4 = 26
            // bytes.
            switch (kind) {
                case Boolean:
                case Byte:
                    byteSize += 1;
                    break;

                case Short:
                case Char:
                    byteSize += 2;
                    break;

                case Int:
                    byteSize += 4;
                    break;

                case Float:
                    byteSize += 4;
                    break;

                case Long:
                    byteSize += 8;
                    break;

                case Double:
                    byteSize += 8;
                    break;

                default:
                    // Bytes for pointer to object id
                    byteSize += 4;
                    break;
            }
        }

        BinaryOutput out = createBuffer(byteSize);

        out.writeByte(getTypeTag(oDef));
        out.writeInt(idNode.getNum());
        out.writeInt(oDef.fields.getId());
        // The identity hash is stored in the record, so each object's hash value is fixed at build
        // time.
        int identityHashCode = jsLTools.getProviders().getIdentityHashCodeProvider().identityHashCode(oDef.getConstant());
        out.writeInt(identityHashCode);

        for (int i = 0; i < oDef.members.size(); i++) {
            HostedField field = oDef.fields.fields.get(i);
            ObjectDefinition valueDef = oDef.members.get(i);

            // A method pointer is written as its index, using the width the sizing loop above
            // reserves for the field's storage kind.
            if (valueDef instanceof MethodPointerType) {
                int index = ((MethodPointerType) valueDef).getIndex();
                if (field.getStorageKind() == JavaKind.Long) {
                    out.writeLong(index);
                } else {
                    out.writeInt(index);
                }
                continue;
            }

            JavaKind kind = field.getStorageKind();
            switch (kind) {
                case Boolean:
                    // A boolean field takes a whole byte here, 1 for true, unlike boolean arrays,
                    // which pack eight per byte.
                    out.writeByte((byte) (((ValueType<?>) valueDef).asBoolean() ? 1 : 0));
                    break;

                case Byte:
                    out.writeByte(((ValueType<?>) valueDef).asByte());
                    break;

                case Short:
                    out.writeShort(((ValueType<?>) valueDef).asShort());
                    break;

                case Char:
                    out.writeChar(((ValueType<?>) valueDef).asChar());
                    break;

                case Int:
                    out.writeInt(((ValueType<?>) valueDef).asInt());
                    break;

                case Float:
                    out.writeFloat(((ValueType<?>) valueDef).asFloat());
                    break;

                case Long:
                    out.writeLong(((ValueType<?>) valueDef).asLong());
                    break;

                case Double:
                    out.writeDouble(((ValueType<?>) valueDef).asDouble());
                    break;

                default:
                    // Can be null
                    JavaConstant constant = valueDef.getConstant();
                    if (constant.isNull()) {
                        // Write -1
                        out.writeInt(-1);
                    } else {
                        // A non-null reference must already have an identity node in the mapping;
                        // the record stores that node's number, not an offset.
                        IdentityNode objNode = identityMapping.getIdentityNode(constant);
                        out.writeInt(objNode.getNum());
                    }
                    break;
            }
        }

        return out.toByteArray();
    }

    /**
     * Record layout: tag, identity-node number, element count, hub identity-node number, identity
     * hash, then the elements. Returns null for component kinds outside the listed ones, so such
     * arrays are left out of the binary heap.
     */
    private static byte[] lowerArray(IdentityNode idNode, ConstantIdentityMapping identityMapping, JSCodeGenTool jsLTools) {
        assert idNode.getDefinition() instanceof ArrayType : idNode.getDefinition();

        ArrayType definition = (ArrayType) idNode.getDefinition();
        // Number of elements
        int numEl = definition.length();

        // The number of bits per array element
        int semanticSize;
        // Object elements use 32 bits because they are stored as identity-node numbers. Example:
        // 10 booleans need (10 * 1 + 7) / 8 = 2 bytes and 3 ints need (3 * 32 + 7) / 8 = 12 bytes.
        // When isAllEqual holds, only one element is written, so a uniform int array of any length
        // takes 4 data bytes while the count field still holds its full length.
        switch (definition.componentType.getJavaKind()) {
            case Boolean:
                semanticSize = 1;
                break;

            case Byte:
                semanticSize = 8;
                break;

            case Short:
            case Char:
                semanticSize = 16;
                break;

            case Object:
            case Int:
            case Float:
                semanticSize = 32;
                break;

            case Long:
            case Double:
                semanticSize = 64;
                break;

            default:
                return null;
        }

        // Number of elements that will actually be written to file
        int writtenEl = definition.isAllEqual ? 1 : numEl;

        // The number of bytes they will take on disk
        // (bit arrays are tight-packed, others are not)
        int sizeInBytes = (writtenEl * semanticSize + 7) / 8;

        // The array hub is registered in the constant map to get its identity node
        HostedArrayClass hub = definition.componentType.getArrayClass();
        // The hub is resolved through the type control's constant map, and its identity-node
        // number is what the record stores as the array's type.
        IdentityNode hubNode = jsLTools.getJSProviders().typeControl().getConstantMap().saveHubGetNode(hub);

        // header size = type (1 byte) + id (4 bytes) + num elements (4 bytes) + hub id (4 bytes)
        // + hashcode (4 bytes) = 17
        BinaryOutput out = createBuffer(sizeInBytes + 17);

        // 1 byte type
        out.writeByte(getTypeTag(definition));

        // 4 bytes unique id
        out.writeInt(idNode.getNum());

        // 4 bytes number of array elements
        out.writeInt(numEl);

        // 4 bytes hub id
        out.writeInt(hubNode.getNum());

        // 4 bytes identity hash code
        int identityHashCode = jsLTools.getProviders().getIdentityHashCodeProvider().identityHashCode(definition.getConstant());
        out.writeInt(identityHashCode);

        // Actual array data
        switch (definition.componentType.getJavaKind()) {
            // Each writer emits only writtenEl elements, so an all-equal array contributes just
            // its first element.
            case Boolean:
                writeBooleanElements(out, definition, writtenEl);
                break;

            case Byte:
                writeByteElements(out, definition, writtenEl);
                break;

            case Short:
                writeShortElements(out, definition, writtenEl);
                break;

            case Char:
                writeCharElements(out, definition, writtenEl);
                break;

            case Int:
                writeIntElements(out, definition, writtenEl);
                break;

            case Float:
                writeFloatElements(out, definition, writtenEl);
                break;

            case Long:
                writeLongElements(out, definition, writtenEl);
                break;

            case Double:
                writeDoubleElements(out, definition, writtenEl);
                break;

            case Object:
                writeObjectElements(out, definition, writtenEl, identityMapping);
                break;

            default:
                return null;
        }

        return out.toByteArray();
    }

    /**
     * Record layout: tag 15, identity-node number, length, then the bytes from getBytes unchanged.
     * The length counts bytes, not characters; for example, a 5-byte string gives a 14-byte
     * record.
     */
    private static byte[] lowerString(IdentityNode idNode) {
        StringType oDef = (StringType) idNode.getDefinition();
        byte[] ascii = oDef.getBytes();
        int len = ascii.length;

        // 1 byte type + 4 bytes unique id + 4 bytes string length + actual string data
        BinaryOutput out = createBuffer(9 + len);

        // 1 byte type
        out.writeByte(getTypeTag(oDef));

        // 4 bytes unique id
        out.writeInt(idNode.getNum());

        // 4 bytes string length in bytes
        out.writeInt(len);

        // Actual string data
        out.writeBytes(ascii);

        return out.toByteArray();
    }

    /**
     * Records and the offset table all come from this one factory, each sized to the exact length
     * the caller computed.
     */
    private static BinaryOutput createBuffer(int numBytes) {
        return new ByteStreamWriter(numBytes);
    }

    /**
     * Packs the record kind into one byte. Strings get 15. Arrays set bit 4, set bit 6 when
     * isAllEqual holds, and keep the component kind number from JSBootImageHeapLowerer.getKindNum
     * in the low four bits. Plain objects carry only the Object kind number. Example: an all-equal
     * array tags as 0x40 | 0x10 | kind. Single primitive values and unknown definitions throw,
     * since they never form a record of their own.
     */
    public static byte getTypeTag(ObjectDefinition odef) {
        if (odef instanceof ValueType<?>) {
            throw JVMCIError.shouldNotReachHere("Attempted to lower single primitive value to binary");
        } else if (odef instanceof StringType) {
            return 15;
        } else if (odef instanceof ArrayType<?>) {
            ArrayType<?> arrType = (ArrayType<?>) odef;
            JavaKind kind = arrType.componentType.getJavaKind();
            byte isByteArray = (byte) (1 << 4);
            byte isAllEqual = (byte) ((arrType.isAllEqual ? 1 : 0) << 6);
            byte content = (byte) (JSBootImageHeapLowerer.getKindNum(kind) & 0x0f);

            return (byte) (isAllEqual | isByteArray | content);
        } else if (odef instanceof ObjectType) {
            return (byte) (JSBootImageHeapLowerer.getKindNum(JavaKind.Object) & 0x0f);
        } else {
            throw JVMCIError.shouldNotReachHere(odef.toString());
        }
    }

    /**
     * Each element takes 4 bytes: the identity-node number of the referenced constant, or -1 for
     * null, matching the 32 bits lowerArray reserves for Object.
     */
    private static void writeObjectElements(BinaryOutput out, ArrayType<?> arrDef, int numEl, ConstantIdentityMapping identityMapping) {
        for (int i = 0; i < numEl; i++) {
            ObjectDefinition elDef = arrDef.elements.get(i);
            JavaConstant constant = elDef.getConstant();
            int id;

            if (constant.isNull()) {
                id = -1;
            } else {
                IdentityNode objNode = identityMapping.getIdentityNode(constant);
                id = objNode.getNum();
            }

            out.writeInt(id);
        }
    }

    /**
     * Bits are packed least significant first, eight per byte, and the last byte is padded with
     * zero bits. Example: true, false, true gives one byte 0b101 = 5; 10 elements give 2 bytes,
     * with the second using only bits 0 and 1.
     */
    private static void writeBooleanElements(BinaryOutput out, ArrayType<?> arrDef, int numEl) {
        byte currentByteVal = 0;
        int numBytes = (numEl + 7) / 8;

        for (int i = 0; i < numBytes; i++) {
            currentByteVal = 0;

            for (int j = 0; j < 8; j++) {
                if (8 * i + j >= numEl) {
                    break;
                }

                @SuppressWarnings({"unchecked", "rawtypes"})
                ValueType<Boolean> elDef = (ValueType) arrDef.elements.get(8 * i + j);
                byte bitVal = (byte) (elDef.asBoolean() ? 1 : 0);

                currentByteVal = (byte) (currentByteVal | (bitVal << j));
            }

            out.writeByte(currentByteVal);
        }
    }

    /**
     * This writer and the typed writers below read the first numEl elements as ValueType and write
     * each at its natural width. The cast is unchecked, so the element values must match the
     * component kind that lowerArray switched on.
     */
    private static void writeShortElements(BinaryOutput out, ArrayType<?> arrDef, int numEl) {
        for (int i = 0; i < numEl; i++) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            ValueType<Short> elDef = (ValueType) arrDef.elements.get(i);
            out.writeShort(elDef.asShort());
        }
    }

    private static void writeCharElements(BinaryOutput out, ArrayType<?> arrDef, int numEl) {
        for (int i = 0; i < numEl; i++) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            ValueType<Character> elDef = (ValueType) arrDef.elements.get(i);
            out.writeChar(elDef.asChar());
        }
    }

    private static void writeLongElements(BinaryOutput out, ArrayType<?> arrDef, int numEl) {
        for (int i = 0; i < numEl; i++) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            ValueType<Long> elDef = (ValueType) arrDef.elements.get(i);
            out.writeLong(elDef.asLong());
        }
    }

    private static void writeDoubleElements(BinaryOutput out, ArrayType<?> arrDef, int numEl) {
        for (int i = 0; i < numEl; i++) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            ValueType<Double> elDef = (ValueType) arrDef.elements.get(i);
            out.writeDouble(elDef.asDouble());
        }
    }

    private static void writeFloatElements(BinaryOutput out, ArrayType<?> arrDef, int numEl) {
        for (int i = 0; i < numEl; i++) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            ValueType<Float> elDef = (ValueType) arrDef.elements.get(i);
            out.writeFloat(elDef.asFloat());
        }
    }

    private static void writeIntElements(BinaryOutput out, ArrayType<?> arrDef, int numEl) {
        for (int i = 0; i < numEl; i++) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            ValueType<Integer> elDef = (ValueType) arrDef.elements.get(i);
            out.writeInt(elDef.asInt());
        }
    }

    /**
     * Byte elements are written one byte each, without the bit packing used for booleans.
     */
    private static void writeByteElements(BinaryOutput out, ArrayType<?> arrDef, int numEl) {
        for (int i = 0; i < numEl; i++) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            ValueType<Byte> elDef = (ValueType) arrDef.elements.get(i);
            out.writeByte(elDef.asByte());
        }
    }

}
