// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

import org.graalvm.nativeimage.c.type.CCharPointer;

import jdk.graal.compiler.word.Word;

/** Reads and writes the value of an isolate argument by the index of its option. */
public final class IsolateArgumentAccess {
    private IsolateArgumentAccess() {
    }

    public static long readLong(IsolateArguments arguments, int index) {
        return arguments.parsedArgs.getOrDefault(index, 0L);
    }

    public static CCharPointer readCCharPointer(IsolateArguments arguments, int index) {
        return Word.pointer(readLong(arguments, index));
    }

    public static void writeLong(IsolateArguments arguments, int index, long value) {
        arguments.parsedArgs.put(index, value);
    }

    public static void writeCCharPointer(IsolateArguments arguments, int index, CCharPointer value) {
        writeLong(arguments, index, value.rawValue());
    }
}
