// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.lir;

import jdk.graal.compiler.options.OptionValues;

/** The LIR of a compilation: its blocks of instructions, under the compilation's options. */
public class LIR {
    private final OptionValues options;

    public LIR(OptionValues options) {
        this.options = options;
    }

    public OptionValues getOptions() {
        return options;
    }
}
