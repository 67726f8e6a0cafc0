// Stand-in for the JDK class-file library's API: only the members this project calls.
package com.sun.tools.classfile;

/** An attribute kept as its raw bytes, with the reason it was not read as a known kind. */
public class DefaultAttribute extends Attribute {
    public final byte[] info;
    public final String reason;

    public DefaultAttribute(ClassReader cr, int name_index, byte[] data, String reason) {
        super(name_index);
        this.info = data;
        this.reason = reason;
    }
}
