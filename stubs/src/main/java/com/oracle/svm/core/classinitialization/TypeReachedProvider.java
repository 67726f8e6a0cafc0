// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.classinitialization;

import jdk.vm.ci.meta.ResolvedJavaType;

public class TypeReachedProvider {

    /**
     * Fixed false in this stub; the builder's answers per type.
     */
    public boolean initializationCheckRequired(ResolvedJavaType arg0) {
        return false;
    }
}
