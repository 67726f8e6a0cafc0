/*
 * Gives substituted code access to the JDK ClassReader's classFile field, only while
 * JdkClassfileFeature is registered.
 */
package com.oracle.svm.jdktools;

import com.oracle.svm.core.annotate.Alias;
import com.oracle.svm.core.annotate.TargetClass;
import com.sun.tools.classfile.ClassFile;

@TargetClass(className = "com.sun.tools.classfile.ClassReader", onlyWith = JdkClassfileFeature.FeatureEnabledCondition.class)
final class Target_com_sun_tools_classfile_ClassReader {
    /**
     * Read by the factory substitution to reach the constant pool.
     */
    @Alias public ClassFile classFile;
}
