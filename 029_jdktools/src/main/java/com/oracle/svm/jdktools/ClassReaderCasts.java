package com.oracle.svm.jdktools;

import com.oracle.svm.core.SubstrateUtil;
import com.sun.tools.classfile.ClassReader;

class ClassReaderCasts {
    /* Views the alias-typed reader as the real ClassReader. */
    public static ClassReader toClassReader(Target_com_sun_tools_classfile_ClassReader reader) {
        // Needed because Java cannot cast between the unrelated alias type and target type.
        return SubstrateUtil.cast(reader, ClassReader.class);
    }
}
