// Stand-in for the JDK class-file library's API: only the members this project calls.
package com.sun.tools.classfile;

public class ClassFile {
    public final ConstantPool constant_pool;

    public ClassFile(ConstantPool constant_pool) {
        this.constant_pool = constant_pool;
    }
}
