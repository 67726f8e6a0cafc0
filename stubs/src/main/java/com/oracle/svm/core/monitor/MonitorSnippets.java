// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.monitor;

import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.nodes.extended.MembarNode;
import jdk.graal.compiler.replacements.SnippetTemplate;

public class MonitorSnippets {
    public MonitorSnippets(OptionValues arg0, Providers arg1) { }
    public void memoryBarrier(MembarNode.FenceKind arg0, Object arg1) {}
    public static Object SLOW_PATH_MONITOR_ENTER;
    public SnippetTemplate.SnippetInfo snippet(Providers arg0, Class arg1, String arg2) { return null; }
    public void callSlowPath(Object arg0, Object arg1) {}

    /** Lowers monitor enter and exit nodes to the snippets, in the high and the low tier. */
    protected class MonitorLowering {
        protected MonitorLowering() {
        }

        protected void lowerHighTier(jdk.graal.compiler.nodes.java.AccessMonitorNode monitorNode, jdk.graal.compiler.nodes.spi.LoweringTool tool) {
        }

        protected void lowerLowTier(jdk.graal.compiler.nodes.java.AccessMonitorNode monitorNode, jdk.graal.compiler.nodes.spi.LoweringTool tool) {
        }
    }
}
