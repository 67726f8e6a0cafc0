// Stand-in for the JDK class-file library's API: only the members this project calls.
package com.sun.tools.classfile;

public class AttributeException extends Exception {
    private static final long serialVersionUID = 1L;
}
