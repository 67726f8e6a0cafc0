// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.meta;

import java.util.List;

public class HostedMetaAccess {

    public Object optionalLookupJavaTypes(List<Class> arg0) {
        return null;
    }
}
