// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.c.struct;

public class SizeOf {

    public static <T extends org.graalvm.word.UnsignedWord> T unsigned(Class arg0) {
        return jdk.graal.compiler.word.Word.unsigned(get(arg0));
    }

    /**
     * Always 0 in this stub; the real call gives the struct's C size in a built image.
     */
    public static int get(Class arg0) {
        return 0;
    }
}
