/*
 * Exposes the JDK InnerClasses_attribute constructor to image-build substitutions, active only
 * while JdkClassfileFeature is registered.
 */
package com.oracle.svm.jdktools;

import com.oracle.svm.core.annotate.Alias;
import com.oracle.svm.core.annotate.TargetClass;
import com.sun.tools.classfile.ClassReader;

import java.io.IOException;

@TargetClass(className = "com.sun.tools.classfile.InnerClasses_attribute", onlyWith = JdkClassfileFeature.FeatureEnabledCondition.class)
final class Target_com_sun_tools_classfile_InnerClasses_attribute {
    /**
     * Alias only: the empty body never runs, and calls reach the JDK constructor.
     */
    @Alias
    public Target_com_sun_tools_classfile_InnerClasses_attribute(ClassReader cr, int name_index, int length) throws IOException {
    }
}
