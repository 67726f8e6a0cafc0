// Stand-in for the JDK class-file library's API (no longer in JDK 25): only the members this project calls.
package com.sun.tools.classfile;

/** An attribute of a class file, with the constant pool index of its name. */
public abstract class Attribute {
    public final int attribute_name_index;

    protected Attribute(int name_index) {
        attribute_name_index = name_index;
    }

    /** Builds the attribute named at name_index; the substitutions in this project replace it. */
    public static class Factory {
        public Attribute createAttribute(ClassReader cr, int name_index, byte[] data) throws ConstantPoolException {
            return new DefaultAttribute(cr, name_index, data, cr.classFile.constant_pool.getUTF8Value(name_index));
        }
    }
}
