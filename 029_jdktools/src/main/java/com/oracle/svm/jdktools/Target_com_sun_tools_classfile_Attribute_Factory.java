/*
 * Substitutes the JDK attribute factory's createAttribute in image builds. It resolves the
 * attribute name from the reader's constant pool and hands it, the real ClassReader, the index and
 * the bytes to AttributeFactory. An IOException, AttributeException or ConstantPoolException is
 * not thrown; the caller gets a DefaultAttribute holding the raw data and the exception text.
 */
package com.oracle.svm.jdktools;

import com.oracle.svm.core.annotate.Substitute;
import com.oracle.svm.core.annotate.TargetClass;
import com.sun.tools.classfile.Attribute;
import com.sun.tools.classfile.AttributeException;
import com.sun.tools.classfile.ConstantPool;
import com.sun.tools.classfile.ConstantPoolException;
import com.sun.tools.classfile.DefaultAttribute;

import java.io.IOException;

@TargetClass(className = "com.sun.tools.classfile.Attribute", innerClass = "Factory", onlyWith = JdkClassfileFeature.FeatureEnabledCondition.class)
final class Target_com_sun_tools_classfile_Attribute_Factory {

    @Substitute
    @SuppressWarnings("unused")
    private Attribute createAttribute(Target_com_sun_tools_classfile_ClassReader reader, int name_index, byte[] data) {
        ConstantPool constant_pool = reader.classFile.constant_pool;
        try {
            // ClassReaderCasts converts the alias-typed reader back into the JDK type that
            // AttributeFactory takes.
            return AttributeFactory.createAttribute(constant_pool.getUTF8Value(name_index), ClassReaderCasts.toClassReader(reader), name_index, data);
        } catch (IOException | AttributeException | ConstantPoolException e) {
            String message = e.toString();
            return new DefaultAttribute(null, name_index, data, message);
        }
    }
}
