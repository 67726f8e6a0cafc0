/*
 * Program entry point: ignores its arguments and starts the inspector server.
 */
package com.oracle.graal.pointsto.inspect;

public class InspectLauncher {

    public static void main(String[] args) {
        InspectServer.runInspectorServer();
    }

}
