package com.oracle.svm.enterprise.hosted.profilingframework.phases;

import com.oracle.svm.enterprise.hosted.profilingframework.nodes.MethodCallTimestampInstrumentationNode;

import java.util.List;

import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.spi.CoreProviders;
import jdk.graal.compiler.phases.BasePhase;

/**
 * This phase removes {@link MethodCallTimestampInstrumentationNode nodes} that are dominated by
 * another such node with the same source position.
 *
 * <p>
 * If the calling context is not included in the profiles, the callers are first stripped from the
 * source positions of the nodes, so that nodes of the same location are deduplicated regardless of
 * their inlining context.
 */
public class RedundantMethodCallTimestampRemovalPhase extends BasePhase<CoreProviders> {

    private final boolean includeCallingContextInMethodTimestampProfiles;

    public RedundantMethodCallTimestampRemovalPhase(boolean includeCallingContextInMethodTimestampProfiles) {
        this.includeCallingContextInMethodTimestampProfiles = includeCallingContextInMethodTimestampProfiles;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        // Caller stripping has to run before deduplication, because the deduplication keys on the
        // full source position. A position that still carries its caller would not match the same
        // location reached through another inlining path.
        if (!includeCallingContextInMethodTimestampProfiles) {
            removeCallersFromMethodCallTimestampInstrumentationNodes(graph);
        }
        // Deduplication always runs. When callers are kept, only nodes whose positions match
        // including the whole caller chain count as redundant.
        new MethodCallTimestampDominatorTreeDeduplicationPhase().apply(graph, context);
    }

    /**
     * Custom {@link DominatorTreeDeduplicationPhase} for {@link MethodCallTimestampInstrumentationNode MethodCallTimestampInstrumentationNodes}.
     */
    private static final class MethodCallTimestampDominatorTreeDeduplicationPhase extends DominatorTreeDeduplicationPhase<MethodCallTimestampInstrumentationNode, NodeSourcePosition> {

        @Override
        protected Class<MethodCallTimestampInstrumentationNode> nodeClass() {
            return MethodCallTimestampInstrumentationNode.class;
        }

        @Override
        protected NodeSourcePosition key(MethodCallTimestampInstrumentationNode node) {
            NodeSourcePosition nodeSourcePosition = node.getNodeSourcePosition();
            assert nodeSourcePosition != null : "Instrumentation node must have node source position";
            return nodeSourcePosition;
        }
    }

    /**
     * Removes callers from all {@link MethodCallTimestampInstrumentationNode MethodCallTimestampInstrumentationNodes}.
     */
    private static void removeCallersFromMethodCallTimestampInstrumentationNodes(StructuredGraph graph) {
        for (MethodCallTimestampInstrumentationNode methodCallTimestampInstrumentationNode : getMethodCallTimestampInstrumentationNodes(graph)) {
            NodeSourcePosition sourcePosition = methodCallTimestampInstrumentationNode.getNodeSourcePosition();
            assert sourcePosition != null : "Instrumentation node must have node source position";
            NodeSourcePosition sourcePositionWithoutCallers = removeCallers(sourcePosition);

            // The position is written back only when a new object was built. Positions without a
            // caller are returned as the same instance, so their nodes are left untouched.
            if (sourcePositionWithoutCallers != sourcePosition) {
                methodCallTimestampInstrumentationNode.setNodeSourcePosition(sourcePositionWithoutCallers);
            }
        }
    }

    /**
     * Get all {@link MethodCallTimestampInstrumentationNode MethodCallTimestampInstrumentationNodes}
     * in graph.
     */
    private static List<MethodCallTimestampInstrumentationNode> getMethodCallTimestampInstrumentationNodes(StructuredGraph graph) {
        // The snapshot copies the nodes into a list, so the loop is not iterating the live graph
        // node iterable while it changes node state.
        return graph.getNodes().filter(MethodCallTimestampInstrumentationNode.class).snapshot();
    }

    /**
     * Creates a {@link NodeSourcePosition} of the same location as the given one but without any
     * callers.
     */
    private static NodeSourcePosition removeCallers(NodeSourcePosition nodeSourcePosition) {
        // A top-level position is returned as the same instance, which is how the caller detects
        // "nothing to strip" by reference comparison.
        if (nodeSourcePosition.getCaller() == null) {
            return nodeSourcePosition;
        }

        // Only the caller is dropped. Language, method, BCI and marker are carried over so the
        // location stays the same.
        return new NodeSourcePosition(nodeSourcePosition.getSourceLanguage(), null, nodeSourcePosition.getMethod(), nodeSourcePosition.getBCI(), nodeSourcePosition.getMarker());
    }
}
