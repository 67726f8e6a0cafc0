// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

public class IsolateArguments {

    /** The parsed value of each isolate argument, by the index of its option. */
    final java.util.Map<Integer, Long> parsedArgs = new java.util.HashMap<>();

    public int getProtectionKey() {
        return 0;
    }

    private int argc;
    private org.graalvm.nativeimage.c.type.CCharPointerPointer argv;

    /** The number of command-line arguments the isolate was created with. */
    public int getArgc() {
        return argc;
    }

    /** The command-line arguments the isolate was created with. */
    public org.graalvm.nativeimage.c.type.CCharPointerPointer getArgv() {
        return argv;
    }
}
