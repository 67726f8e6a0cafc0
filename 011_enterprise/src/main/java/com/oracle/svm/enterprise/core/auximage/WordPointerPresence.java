/*
 * Reports presence by reading a word through a WordPointer and comparing it with zero; any nonzero
 * word counts as present.
 */
package com.oracle.svm.enterprise.core.auximage;

import jdk.graal.compiler.word.Word;

import org.graalvm.nativeimage.c.type.WordPointer;
import org.graalvm.word.ComparableWord;

final class WordPointerPresence implements PresenceCheck {
    private static final ComparableWord ZERO = Word.unsigned(0);

    private final WordPointer pointer;

    WordPointerPresence(WordPointer pointer) {
        this.pointer = pointer;
    }

    @Override
    public boolean isPresent() {
        // Each call rereads the word, so later writes change the answer.
        return readPointer().notEqual(ZERO);
    }

    private ComparableWord readPointer() {
        return pointer.read();
    }
}
