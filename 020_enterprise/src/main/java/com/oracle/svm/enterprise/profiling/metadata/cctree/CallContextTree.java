/*
 * Stores call contexts as a prefix tree of code positions. Root nodes sit in a map keyed by the
 * outermost position, and each deeper level is found by scanning the parent's children. insertPath
 * walks or builds the chain for a path and makes sure its last node is a CallContextLeaf carrying
 * a profiling kind and counter index; find walks the same chain without changing it. foldByKind
 * and findLeafNodes traverse every root and bucket the leaves by ProfilingKind code. Only
 * insertPath takes the lock.
 */
package com.oracle.svm.enterprise.profiling.metadata.cctree;

import com.oracle.svm.enterprise.profiling.MatchStatistics;
import com.oracle.svm.enterprise.profiling.ProfilingSupport;
import com.oracle.svm.enterprise.profiling.kinds.ProfilingKind;
import com.oracle.svm.enterprise.profiling.metadata.codepositions.CodePosition2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.MapCursor;

public class CallContextTree implements CallContextTreeApi {

    private final ReentrantLock lock = new ReentrantLock();
    private final MatchStatistics sharedData;
    private final EconomicMap<CodePosition2<?>, CallContextNode> rootNodes = EconomicMap.create();

    public CallContextTree() {
        sharedData = new MatchStatistics();
    }

    /**
     * Clears the tree entirely.
     */
    public void clear() {
        rootNodes.clear();
    }

    @Override
    public MatchStatistics getSharedData() {
        return sharedData;
    }

    /**
     * Expects a non-empty list, since the first element is read unconditionally. For a path [a, b,
     * c] where a is a root and a has child b but b has no child c, the walk ends at b and returns
     * (b, false). If a is not a root at all, EMPTY is returned, and its isValid is false.
     */
    @Override
    public CallContextLookup find(List<CodePosition2<?>> data) {
        int i = 0;
        CallContextNode last;
        CallContextNode current = getRootNode(data.get(i));
        if (current == null) {
            return CallContextLookup.EMPTY;
        }
        last = current;
        i += 1;
        // last trails current by one step, so it holds the deepest matched node once current falls
        // to null.
        while (current != null && i < data.size()) {
            last = current;
            current = current.getChild(data.get(i));
            i += 1;
        }
        if (current != null) {
            return new CallContextLookup(current, true);
        } else {
            return new CallContextLookup(last, false);
        }
    }

    /**
     * Builds one map per kind code, indexes 0 to ProfilingKind.count() - 1, and starts each root's
     * key from a fresh valueFactory value.
     */
    @Override
    public <T> List<Map<T, CallContextLeaf>> foldByKind(BiFunction<T, CodePosition2<?>, T> keyInit, Supplier<T> valueFactory) {
        List<Map<T, CallContextLeaf>> map = new ArrayList<>();
        for (int i = 0; i < ProfilingKind.count(); i++) {
            map.add(new HashMap<>());
        }
        MapCursor<CodePosition2<?>, CallContextNode> cursor = rootNodes.getEntries();
        while (cursor.advance()) {
            collectByKind(cursor.getValue(), map, keyInit, valueFactory.get());
        }
        return map;
    }

    /**
     * Depth-first. The key is extended with each node's position before the node is checked, so a
     * leaf's key covers its whole path from the root. Leaves that have children are recorded and
     * then descended into. A later leaf whose key equals an earlier one in the same kind map
     * replaces it.
     */
    private static <T> void collectByKind(CallContextNode node, List<Map<T, CallContextLeaf>> map,
                                          BiFunction<T, CodePosition2<?>, T> keyInit, T key) {
        CodePosition2<?> pos = node.getPosition();
        key = keyInit.apply(key, pos);
        if (node instanceof CallContextLeaf leaf) {
            map.get(ProfilingKind.codeOf(leaf.getKind())).put(key, leaf);
        }
        for (CallContextNode child : node.getChildren()) {
            collectByKind(child, map, keyInit, key);
        }
    }

    @Override
    public Set<String> getStackNames() {
        Set<String> result = new HashSet<>();
        // Keys are joined root-first with "<": for root p1 with leaf child p2, the leaf's key is
        // formatted p1, then "<", then formatted p2. Only keys ending at a CallContextLeaf reach
        // the maps, so a path ending at a plain node yields no name.
        List<Map<String, CallContextLeaf>> map = foldByKind((currentKey, position) -> {
            String methodName = ProfilingSupport.formatPosition(position.getMethod(), position.getBCI());
            if (!currentKey.isEmpty()) {
                methodName = currentKey + "<" + methodName;
            }
            return methodName;
        }, () -> "");
        for (Map<String, CallContextLeaf> m : map) {
            result.addAll(m.keySet());
        }
        return result;
    }

    @Override
    public List<List<CallContextLeaf>> findLeafNodes() {
        List<List<CallContextLeaf>> result = new ArrayList<>();
        for (int i = 0; i < ProfilingKind.count(); i++) {
            result.add(new ArrayList<>());
        }
        Queue<CallContextNode> queue = new ArrayDeque<>();
        for (CallContextNode node : rootNodes.getValues()) {
            queue.add(node);
        }

        while (!queue.isEmpty()) {
            CallContextNode node = queue.poll();
            if (node instanceof CallContextLeaf) {
                result.get(ProfilingKind.codeOf(((CallContextLeaf) node).getKind())).add((CallContextLeaf) node);
            }
            Collections.addAll(queue, node.getChildren());
        }
        return result;
    }

    /**
     * Inserts path into a tree and adds value [profilingIndex : profilingKind] there.
     * @param path - a list of elements from the analysis view. Each element of the list is a
     *             caller's element from the one inlined one below.
     * @param profilingKind - type of metrics counters.
     * @param profilingIndex - index of metric counter.
     * @return the leaf node for the last element of the path.
     */
    public Optional<CallContextLeaf> insertPath(List<CodePosition2<?>> path, byte profilingKind, int profilingIndex) {
        try {
            lock.lock();
            if (path.size() == 0) {
                return Optional.empty();
            }
            CodePosition2<?> rootPosition = path.get(0);
            CallContextNode root = getRootNode(rootPosition);
            CallContextNode parent;
            if (root == null) {
                parent = createNode(path, profilingKind, profilingIndex, null);
                putRootNode(rootPosition, parent);
            } else {
                parent = root;
            }
            // Walks the remaining positions below the root and creates any missing nodes; a node
            // created for the last element is already a leaf.
            CallContextNode result = insertChain(path.subList(1, path.size()), profilingKind, profilingIndex, parent);

            // An existing leaf at the end of the path is returned unchanged and keeps its original
            // kind and index.
            if (result instanceof CallContextLeaf) {
                return Optional.of((CallContextLeaf) result);
            }
            CallContextNode parentNode = null;
            // The path ended at a plain node that was created earlier as an interior node of a
            // longer path, so that node is replaced by a leaf. It is detached from its parent
            // here, and the new leaf's constructor attaches itself in its place.
            if (path.size() > 1) {
                CallContextLookup lookupParent = find(path.subList(0, path.size() - 1));
                assert lookupParent.getNode() != null && lookupParent.isFound();
                parentNode = lookupParent.getNode();
                parentNode.removeChild(result);
            }
            CodePosition2<?> last = path.get(path.size() - 1);
            CallContextLeaf leaf = new CallContextLeaf(last, profilingIndex, profilingKind, parentNode);
            // Moves the replaced node's children under the new leaf so that longer paths stay
            // reachable.
            leaf.addChildren(result.getChildren());
            // For a one-element path the replaced node was a root, so its map entry is
            // overwritten. For example, inserting [a, b] and then [a] turns root a into a leaf
            // that keeps child b.
            if (parentNode == null) {
                putRootNode(last, leaf);
            }
            return Optional.of(leaf);
        } finally {
            lock.unlock();
        }
    }

    private CallContextNode getRootNode(CodePosition2<?> key) {
        return rootNodes.get(key);
    }

    private void putRootNode(CodePosition2<?> key, CallContextNode node) {
        rootNodes.put(key, node);
    }

    /**
     * Recurses one level per remaining position and returns the node for the last position, or the
     * parent itself when the list is empty.
     */
    private static CallContextNode insertChain(List<CodePosition2<?>> list, byte profilingKind, int profilingIndex,
                                               CallContextNode parent) {
        if (list.size() == 0) {
            return parent;
        }
        CodePosition2<?> pos = list.get(0);
        CallContextNode node = parent.getChild(pos);
        if (node == null) {
            node = createNode(list, profilingKind, profilingIndex, parent);
        }
        return insertChain(list.subList(1, list.size()), profilingKind, profilingIndex, node);
    }

    /**
     * Only the first position is used; a list size of one marks it as the final element, which
     * gets a leaf.
     */
    private static CallContextNode createNode(List<CodePosition2<?>> newNodes, byte profilingKind,
                                              int profilingIndex, CallContextNode parent) {
        CodePosition2<?> current = newNodes.get(0);
        CallContextNode node = newNodes.size() == 1 ? new CallContextLeaf(current, profilingIndex, profilingKind, parent) :
                new CallContextNode(current, parent);
        return node;
    }
}
