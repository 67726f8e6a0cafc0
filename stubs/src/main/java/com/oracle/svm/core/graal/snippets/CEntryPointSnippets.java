// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.snippets;

import org.graalvm.word.Pointer;

public class CEntryPointSnippets {

    public static void earlyInitHeapBase(Pointer arg0) {
    }
}
