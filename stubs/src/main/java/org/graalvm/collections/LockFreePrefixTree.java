// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.collections;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

/** A tree of long keys whose nodes hold counts; threads may add paths and count at once. */
public class LockFreePrefixTree {
    /** Hands out the memory of new nodes. */
    public abstract static class Allocator {
    }

    /** Allocates nodes on the Java heap. */
    public static class HeapAllocator extends Allocator {
    }

    /** A node: its key, its count and its children by key. */
    public static final class Node {
        private final long key;
        private final AtomicLong value = new AtomicLong();
        private final Map<Long, Node> children = new ConcurrentHashMap<>();

        Node(long key) {
            this.key = key;
        }

        public long value() {
            return value.get();
        }

        public void incValue() {
            value.incrementAndGet();
        }

        /** The child with the key, added if absent. */
        public Node at(Allocator allocator, long childKey) {
            // The allocator is ignored here; the real tree makes the child node through it.
            return children.computeIfAbsent(childKey, Node::new);
        }
    }

    private final Allocator allocator;
    private volatile Node root = new Node(0);

    public LockFreePrefixTree(Allocator allocator) {
        this.allocator = allocator;
    }

    public Allocator allocator() {
        return allocator;
    }

    public Node root() {
        return root;
    }

    public void reset() {
        root = new Node(0);
    }

    /**
     * Visits the tree from the root down: the root gets the initial context, every other node the
     * context that createContext makes from its parent's and its key; consumeValue gets each
     * node's context and count.
     */
    public <C> void topDown(C initialContext, BiFunction<C, Long, C> createContext, BiConsumer<C, Long> consumeValue) {
        topDown(root, initialContext, createContext, consumeValue);
    }

    private static <C> void topDown(Node node, C context, BiFunction<C, Long, C> createContext, BiConsumer<C, Long> consumeValue) {
        consumeValue.accept(context, node.value());
        for (Node child : node.children.values()) {
            topDown(child, createContext.apply(context, child.key), createContext, consumeValue);
        }
    }
}
