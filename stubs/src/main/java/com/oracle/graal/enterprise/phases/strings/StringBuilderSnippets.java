// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.enterprise.phases.strings;

public class StringBuilderSnippets {

    public static class Templates {
        private final int wordSize;

        public Templates(jdk.graal.compiler.options.OptionValues options, jdk.graal.compiler.phases.util.Providers providers, int wordSize) {
            this.wordSize = wordSize;
        }
    }
}
