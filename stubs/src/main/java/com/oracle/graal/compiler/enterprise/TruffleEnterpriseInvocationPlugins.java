// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise;

import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;
import jdk.vm.ci.code.Architecture;

/**
 * The enterprise compiler's invocation plugins for Truffle. The enterprise compiler is not part
 * of this build, so it has no plugins to register.
 */
public final class TruffleEnterpriseInvocationPlugins {

    private TruffleEnterpriseInvocationPlugins() {
    }

    public static void register(Architecture architecture, InvocationPlugins plugins) {
    }
}
