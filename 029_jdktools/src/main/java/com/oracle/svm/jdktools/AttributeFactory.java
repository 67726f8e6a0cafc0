/*
 * Maps a class file attribute name to an object that reads that attribute through a ClassReader.
 * The single static method is the whole dispatch path. Each recognised name builds the matching
 * Target_ class from the reader, the int passed as offset and the byte count of the attribute
 * body, then returns it typed as Attribute through SubstrateUtil.cast. Any other name keeps the
 * raw bytes in a DefaultAttribute. No state is kept between calls, so calls can come in any order.
 */
package com.oracle.svm.jdktools;

import com.oracle.svm.core.SubstrateUtil;
import com.sun.tools.classfile.Attribute;
import com.sun.tools.classfile.AttributeException;
import com.sun.tools.classfile.ClassReader;
import com.sun.tools.classfile.ConstantPoolException;
import com.sun.tools.classfile.DefaultAttribute;

import java.io.IOException;

/**
 * Creates class file attributes by name with a switch statement. Unknown names yield a
 * {@link DefaultAttribute}.
 */
class AttributeFactory {

    /**
     * Exceptions thrown by a constructor, including IOException, AttributeException and
     * ConstantPoolException, pass straight through to the caller unchanged. A null data array
     * throws NullPointerException in every named branch, because each one reads data.length.
     */
    static Attribute createAttribute(String attrName, ClassReader reader, int offset, byte[] data) throws IOException, AttributeException, ConstantPoolException {
        // A String switch compares names with equals, so matching is exact and case-sensitive:
        // "Code" is parsed but "code" falls to the default branch. A null attrName throws
        // NullPointerException here, before any case is tried.
        switch (attrName) {
            case "AnnotationDefault":
                // Named branches pass only data.length and never the array itself, so the
                // attribute's content is read through the reader. For a 40-byte body the call
                // becomes (reader, offset, 40). SubstrateUtil.cast, not a Java cast expression,
                // hands the result back typed as Attribute.
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_AnnotationDefault_attribute(reader, offset, data.length), Attribute.class);
            case "BootstrapMethods":
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_BootstrapMethods_attribute(reader, offset, data.length), Attribute.class);
            case "CharacterRangeTable":
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_CharacterRangeTable_attribute(reader, offset, data.length), Attribute.class);
            case "Code":
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_Code_attribute(reader, offset, data.length), Attribute.class);
            case "ConstantValue":
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_ConstantValue_attribute(reader, offset, data.length), Attribute.class);
            case "Deprecated":
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_Deprecated_attribute(reader, offset, data.length), Attribute.class);
            case "EnclosingMethod":
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_EnclosingMethod_attribute(reader, offset, data.length), Attribute.class);
            case "Exceptions":
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_Exceptions_attribute(reader, offset, data.length), Attribute.class);
            case "InnerClasses":
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_InnerClasses_attribute(reader, offset, data.length), Attribute.class);
            case "LineNumberTable":
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_LineNumberTable_attribute(reader, offset, data.length), Attribute.class);
            case "LocalVariableTable":
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_LocalVariableTable_attribute(reader, offset, data.length), Attribute.class);
            case "LocalVariableTypeTable":
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_LocalVariableTypeTable_attribute(reader, offset, data.length), Attribute.class);
            case "MethodParameters":
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_MethodParameters_attribute(reader, offset, data.length), Attribute.class);
            case "CompilationID":
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_CompilationID_attribute(reader, offset, data.length), Attribute.class);
            case "RuntimeInvisibleAnnotations":
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_RuntimeInvisibleAnnotations_attribute(reader, offset, data.length), Attribute.class);
            case "RuntimeInvisibleParameterAnnotations":
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_RuntimeInvisibleParameterAnnotations_attribute(reader, offset, data.length), Attribute.class);
            case "RuntimeVisibleAnnotations":
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_RuntimeVisibleAnnotations_attribute(reader, offset, data.length), Attribute.class);
            case "RuntimeVisibleParameterAnnotations":
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_RuntimeVisibleParameterAnnotations_attribute(reader, offset, data.length), Attribute.class);
            case "RuntimeVisibleTypeAnnotations":
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_RuntimeVisibleTypeAnnotations_attribute(reader, offset, data.length), Attribute.class);
            case "RuntimeInvisibleTypeAnnotations":
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_RuntimeInvisibleTypeAnnotations_attribute(reader, offset, data.length), Attribute.class);
            case "Signature":
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_Signature_attribute(reader, offset, data.length), Attribute.class);
            case "SourceID":
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_SourceID_attribute(reader, offset, data.length), Attribute.class);
            case "SourceDebugExtension":
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_SourceDebugExtension_attribute(reader, offset, data.length), Attribute.class);
            case "SourceFile":
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_SourceFile_attribute(reader, offset, data.length), Attribute.class);
            // StackMap and StackMapTable are separate names with separate cases. A new case must
            // follow the same shape: construct with (reader, offset, data.length), then cast to
            // Attribute.
            case "StackMap":
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_StackMap_attribute(reader, offset, data.length), Attribute.class);
            case "StackMapTable":
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_StackMapTable_attribute(reader, offset, data.length), Attribute.class);
            case "Synthetic":
                return SubstrateUtil.cast(new Target_com_sun_tools_classfile_Synthetic_attribute(reader, offset, data.length), Attribute.class);
            default:
                // Unrecognised names keep the whole data array instead of its length, with a null
                // reader and the fixed reason text. The offset goes in as the second constructor
                // argument, the same place it takes in the named branches. A 12-byte attribute
                // named "Foo" therefore yields a DefaultAttribute that carries those 12 bytes.
                return new DefaultAttribute(null, offset, data, "unknown attribute");
        }
    }
}
