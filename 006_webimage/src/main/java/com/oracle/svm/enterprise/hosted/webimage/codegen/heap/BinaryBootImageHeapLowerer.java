package com.oracle.svm.enterprise.hosted.webimage.codegen.heap;

import com.oracle.svm.enterprise.hosted.webimage.EnterpriseJSCodeBuffer;
import com.oracle.svm.enterprise.hosted.webimage.EnterpriseWebImageOptions;
import com.oracle.svm.hosted.meta.HostedArrayClass;
import com.oracle.svm.hosted.meta.HostedField;
import com.oracle.svm.hosted.webimage.codegen.JSCodeGenTool;
import com.oracle.svm.hosted.webimage.codegen.heap.ConstantMap;
import com.oracle.svm.hosted.webimage.codegen.heap.JSBootImageHeapLowerer;
import com.oracle.svm.core.option.HostedOptionValues;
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
import com.oracle.svm.hosted.meta.HostedConstantReflectionProvider;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.collections.Pair;

/**
 * Lowers boot image heap constants into one binary blob: object, array and string segments laid
 * out back to back from offset 0, followed by an object header listing each segment's offset.
 */
public class BinaryBootImageHeapLowerer {

    public static boolean isEnabled(OptionValues options) {
        return EnterpriseWebImageOptions.ConstantBinaryFormat.getValue(options) != EnterpriseWebImageOptions.BinaryFormat.NONE;
    }

    /**
     * Lower all constants in identityMapping into a binary format, and add them to the Code
     * Generation Tools binary constant data.
     *
     * @param identityMapping map containing all objects added to the boot image heap
     * @param jsLTools used to get additional constant data
     */
    public static void lowerToBinary(ConstantIdentityMapping identityMapping, JSCodeGenTool jsLTools) {
        // Callers must check isEnabled first; this only asserts, so with assertions off a disabled
        // format is still lowered.
        assert isEnabled(HostedOptionValues.singleton().get()) : "Binary constant format is not enabled";

        List<Pair<byte[], ObjectDefinition>> segments = new ArrayList<>();

        for (IdentityNode node : identityMapping.identityNodes()) {
            ObjectDefinition odef = node.getDefinition();

            byte[] contents;
            if (odef instanceof StringType) {
                contents = getStringBytes(node);
            } else if (odef instanceof ArrayType) {
                contents = getArrayBytes(node, identityMapping, jsLTools);
            } else if (odef instanceof ObjectType) {
                contents = getObjectBytes(node, identityMapping, jsLTools);
            } else {
                // Definitions other than strings, arrays and objects get no segment and no offset.
                continue;
            }

            if (contents == null) {
                // A null result means the array component kind has no binary encoding, so the
                // object is left out of the header too.
                continue;
            }

            segments.add(Pair.create(contents, odef));
        }

        int numSegments = segments.size();

        // One count plus one int per segment; the size is only a capacity hint, since ints are
        // LEB128 encoded and usually shorter.
        BinaryBuffer objectHeader = getByteBuffer(4 + numSegments * 4);
        objectHeader.putInt(numSegments);

        int nextOffset = 0;

        // Give each object an offset, add the offset to the object header
        for (Pair<byte[], ObjectDefinition> segment : segments) {
            byte[] contents = segment.getLeft();
            ObjectDefinition odef = segment.getRight();
            // Offsets must be assigned before any segment is added, because the header written
            // here records them in segment order.
            odef.offset = nextOffset;
            nextOffset += contents.length;
            objectHeader.putInt(odef.offset);
        }

        // The header goes right after the last segment, e.g. segments of 10 and 6 bytes put the
        // header at offset 16.
        int objectListOffset = nextOffset;

        byte[] objectHeaderBytes = objectHeader.toByteArray();
        // nextOffset now equals the total byte count reported in the header comment.
        nextOffset += objectHeaderBytes.length;

        BinaryConstantData constantData = ((EnterpriseJSCodeBuffer) jsLTools.getCodeBuffer()).getBinaryConstantData();
        constantData.setObjectListOffset(objectListOffset);

        // Add each object to binary constant data
        for (Pair<byte[], ObjectDefinition> segment : segments) {
            byte[] contents = segment.getLeft();
            ObjectDefinition odef = segment.getRight();

            assert odef.offset >= 0 : odef.offset;

            String comment;
            try {
                // The comment is only descriptive; a toString that throws a NullPointerException
                // yields an empty comment instead of failing the build.
                comment = odef.toString().replace('\n', ' ');
            } catch (NullPointerException e) {
                comment = "";
            }

            constantData.addMemorySegment(odef.offset, contents, comment);
        }

        // Add the object header to constant data
        constantData.addMemorySegment(objectListOffset, objectHeaderBytes, "Object header. " + numSegments + " objects, " + nextOffset + " bytes");
    }

    /**
     * Encode an object as binary data. The object is written as: the header byte (see
     * {@link #getObjectTypeByte(ObjectDefinition)}), the object number, the id of the fields
     * class and the identity hash code, followed by the value of each field.
     * <p>
     * Primitive fields are written according to their storage kind. A null-reference is written
     * as -1, a reference to another object as its object number, and a method pointer as its
     * method index in a long.
     */
    private static byte[] getObjectBytes(IdentityNode node, ConstantIdentityMapping identityMapping, JSCodeGenTool jsLTools) {
        ObjectType odef = (ObjectType) node.getDefinition();

        // 13 bytes is the type byte plus three ints (number, class id, hash); ints are sized at
        // their fixed width, so this is an upper estimate.
        int numBytes = 13;
        for (HostedField field : odef.fields.fields) {
            int fieldBytes;
            switch (field.getStorageKind()) {
                case Boolean, Byte -> fieldBytes = 1;
                case Short, Char -> fieldBytes = 2;
                case Int, Float -> fieldBytes = 4;
                case Long, Double -> fieldBytes = 8;
                // References and other non-primitive kinds take one int.
                default -> fieldBytes = 4;
            }
            numBytes += fieldBytes;
        }

        BinaryBuffer bb = getByteBuffer(numBytes);

        bb.put(getObjectTypeByte(odef));
        bb.putInt(node.getNum());
        bb.putInt(odef.fields.getId());

        HostedConstantReflectionProvider constantReflection = jsLTools.getProviders().getConstantReflection();
        bb.putInt(constantReflection.identityHashCode(odef.getConstant()));

        // members and fields.fields are indexed in parallel and must have the same order.
        for (int i = 0; i < odef.members.size(); i++) {
            HostedField field = odef.fields.fields.get(i);
            ObjectDefinition fieldDef = odef.members.get(i);

            // A method pointer is written as a long (two ints) whatever the field's storage kind,
            // so it does not match the 4 bytes estimated for that field.
            if (fieldDef instanceof MethodPointerType) {
                long index = ((MethodPointerType) fieldDef).getIndex();
                bb.putLong(index);
            } else {
                switch (field.getStorageKind()) {
                    case Boolean -> bb.put((byte) (((ValueType) fieldDef).asBoolean() ? 1 : 0));
                    case Byte -> bb.put(((ValueType) fieldDef).asByte());
                    case Short -> bb.putShort(((ValueType) fieldDef).asShort());
                    case Char -> bb.putChar(((ValueType) fieldDef).asChar());
                    case Int -> bb.putInt(((ValueType) fieldDef).asInt());
                    case Float -> bb.putFloat(((ValueType) fieldDef).asFloat());
                    case Long -> bb.putLong(((ValueType) fieldDef).asLong());
                    case Double -> bb.putDouble(((ValueType) fieldDef).asDouble());
                    default -> {
                        JavaConstant constant = fieldDef.getConstant();

                        if (constant.isNull()) {
                            bb.putInt(-1);
                        } else {
                            // Every non-null referenced constant must already have an identity
                            // node, or this throws.
                            bb.putInt(identityMapping.getIdentityNode(constant).getNum());
                        }
                    }
                }
            }
        }

        return bb.toByteArray();
    }

    /**
     * Encode an array as binary data. The array is written as: the header byte (see
     * {@link #getObjectTypeByte(ObjectDefinition)}), the object number, the array length, the
     * object number of the hub of the array type and the identity hash code, followed by the
     * elements.
     */
    private static byte[] getArrayBytes(IdentityNode node, ConstantIdentityMapping identityMapping, JSCodeGenTool jsLTools) {
        // Returns null for component kinds without an encoding; the caller then skips the array.
        assert node.getDefinition() instanceof ArrayType : node.getDefinition();
        ArrayType<?> arrDef = (ArrayType<?>) node.getDefinition();

        // Length of the array
        int numEl = arrDef.length();
        // Number of bits an entry in the array takes up
        int bitsPer;
        switch (arrDef.componentType.getJavaKind()) {
            case Boolean -> bitsPer = 1;
            case Byte -> bitsPer = 8;
            case Short, Char -> bitsPer = 16;
            // Object elements are references written as object numbers in one int.
            case Int, Float, Object -> bitsPer = 32;
            case Long, Double -> bitsPer = 64;
            default -> {
                return null;
            }
        }
        // The number of entries to add, if entries all have the same value this is only 1
        int numLoweredEl = arrDef.isAllEqual ? 1 : numEl;
        // The total number of bytes in the array
        int elBytes = (numLoweredEl * bitsPer + 7) / 8;

        // The class object for this array type
        HostedArrayClass ac = arrDef.componentType.getArrayClass();
        ConstantMap constantMap = jsLTools.getJSProviders().typeControl().getConstantMap();
        // Saving the hub makes sure the array class has a node whose number can be written.
        IdentityNode hubNode = constantMap.saveHubGetNode(ac);

        // Buffer sized by an estimate of the needed size
        BinaryBuffer bb = getByteBuffer(elBytes + 17);

        // Header fields common to all array objects
        bb.put(getObjectTypeByte(arrDef));
        bb.putInt(node.getNum());
        bb.putInt(numEl);
        bb.putInt(hubNode.getNum());

        HostedConstantReflectionProvider constantReflection = jsLTools.getProviders().getConstantReflection();
        bb.putInt(constantReflection.identityHashCode(arrDef.getConstant()));

        // Put bytes to buffer, depending on the components type
        switch (arrDef.componentType.getJavaKind()) {
            case Boolean -> putBoolArrayBytes(bb, arrDef, numLoweredEl);
            case Byte -> putByteArrayBytes(bb, arrDef, numLoweredEl);
            case Short -> putShortArrayBytes(bb, arrDef, numLoweredEl);
            case Char -> putCharArrayBytes(bb, arrDef, numLoweredEl);
            case Int -> putIntArrayBytes(bb, arrDef, numLoweredEl);
            case Float -> putFloatArrayBytes(bb, arrDef, numLoweredEl);
            case Long -> putLongArrayBytes(bb, arrDef, numLoweredEl);
            case Double -> putDoubleArrayBytes(bb, arrDef, numLoweredEl);
            // All object types are stored as references to other objects
            case Object -> putRefArrayBytes(bb, arrDef, numLoweredEl, identityMapping);
            default -> {
                return null;
            }
        }

        return bb.toByteArray();
    }

    /**
     * Encode a Java String as binary data. The String is written as: the header byte (see
     * {@link #getObjectTypeByte(ObjectDefinition)}), the object number, the length of the string
     * and the bytes of the string.
     */
    private static byte[] getStringBytes(IdentityNode node) {
        // String bytes are written raw; only the number and length go through the int encoding.
        StringType stringType = (StringType) node.getDefinition();
        byte[] stringBytes = stringType.getBytes();

        int strlen = stringBytes.length;
        BinaryBuffer bb = getByteBuffer(9 + strlen);

        bb.put(getObjectTypeByte(stringType));
        bb.putInt(node.getNum());
        bb.putInt(strlen);
        bb.putBytes(stringBytes);

        return bb.toByteArray();
    }

    private static BinaryBuffer getByteBuffer(int numBytes) {
        return new BinaryBufferLEB128(numBytes);
    }

    /**
     * Type byte layout: low 4 bits hold the kind number, bit 4 marks an array and bit 6 an
     * all-equal array; strings use 0xF.
     */
    public static byte getObjectTypeByte(ObjectDefinition odef) {
        if (odef instanceof ValueType) {
            // Primitive values are only written inline inside objects and arrays, never as their
            // own segment.
            throw JVMCIError.shouldNotReachHere("Attempted to lower single primitive value to binary");
        } else if (odef instanceof StringType) {
            return 0xF;
        } else if (odef instanceof ArrayType<?> atype) {
            JavaKind kind = atype.componentType.getJavaKind();
            int allEqualsBit = atype.isAllEqual ? 1 : 0;
            return (byte) ((0x1 << 4) | (allEqualsBit << 6) | (JSBootImageHeapLowerer.getKindNum(kind) & 0xF));
        } else if (odef instanceof ObjectType) {
            return (byte) (JSBootImageHeapLowerer.getKindNum(JavaKind.Object) & 0xF);
        } else {
            throw JVMCIError.shouldNotReachHere(odef.toString());
        }
    }

    private static void putRefArrayBytes(BinaryBuffer bb, ArrayType<?> arrDef, int numEl, ConstantIdentityMapping identityMapping) {
        for (int i = 0; i < numEl; ++i) {
            ObjectDefinition elDef = arrDef.elements.get(i);
            JavaConstant constant = elDef.getConstant();

            int num;

            // Null reference is represented by -1 as a value
            if (constant.isNull()) {
                // No object number is negative, so -1 can stand for null.
                num = -1;
            } else {
                IdentityNode node = identityMapping.getIdentityNode(constant);
                num = node.getNum();
            }

            bb.putInt(num);
        }
    }

    private static void putBoolArrayBytes(BinaryBuffer bb, ArrayType<?> arrDef, int numEl) {
        // Booleans are packed eight per byte, least significant bit first, with the last byte zero
        // padded.
        int numBytes = (numEl + 7) / 8;

        for (int i = 0; i < numBytes; ++i) {
            byte b = 0;
            for (int j = 0; j < 8; ++j) {
                int idx = 8 * i + j;
                if (idx >= numEl) {
                    break;
                }
                int bit = ((ValueType) arrDef.elements.get(idx)).asBoolean() ? 1 : 0;
                b |= (byte) (bit << j);
            }
            bb.put(b);
        }
    }

    private static void putShortArrayBytes(BinaryBuffer bb, ArrayType<?> arrDef, int numEl) {
        for (int i = 0; i < numEl; ++i) {
            short num = ((ValueType) arrDef.elements.get(i)).asShort();
            bb.putShort(num);
        }
    }

    private static void putCharArrayBytes(BinaryBuffer bb, ArrayType<?> arrDef, int numEl) {
        for (int i = 0; i < numEl; ++i) {
            char num = ((ValueType) arrDef.elements.get(i)).asChar();
            bb.putChar(num);
        }
    }

    private static void putLongArrayBytes(BinaryBuffer bb, ArrayType<?> arrDef, int numEl) {
        for (int i = 0; i < numEl; ++i) {
            long num = ((ValueType) arrDef.elements.get(i)).asLong();
            bb.putLong(num);
        }
    }

    private static void putDoubleArrayBytes(BinaryBuffer bb, ArrayType<?> arrDef, int numEl) {
        for (int i = 0; i < numEl; ++i) {
            double num = ((ValueType) arrDef.elements.get(i)).asDouble();
            bb.putDouble(num);
        }
    }

    private static void putFloatArrayBytes(BinaryBuffer bb, ArrayType<?> arrDef, int numEl) {
        for (int i = 0; i < numEl; ++i) {
            float num = ((ValueType) arrDef.elements.get(i)).asFloat();
            bb.putFloat(num);
        }
    }

    private static void putIntArrayBytes(BinaryBuffer bb, ArrayType<?> arrDef, int numEl) {
        for (int i = 0; i < numEl; ++i) {
            bb.putInt(((ValueType) arrDef.elements.get(i)).asInt());
        }
    }

    private static void putByteArrayBytes(BinaryBuffer bb, ArrayType<?> arrDef, int numEl) {
        for (int i = 0; i < numEl; ++i) {
            bb.put(((ValueType) arrDef.elements.get(i)).asByte());
        }
    }
}
