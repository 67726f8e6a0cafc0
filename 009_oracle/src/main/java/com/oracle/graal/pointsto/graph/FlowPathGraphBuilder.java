/*
 * Finds a path of type flows from a query's source to its target by following use edges
 * breadth-first, then turns it into a chain graph. The chain has one node per flow and an edge
 * between each consecutive pair. With sameStateOnly set, the search steps only to uses whose state
 * equals the current flow's state. Each reached flow keeps a back-link to the flow it came from,
 * so the path can be rebuilt once the target is dequeued. If the target is unreachable the path is
 * empty and no flow nodes are added.
 */
package com.oracle.graal.pointsto.graph;

import com.oracle.graal.pointsto.PointsToAnalysis;
import com.oracle.graal.pointsto.flow.TypeFlow;
import com.oracle.graal.pointsto.inspect.graph.FlowGraphBuilder;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;

public class FlowPathGraphBuilder extends AbstractFlowGraphBuilder<FlowPathGraphBuilder.PathQuery> {

    public FlowPathGraphBuilder(PointsToAnalysis analysis) {
        super(analysis);
    }

    /**
     * Create a {@link FlowGraphBuilder} representing a path connecting the
     * {@link PathQuery#source} and {@link PathQuery#target} flows specified within the
     * {@link PathQuery}.
     */
    public FlowGraphBuilder buildPathGraph(PathQuery pathQuery) {
        List<TypeFlow<?>> nodes = findPaths(pathQuery.source, pathQuery.target, pathQuery.sameStateOnly);

        FlowGraphBuilder graphBuilder = FlowGraphBuilder.create(analysis);
        // Holds the node from the previous iteration, so each new node is linked from its
        // predecessor; the first node gets no incoming edge.
        Optional<FlowGraphBuilder.FlowNode> previousGraphNode = Optional.empty();
        for (TypeFlow<?> flow : nodes) {
            // A flow with no owning method graph is added without a method node.
            FlowGraphBuilder.MethodNode methodNode = flow.graphRef() != null ? graphBuilder.methodNode(flow.graphRef()) : null;
            FlowGraphBuilder.FlowNode node = graphBuilder.getOrAddFlowNode(flow, methodNode);
            previousGraphNode.ifPresent(n -> graphBuilder.createEdge(n, node));
            previousGraphNode = Optional.of(node);
        }

        return graphBuilder;
    }

    /**
     * The search is breadth-first, so the path found uses the fewest use edges among those
     * allowed. Flows are marked visited when enqueued, so each is queued at most once and cycles
     * cannot loop. If source equals target, the result holds just the source.
     */
    private static List<TypeFlow<?>> findPaths(TypeFlow<?> source, TypeFlow<?> target, Boolean sameState) {
        Set<TypeFlow<?>> visited = new HashSet<>();
        Queue<SearchNode> queue = new LinkedList<>();
        queue.add(SearchNode.create(source));
        visited.add(source);
        while (!queue.isEmpty()) {
            SearchNode currentNode = queue.poll();
            if (currentNode.flow().equals(target)) {
                return toPathList(currentNode);
            }
            // Only unvisited uses pass; with sameState set, a use must also share the current
            // flow's state.
            currentNode.
                    flow().
                    getUses().
                    stream().
                    filter(t -> !visited.contains(t)).
                    filter(i -> !sameState || i.getState().equals(currentNode.flow().getState())).
                    forEach(t -> {
                        queue.add(SearchNode.createFrom(t, currentNode));
                        visited.add(t);
                    });
        }
        return Collections.emptyList();
    }

    /**
     * Walks the back-links from the target to the source, inserting at the front so the list reads
     * source first; e.g. a chain S, A, T yields [S, A, T].
     */
    private static List<TypeFlow<?>> toPathList(SearchNode node) {
        List<TypeFlow<?>> result = new LinkedList<>();
        SearchNode cursor = node;
        do {
            result.add(0, cursor.flow());
            cursor = cursor.previous();
        } while (cursor != null);

        return result;
    }

    @Override
    public FlowGraphBuilder buildGraph(PathQuery graph) {
        return buildPathGraph(graph);
    }

    /**
     * One reached flow plus the search node it was reached from; previous is null only for the
     * starting flow.
     */
    private static final class SearchNode {
        private final TypeFlow<?> flow;
        private final SearchNode previous;

        private static SearchNode create(TypeFlow<?> node) {
            return new SearchNode(node);
        }

        private static SearchNode createFrom(TypeFlow<?> node, SearchNode previous) {
            return new SearchNode(node, previous);
        }

        private SearchNode(TypeFlow<?> node) {
            this(node, null);
        }

        private SearchNode(TypeFlow<?> node, SearchNode previous) {
            this.flow = node;
            this.previous = previous;
        }

        private TypeFlow<?> flow() {
            return flow;
        }

        private SearchNode previous() {
            return previous;
        }

    }

    /**
     * The path graph is specified by two flows - a source and a target. Building the path graph
     * results in a path between the source and the target flows. Additionally, the
     * {@link PathQuery#sameStateOnly} modifier can be specified to find paths over flows with equal
     * state.
     */
    public static final class PathQuery {
        private final TypeFlow<?> source;
        private final TypeFlow<?> target;
        private final Boolean sameStateOnly;

        public static PathQuery of(TypeFlow<?> source, TypeFlow<?> target, Boolean sameState) {
            return new PathQuery(source, target, sameState);
        }

        private PathQuery(TypeFlow<?> source, TypeFlow<?> target, Boolean sameStateOnly) {
            this.source = source;
            this.target = target;
            this.sameStateOnly = sameStateOnly;
        }
    }

}
