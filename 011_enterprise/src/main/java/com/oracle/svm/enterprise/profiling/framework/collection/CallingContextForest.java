package com.oracle.svm.enterprise.profiling.framework.collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.MapCursor;

/**
 * Data structure to store calling context trees.
 * <p>
 * Structured as a forest of trees, one root per callee code position, whose children are the
 * callers of that position.
 * </p>
 */
public final class CallingContextForest {
    private final EconomicMap<Integer, SlimNode> trees;
    private final MethodBCITable methodBCITable;
    private final Lock lock;

    /** Registers the classes whose instances make up a forest in the image heap. */
    public static void registerTypes(Consumer<Class<?>> register) {
        register.accept(CallingContextForest.class);
        register.accept(SlimNode.class);
    }

    public CallingContextForest() {
        trees = EconomicMap.create();
        methodBCITable = new MethodBCITable();
        lock = new Lock();
    }

    /**
     * Returns the value of a payload already stored at the node for this context, or the value
     * from the generator on first insertion. The generator runs only in that case.
     */
    public int addIfAbsent(CallingContext callingContext, Payload payload, IntSupplier generator) {
        synchronized (lock) {
            return findOrCreate(callingContext).addPayloadIfAbsent(payload, generator);
        }
    }

    /**
     * The head picks the root tree, and each later tail element descends one caller level,
     * creating nodes as needed. The context must not be empty, or head() throws.
     */
    private SlimNode findOrCreate(CallingContext callingContext) {
        CodePosition head = callingContext.head();
        int methodBCIIndex = methodBCITable.getOrCreate(head);
        SlimNode data = trees.get(methodBCIIndex);
        if (data == null) {
            data = new SlimNode(methodBCIIndex);
            // put in map of root nodes
            trees.put(data.methodBCIIndex, data);
        }
        // Runs under the lock held by the caller. Nodes and the table are not thread-safe on their
        // own.
        CallingContext rest = callingContext.tail();
        while (!rest.isEmpty()) {
            CodePosition nextHead = rest.head();
            data = data.findOrCreateCaller(nextHead, methodBCITable);
            rest = rest.tail();
        }
        return data;
    }

    public void clear() {
        synchronized (lock) {
            trees.clear();
            methodBCITable.clear();
        }
    }

    /**
     * After this call, new large code positions cannot be added and get() throws, so any later
     * addIfAbsent or findBestFit may fail.
     */
    public void compress() {
        synchronized (lock) {
            methodBCITable.compress();
        }
    }

    /*
     * A Cursor is a position in the forest that can iterate over the payloads of its node and of
     * the node's callers.
     */
    public interface Cursor {
        void forEachPayload(PayloadConsumer action);

        void forEachPayloadWithCallers(PayloadConsumer action);
    }

    /*
     * A BestFit describes the best cursor location for a given call stack, jointly with
     * information about the successful or unsuccessful search that produced it.
     */
    public record BestFit(Cursor cursor, boolean fullyMatchedCallingContext, List<Cursor> calleeContext) {
    }

    /**
     * Runs without taking the lock. Returns null when the head position is unknown or has no tree.
     * Otherwise it returns the deepest node that matched a prefix of the callers.
     */
    public BestFit findBestFit(CallingContext callingContext) {
        // Throws IllegalStateException after compress().
        Integer methodIDIndex = methodBCITable.get(callingContext.head());
        if (methodIDIndex == null) {
            return null;
        }
        SlimNode root = trees.get(methodIDIndex);
        if (root == null) {
            return null;
        }
        return root.findBestFit(callingContext.tail(), methodBCITable, new ArrayList<>());
    }

    /*
     * A ConsumerWithContext accepts a Cursor (position in the call stack graph) and a calling
     * context (representation of a stack prefix with the backtrace extending from the given
     * cursor).
     */
    @FunctionalInterface
    public interface ConsumerWithContext {
        void accept(Cursor c, CallingContext cc);
    }

    public void forEach(ConsumerWithContext action) {
        synchronized (lock) {
            MapCursor<Integer, SlimNode> iterator = trees.getEntries();
            while (iterator.advance()) {
                // Each root starts from an empty context. The node's own position is appended in
                // SlimNode.forEach.
                iterator.getValue().forEach(action, CallingContext.empty(), methodBCITable);
            }
        }
    }

    /*
     * A PayloadConsumer accepts a payload in one node of the calling context graph which is
     * reachable by iterated backward traversal starting from the current position in the forest.
     */
    @FunctionalInterface
    public interface PayloadConsumer {
        void accept(Payload payload);
    }

    /**
     * A payload is a piece of information that is saved in a node of a calling context tree.
     * <p>
     * Payloads carry a key, and equal payloads (as decided by {@link #sameAs}) collapse into one
     * entry of a node. The value is assigned when a payload is first added to a node.
     */
    public abstract static class Payload {
        /**
         * The value is -1 until the payload is first stored in a node, where addPayloadIfAbsent
         * assigns it.
         */
        private int value;

        protected Payload() {
            this.value = -1;
        }

        public abstract String key();

        public int value() {
            return value;
        }

        /**
         * Determines whether two payload instances represent the same piece of information.
         */
        protected abstract boolean sameAs(Payload other);

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o instanceof Payload p) {
                return sameAs(p);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // The hash uses the key, not the assigned value, so it does not change on insertion.
            return Objects.hashCode(key());
        }
    }

    /**
     * Innermost representation class of a node of the calling context tree.
     */
    static final class SlimNode implements Cursor {
        /**
         * Representation of either:
         * <ul>
         * <li>null, indicating that this node contains no payload.</li>
         * <li>A single payload of this call node.</li>
         * <li>An array, indicating that there are several payloads representing this call node.</li>
         * </ul>
         */
        Object payload;
        /**
         * Representation of either:
         * <ul>
         * <li>null, indicating that this node has no callers.</li>
         * <li>A single SlimNode (i.e. a cursor), indicating that this node is only called by said
         * cursor.</li>
         * <li>An array, indicating that this node is called by several other nodes.</li>
         * </ul>
         */
        Object callers;
        final int methodBCIIndex;

        private SlimNode(int methodBCIIndex) {
            this.methodBCIIndex = methodBCIIndex;
            this.callers = null;
            this.payload = null;
        }

        /**
         * The callers field grows from null to a single node and then to an array. These three
         * forms are the only ones allowed.
         */
        SlimNode findOrCreateCaller(CodePosition nextHead, MethodBCITable methodBCITable) {
            if (callers == null) {
                return findOrCreateCallerWhenEmpty(nextHead, methodBCITable);
            } else if (callers instanceof SlimNode[] nodes) {
                return findOrCreateCallerWhenManyCallers(nextHead, methodBCITable, nodes);
            } else {
                assert callers instanceof SlimNode : "Can only be a SlimNode instance";
                return findOrCreateCallerWhenSingleCaller(nextHead, methodBCITable);
            }
        }

        private SlimNode findOrCreateCallerWhenSingleCaller(CodePosition nextHead, MethodBCITable methodBCITable) {
            SlimNode existingCaller = (SlimNode) callers;
            if (existingCaller.sameCodePositionAs(nextHead, methodBCITable)) {
                return existingCaller;
            } else {
                SlimNode newCaller = new SlimNode(methodBCITable.getOrCreate(nextHead));
                // The second distinct caller switches the field from a single node to an array.
                // The existing caller keeps its place at index 0.
                callers = new SlimNode[]{existingCaller, newCaller};
                return newCaller;
            }
        }

        private SlimNode findOrCreateCallerWhenManyCallers(CodePosition nextHead, MethodBCITable methodBCITable, SlimNode[] nodes) {
            for (SlimNode node : nodes) {
                if (node.sameCodePositionAs(nextHead, methodBCITable)) {
                    return node;
                }
            }
            SlimNode newCaller = new SlimNode(methodBCITable.getOrCreate(nextHead));
            // The array grows by one element per new caller, so insertion costs time linear in the
            // number of callers.
            nodes = Arrays.copyOf(nodes, nodes.length + 1);
            nodes[nodes.length - 1] = newCaller;
            callers = nodes;
            return newCaller;
        }

        private SlimNode findOrCreateCallerWhenEmpty(CodePosition nextHead, MethodBCITable methodBCITable) {
            SlimNode newCaller = new SlimNode(methodBCITable.getOrCreate(nextHead));
            callers = newCaller;
            return newCaller;
        }

        /**
         * Determines whether a code position is represented by this Slim node.
         *
         */
        public boolean sameCodePositionAs(CodePosition nextHead, MethodBCITable methodBCITable) {
            return methodBCITable.methodID(methodBCIIndex) == nextHead.methodID() && methodBCITable.bci(methodBCIIndex) == nextHead.bci();
        }

        /**
         * Performs an action on each payload of this node.
         */
        @Override
        public void forEachPayload(PayloadConsumer action) {
            if (payload == null) {
                return;
            }
            if (payload instanceof Payload p) {
                action.accept(p);
            }
            if (payload instanceof Payload[] ps) {
                for (Payload p : ps) {
                    action.accept(p);
                }
            }
        }

        /**
         * Performs an action on each payload of this node and of all its callers.
         */
        @Override
        public void forEachPayloadWithCallers(PayloadConsumer action) {
            forEachPayload(action);
            forEachCaller(action);
        }

        /**
         * Same as forEachPayloadWithCallers, but for this node's callers.
         */
        private void forEachCaller(PayloadConsumer action) {
            if (callers instanceof SlimNode slimNode) {
                slimNode.forEachPayloadWithCallers(action);
            } else if (callers instanceof SlimNode[] slimNodes) {
                for (SlimNode slimNode : slimNodes) {
                    slimNode.forEachPayloadWithCallers(action);
                }
            }
        }

        public boolean isEmpty() {
            return payload == null;
        }

        private int addPayloadIfAbsent(Payload other, IntSupplier generator) {
            if (payload == null) {
                // initial case
                payload = other;
            } else if (payload instanceof Payload p) {
                // Equality uses sameAs. A duplicate is not stored, and the existing value is
                // returned without calling the generator.
                if (p.equals(other)) {
                    return p.value;
                }
                payload = new Payload[]{p, other};
            } else if (payload instanceof Payload[] ps) {
                for (Payload p : ps) {
                    if (p.equals(other)) {
                        return p.value;
                    }
                }
                payload = Arrays.copyOf(ps, ps.length + 1);
                ps = (Payload[]) payload;
                ps[ps.length - 1] = other;
            }

            // Reached only when the payload was newly stored. All duplicate paths return earlier.
            other.value = generator.getAsInt();
            return other.value;
        }

        private void forEach(ConsumerWithContext action, CallingContext callerContext, MethodBCITable methodBCITable) {
            CallingContext currentCallerContext = CallingContext.withCaller(callerContext, methodBCITable.codePosition(methodBCIIndex));
            // Nodes without payload are still traversed so their callers are reached, but they are
            // not reported.
            if (!isEmpty()) {
                action.accept(this, currentCallerContext);
            }

            if (callers == null) {
                return;
            }

            if (callers instanceof SlimNode slimNode) {
                slimNode.forEach(action, currentCallerContext, methodBCITable);
            } else {
                assert callers instanceof SlimNode[] : "Can only be an array of SlimNode";
                for (SlimNode slimNode : (SlimNode[]) callers) {
                    slimNode.forEach(action, currentCallerContext, methodBCITable);
                }
            }
        }

        /*
         * resLog collects the cursors matched on the way towards the best fit.
         */
        private BestFit findBestFit(CallingContext callingContext, MethodBCITable methodBCITable, List<Cursor> resLog) {
            if (callingContext.isEmpty()) {
                return new BestFit(this, true, resLog);
            }
            Integer methodBCIIndex = methodBCITable.get(callingContext.head());
            if (methodBCIIndex == null) {
                return new BestFit(this, false, resLog);
            }
            if (callers instanceof SlimNode node) {
                if (node.methodBCIIndex == methodBCIIndex) {
                    // resLog records this node before descending, so it ends up holding every
                    // matched node except the final best fit.
                    resLog.add(this);
                    return node.findBestFit(callingContext.tail(), methodBCITable, resLog);
                }
            } else if (callers instanceof SlimNode[] nodes) {
                for (SlimNode slimNode : nodes) {
                    if (slimNode.methodBCIIndex == methodBCIIndex) {
                        resLog.add(this);
                        return slimNode.findBestFit(callingContext.tail(), methodBCITable, resLog);
                    }
                }
            }
            return new BestFit(this, false, resLog);
        }
    }

    public MethodBCITable methodBCITable() {
        return methodBCITable;
    }

    private static final class Lock {
    }
}
