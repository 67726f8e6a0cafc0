// Stand-in for the language framework's API: only the members this project calls.
package com.oracle.truffle.api.utilities;

import com.oracle.truffle.api.Assumption;

/** An assumption that holds for good. */
public final class AlwaysValidAssumption implements Assumption {

    public static final AlwaysValidAssumption INSTANCE = new AlwaysValidAssumption();

    private AlwaysValidAssumption() {
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
