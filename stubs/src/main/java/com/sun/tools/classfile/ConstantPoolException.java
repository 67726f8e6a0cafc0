// Stand-in for the JDK class-file library's API: only the members this project calls.
package com.sun.tools.classfile;

/** A constant pool index that does not hold the entry asked for. */
public class ConstantPoolException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConstantPoolException(String message) {
        super(message);
    }
}
