// Stand-in for the JDK class-file library's API: only the members this project calls.
package com.sun.tools.classfile;

/** The constant pool of a class file, indexed from 1; an entry is kept as the value it holds. */
public class ConstantPool {
    private final Object[] entries;

    public ConstantPool(Object[] entries) {
        this.entries = entries;
    }

    public String getUTF8Value(int index) throws ConstantPoolException {
        if (index <= 0 || index >= entries.length || !(entries[index] instanceof String value)) {
            throw new ConstantPoolException("not a UTF-8 entry: #" + index);
        }
        return value;
    }
}
