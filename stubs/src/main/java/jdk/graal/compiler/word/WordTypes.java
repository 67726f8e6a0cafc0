// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.word;

import jdk.vm.ci.meta.JavaKind;

public class WordTypes {
    /** The kind of machine words: long on the 64-bit targets. */
    public JavaKind getWordKind() {
        // Fixed here; the real class reads it from its target.
        return JavaKind.Long;
    }


    /** The kind of values of the type: the word kind for word types, else the type's own kind. */
    public JavaKind asKind(jdk.vm.ci.meta.JavaType type) {
        return isWord(type) ? getWordKind() : type.getJavaKind();
    }

    /** Whether the type is one of the word types, which the compiler turns into machine words. */
    public boolean isWord(jdk.vm.ci.meta.JavaType type) {
        return type instanceof jdk.vm.ci.meta.ResolvedJavaType resolved && !resolved.isPrimitive() && resolved.getName().startsWith("Lorg/graalvm/word/");
    }
}
