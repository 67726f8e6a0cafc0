// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.constantblinding;

import jdk.graal.compiler.options.OptionValues;

/** The constant blinding of a compilation. */
public class ConstantBlindingInstance {
    /** Blinded code uses 4-byte displacements, so that no short displacement gives a constant away. */
    public static boolean shouldForce4ByteDisplacements(OptionValues options) {
        return com.oracle.graal.compiler.enterprise.phases.constantblinding.ConstantBlindingPhase.Options.UseDefaultConstantBlinding.getValue(options);
    }
}
