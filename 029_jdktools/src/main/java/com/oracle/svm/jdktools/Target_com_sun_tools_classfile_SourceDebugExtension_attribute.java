/*
 * Exposes the JDK SourceDebugExtension_attribute constructor to image-build substitutions, active
 * only while JdkClassfileFeature is registered.
 */
package com.oracle.svm.jdktools;

import com.oracle.svm.core.annotate.Alias;
import com.oracle.svm.core.annotate.TargetClass;
import com.sun.tools.classfile.ClassReader;

import java.io.IOException;

@TargetClass(className = "com.sun.tools.classfile.SourceDebugExtension_attribute", onlyWith = JdkClassfileFeature.FeatureEnabledCondition.class)
final class Target_com_sun_tools_classfile_SourceDebugExtension_attribute {
    /**
     * Alias only: the empty body never runs, and calls reach the JDK constructor.
     */
    @Alias
    public Target_com_sun_tools_classfile_SourceDebugExtension_attribute(ClassReader reader, int name_index, int length) throws IOException {
    }
}
