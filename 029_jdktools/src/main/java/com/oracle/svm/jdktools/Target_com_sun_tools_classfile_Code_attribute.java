/*
 * Exposes the JDK Code_attribute constructor to image-build substitutions, active only while
 * JdkClassfileFeature is registered.
 */
package com.oracle.svm.jdktools;

import com.oracle.svm.core.annotate.Alias;
import com.oracle.svm.core.annotate.TargetClass;
import com.sun.tools.classfile.ClassReader;
import com.sun.tools.classfile.ConstantPoolException;

import java.io.IOException;

@TargetClass(className = "com.sun.tools.classfile.Code_attribute", onlyWith = JdkClassfileFeature.FeatureEnabledCondition.class)
final class Target_com_sun_tools_classfile_Code_attribute {
    /**
     * Alias only: the empty body never runs, and calls reach the JDK constructor, which may throw
     * ConstantPoolException as well.
     */
    @Alias
    public Target_com_sun_tools_classfile_Code_attribute(ClassReader reader, int name_index, int length) throws IOException, ConstantPoolException {
    }
}
