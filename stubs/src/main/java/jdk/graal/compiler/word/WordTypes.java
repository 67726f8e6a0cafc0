// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.word;

import jdk.vm.ci.meta.JavaKind;

public class WordTypes {
    /** The kind of machine words: long on the 64-bit targets. */
    public JavaKind getWordKind() {
        return JavaKind.Long;
    }


    public Object asKind(Object arg0) {
        return null;
    }
}
