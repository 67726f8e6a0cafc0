// Stand-in for the JDK class-file library's API: only the members this project calls.
package com.sun.tools.classfile;

/** An attribute of a class file, with the constant pool index of its name. */
public abstract class Attribute {
    public final int attribute_name_index;

    protected Attribute(int name_index) {
        attribute_name_index = name_index;
    }
}
