/*
 * Makes the shared GC struct header available to CContext users, but only while the UseG1GC debug
 * option is enabled.
 */
package com.oracle.svm.enterprise.gc.g1.nativelib;

import com.oracle.svm.core.c.ProjectHeaderFile;
import com.oracle.svm.enterprise.core.DebugOptions;

import java.util.Collections;
import java.util.List;

import org.graalvm.nativeimage.c.CContext;

public class GCHeaderDirectives implements CContext.Directives {

    @Override
    public boolean isInConfiguration() {
        return DebugOptions.UseG1GC.getValue();
    }

    @Override
    public List<String> getHeaderFiles() {
        // Resolves the header inside the project's GC include directory.
        return Collections.singletonList(ProjectHeaderFile.resolve("substratevm-enterprise-gcs", "include/sharedGCStructs.hpp"));
    }
}
