/*
 * Exposes the JDK CharacterRangeTable_attribute constructor to image-build substitutions while
 * JdkClassfileFeature is registered.
 */
package com.oracle.svm.jdktools;

import com.oracle.svm.core.annotate.Alias;
import com.oracle.svm.core.annotate.TargetClass;
import com.sun.tools.classfile.ClassReader;

import java.io.IOException;

@TargetClass(className = "com.sun.tools.classfile.CharacterRangeTable_attribute", onlyWith = JdkClassfileFeature.FeatureEnabledCondition.class)
final class Target_com_sun_tools_classfile_CharacterRangeTable_attribute {
    /**
     * Alias only: the empty body never runs, and calls reach the JDK constructor taking reader,
     * name index and length.
     */
    @Alias
    public Target_com_sun_tools_classfile_CharacterRangeTable_attribute(ClassReader reader, int name_index, int length) throws IOException {
    }
}
