/*
 * When DumpMethodsData is set, running this hook prints the image's reachable metadata as JSON and
 * exits with status 0, whatever isFirstIsolate is.
 */
package com.oracle.svm.enterprise.core;

import com.oracle.svm.core.jdk.RuntimeSupport;

class DumpMethodsDataHook implements RuntimeSupport.Hook {

    @Override
    public void execute(boolean isFirstIsolate) {
        if ((Boolean) EnterpriseOptions.DumpMethodsData.getValue()) {
            ImageMethodDumper.printReachableMetadata();
            System.exit(0);
        }
    }

}
