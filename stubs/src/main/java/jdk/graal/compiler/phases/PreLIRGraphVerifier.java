// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.options.OptionValues;

/** Checks a graph before its LIR is generated; the checks are the compiler's, so every graph passes here. */
public class PreLIRGraphVerifier {
    public static PreLIRGraphVerifier createInstance(OptionValues options) {
        return new PreLIRGraphVerifier();
    }

    public boolean verify(StructuredGraph graph) {
        return true;
    }
}
