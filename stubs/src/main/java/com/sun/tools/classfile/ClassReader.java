// Stand-in for the JDK class-file library's API: only the members this project calls.
package com.sun.tools.classfile;

/** Reads the attributes of a class file; the substitutions reach its class file's constant pool. */
public class ClassReader {
    final ClassFile classFile;

    public ClassReader(ClassFile classFile) {
        this.classFile = classFile;
    }
}
