/*
 * Startup hook that, when DumpMethodsData is enabled, prints the reachable-element JSON and then
 * exits the process with status 0.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.jdk.RuntimeSupport;

class DumpMethodsStartupHook implements RuntimeSupport.Hook {

    @Override
    public void execute(boolean isFirstIsolate) {
        if (EnterpriseCoreOptions.DumpMethodsData.getValue()) {
            ReachableMetadataDumper.dumpMethodsJson();
            System.exit(0);
        }
    }
}
