// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.phases.tiers;

import jdk.graal.compiler.options.OptionValues;

public interface SuitesCreator {

    default Suites createSuites(OptionValues arg0, Object arg1) {
        return null;
    }
}
