// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.enterprise.phases.strings;

import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class StringBuilderPlugin {

    public static void registerStringBuilderPlugins(InvocationPlugins arg0) {
    }
}
