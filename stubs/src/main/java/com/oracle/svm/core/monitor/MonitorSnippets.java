// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.monitor;

import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.nodes.extended.MembarNode;
import jdk.graal.compiler.replacements.SnippetTemplate;

public class MonitorSnippets extends com.oracle.svm.core.graal.snippets.SubstrateTemplates {
    public MonitorSnippets(OptionValues arg0, Providers arg1) {
        super(arg0, arg1);
    }
    public static Object SLOW_PATH_MONITOR_ENTER;
    /** Calls the slow path of a snippet; only compiled snippets make the call. */
    public static void callSlowPath(Object arg0, Object arg1) {
        throw new UnsupportedOperationException("snippets run only in compiled code");
    }

    /** Lowers monitor enter and exit nodes to the snippets, in the high and the low tier. */
    protected class MonitorLowering implements com.oracle.svm.core.graal.snippets.NodeLoweringProvider<jdk.graal.compiler.nodes.java.AccessMonitorNode> {
        protected MonitorLowering() {
        }

        protected MonitorLowering(MonitorSnippets snippets) {
        }

        /** Lowers in the high tier first, in the low tier to the snippets. */
        @Override
        public void lower(jdk.graal.compiler.nodes.java.AccessMonitorNode node, jdk.graal.compiler.nodes.spi.LoweringTool tool) {
            if (tool.getLoweringStage() == jdk.graal.compiler.nodes.spi.LoweringTool.StandardLoweringStage.HIGH_TIER) {
                lowerHighTier(node, tool);
            } else if (tool.getLoweringStage() == jdk.graal.compiler.nodes.spi.LoweringTool.StandardLoweringStage.LOW_TIER) {
                lowerLowTier(node, tool);
            }
        }

        protected void lowerHighTier(jdk.graal.compiler.nodes.java.AccessMonitorNode monitorNode, jdk.graal.compiler.nodes.spi.LoweringTool tool) {
        }

        protected void lowerLowTier(jdk.graal.compiler.nodes.java.AccessMonitorNode monitorNode, jdk.graal.compiler.nodes.spi.LoweringTool tool) {
        }
    }
}
