/*
 * If DumpMethodsData is set, dumps method metadata and then exits the process with status 0.
 */
package com.oracle.svm.enterprise.core;

class MethodsDumpRunnable implements Runnable {

    @Override
    public void run() {
        if (DebugOptions.DumpMethodsData.getValue()) {
            MethodMetadataDumper.dumpMethodMetadata();

            System.exit(0);
        }
    }
}
