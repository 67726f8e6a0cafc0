// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.g1;

import java.util.List;

public class G1Support {

    public List<String> getCppLibraries() {
        return null;
    }
}
