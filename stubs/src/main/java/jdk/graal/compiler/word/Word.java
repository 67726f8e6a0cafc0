// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.word;

import org.graalvm.word.PointerBase;
import org.graalvm.word.SignedWord;
import org.graalvm.word.UnsignedWord;

/** Makes word values; they exist only in a built image, so a plain JVM cannot make one. */
public class Word {
    protected Word() {
    }

    public static <T extends PointerBase> T nullPointer() {
        throw new UnsupportedOperationException("word values exist only in a built image");
    }

    public static <T extends PointerBase> T pointer(long val) {
        throw new UnsupportedOperationException("word values exist only in a built image");
    }

    public static <T extends SignedWord> T signed(long val) {
        throw new UnsupportedOperationException("word values exist only in a built image");
    }

    public static <T extends UnsignedWord> T unsigned(long val) {
        throw new UnsupportedOperationException("word values exist only in a built image");
    }
}
