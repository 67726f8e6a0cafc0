// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.word.impl;

/** The newer name of {@link jdk.graal.compiler.word.Word}, which holds the methods. */
public class Word extends jdk.graal.compiler.word.Word {
    protected Word() {
    }

    public Word(long rawValue) {
        super(rawValue);
    }
}
