// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.graal.meta;

import com.oracle.svm.core.deopt.SubstrateInstalledCode;
import com.oracle.svm.core.graal.meta.SharedRuntimeMethod;

public class SubstrateInstalledCodeImpl extends SubstrateInstalledCode {
    private final String name;
    private final SharedRuntimeMethod method;

    public SubstrateInstalledCodeImpl(String name, SharedRuntimeMethod method) {
        this.name = name;
        this.method = method;
    }

    public String getName() {
        return name;
    }

    /** Whether the code is installed and not invalidated. */
    public boolean isValid() {
        return getEntryPoint() != 0;
    }
}
