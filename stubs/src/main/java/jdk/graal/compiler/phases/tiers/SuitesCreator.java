// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.tiers;

import jdk.graal.compiler.options.OptionValues;

public interface SuitesCreator {
    /** The LIR phases of compilations; the compiler's suites creators make them. */
    default jdk.graal.compiler.lir.phases.LIRSuites createLIRSuites(jdk.graal.compiler.options.OptionValues options) {
        return new jdk.graal.compiler.lir.phases.LIRSuites();
    }


    /**
     * Gives null here; the compiler's creators build the suites for the options.
     */
    default Suites createSuites(OptionValues arg0, Object arg1) {
        return null;
    }
}
