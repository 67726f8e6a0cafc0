package com.oracle.svm.enterprise.hosted.image.reasons;

import com.oracle.svm.enterprise.hosted.image.EnterpriseImageHeapReasonSupport;
import com.oracle.svm.hosted.lambda.LambdaSubstitutionType;
import com.oracle.svm.hosted.meta.HostedMetaAccess;
import com.oracle.svm.hosted.meta.HostedType;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Predicate;
import java.util.function.Supplier;

import jdk.graal.compiler.java.LambdaUtils;
import jdk.graal.compiler.util.EconomicHashMap;
import jdk.vm.ci.meta.ResolvedJavaType;

/** Represents a reason node in the tree data structure. */
public abstract sealed class Reason permits UniverseReason, RootReason, ArrayAccessReason, FieldAccessReason, ReasonWithObjectInfos {
    /** Default array capacity to hold children. */
    private static final int CHILDREN_ARRAY_SIZE = 10;
    private final long id;
    private final String value;
    /** Pointer to parent or {@code null} if this is the root of the tree. */
    private final Reason parent;
    /**
     * The children reasons. They are initially stored in an array, which is smaller than a
     * {@link Map}, in order to reduce the memory requirements and allocations. If the array
     * becomes full it gets converted to an {@link EconomicHashMap}.
     */
    private Reason[] childrenArray = new Reason[Reason.CHILDREN_ARRAY_SIZE];
    private Map<String, Reason> childrenMap;

    /**
     * Creates a new reason and registers it as a child of {@code parentReason}.
     *
     * @param id           an identifier of this node; it is used to reconstruct the tree structure
     *                     when the tree gets deserialized.
     * @param parentReason the parent node
     * @param value        the value stored to uniquely identify this node within the children of
     *                     its parent.
     */
    Reason(long id, Reason parentReason, String value) {
        this.id = id;
        this.value = value;
        this.parent = parentReason;
        if (parentReason != null) {
            parentReason.addChild(this);
        }
    }


    /**
     * Returns the node's value.
     */
    public String value() {
        return value;
    }

    /**
     * Returns the node's parent or {@code null} if the node doesn't have any parent set.
     */
    public Reason parent() {
        return parent;
    }

    /*
     * Returns the node's id. Non-negative ids denote deserialized reasons.
     */
    public long id() {
        return id;
    }

    public boolean isDeserialized() {
        return id >= 0;
    }


    /*
     * Find a free index in the children array or switch to a map.
     */
    private int reserveChildrenArrayIndex() {
        if (childrenMap != null) {
            return -1;
        }

        for (int i = 0; i < childrenArray.length; i++) {
            if (childrenArray[i] == null) {
                return i;
            }
        }

        // all positions filled, need to switch
        childrenMap = new EconomicHashMap<>(childrenArray.length);
        // Reached only when every slot is non-null, so no entry of the array can be null here; the
        // map keeps the old array length as its initial capacity.
        for (Reason child : childrenArray) {
            childrenMap.put(child.value(), child);
        }
        // After the switch the array is dropped for good, so every later lookup, add and iteration
        // goes through the map, and removals can never bring the array back.
        childrenArray = null;
        return -1;
    }

    /**
     * Adds a child to this node. A child should appear only once and only be added once, meaning it
     * can't move from one parent to another parent.
     *
     * @param child the new child to add
     */
    private void addChild(Reason child) {
        /*
         * This should not be handled like a put in a map since it is assumed that this only gets
         * called if the child is not already present.
         */
        String childValue = child.value();
        // Child values must be unique among siblings, since the map form keys children by value
        // and a duplicate would silently replace the earlier child.
        assert child(childValue) == null : "Cannot have duplicated children in CAHPs tree";
        int index = reserveChildrenArrayIndex();
        if (index == -1) {
            childrenMap.put(childValue, child);
        } else {
            childrenArray[index] = child;
        }
    }

    /**
     * Returns true if this node has children.
     */
    private boolean hasChildren() {
        if (childrenMap != null) {
            return !childrenMap.isEmpty();
        }

        for (Reason particularChild : childrenArray) {
            if (particularChild != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the children of this node if any. The returned iterable might not support concurrent
     * modifications depending on the underlying implementation.
     *
     */
    public Iterable<Reason> children() {
        if (childrenMap != null) {
            return childrenMap.values();
        }
        // Each call builds a fresh iterator over the live array, so removals made through it clear
        // slots in this node and those slots are reused by later adds.
        return () -> new Reason.ChildrenArrayIterator(childrenArray);
    }

    /**
     * Returns the child identified by {@code childValue} or {@code null} if the child is not found.
     *
     * @param childValue the value stored in the child.
     * @param <T>        any class that extends {@link Reason}.
     */
    @SuppressWarnings("unchecked")
    public <T extends Reason> T child(String childValue) {
        if (childrenMap != null) {
            return (T) childrenMap.get(childValue);
        }
        for (Reason child : childrenArray) {
            // Slots freed by removal stay null in the array, so they are skipped rather than
            // ending the scan.
            if (child != null && childValue.equals(child.value())) {
                return (T) child;
            }
        }
        return null;
    }

    /**
     * Returns the child identified by {@code childValue} or creates a new one by calling
     * {@code createChild} if it is not found.
     *
     * @param childValue the value stored in the child.
     * @param createChild a factory method to create a new child if not found
     * @param <T>        any class that extends {@link Reason}.
     */
    <T extends Reason> T getOrCreateChild(String childValue, Supplier<T> createChild) {
        T child = child(childValue);
        // The factory is expected to call a constructor that registers itself with this parent;
        // the result is not added here.
        return child != null ? child : createChild.get();
    }

    /**
     * Compresses the tree of this node by removing leaf nodes that do not hold object infos. See
     * {@link Compressor#compressNode()}.
     *
     * @param filter a predicate to test each node that can be visited. If the predicate returns
     *               {@code false}, the node gets pruned from the tree as well as its children.
     */
    public void compress(Predicate<Reason> filter) {
        new Compressor(this, filter).compress();
    }

    /**
     * Compresses the tree of this node by removing leaf nodes that do not hold object infos.
     */
    public void compress() {
        compress(ALWAYS_TRUE);
    }


    /**
     * Returns the canonicalized name of the given type.
     */
    static String toStableClassName(HostedType type) {
        // Lambda types get their name from the substitution type rather than the Java name of the
        // type.
        if (LambdaUtils.isLambdaType(type)) {
            ResolvedJavaType lambdaType = type.getWrapped().getWrapped();
            assert lambdaType instanceof LambdaSubstitutionType : "Unexpected non-lambda type";
            return lambdaType.toClassName();
        }
        return type.getWrapped().getWrapped().toJavaName(true);
    }

    /**
     * Returns the fully qualified name of the given class.
     */
    static String toStableClassName(Class<?> clazz, HostedMetaAccess hMetaAccess) {
        if (LambdaUtils.isLambdaClass(clazz)) {
            ResolvedJavaType lambdaType = hMetaAccess.lookupJavaType(clazz).getWrapped().getWrapped();
            assert lambdaType instanceof LambdaSubstitutionType : "Unexpected non-lambda type";
            return lambdaType.toClassName();
        }
        return clazz.getName();
    }

    /**
     * Returns the value of a reason with hash-like tokens removed unless
     * {@link EnterpriseImageHeapReasonSupport.Options#DetailedCAHPReasons DetailedCAHPReasons} is
     * set. A call to this method affects directly the stability of the tree between builds.
     *
     * @param value the original description.
     * @return the canonicalized description.
     */
    static String canonicalizeClassAndMethodNames(String value) {
        // With detailed reasons enabled the value is kept verbatim, so trees from different builds
        // may no longer line up.
        if (EnterpriseImageHeapReasonSupport.Options.DetailedCAHPReasons.getValue()) {
            return value;
        }
        return value
                // hexadecimal suffixes such as /0x7f67006da588, unless preceded by $$Lambda
                .replaceAll("(?<!\\$\\$Lambda)[/$.]0x[0-9a-f]+", "")
                // generated names following Holder$Proxys
                .replaceAll("(?<=Holder[;.]?\\$Proxys)\\w+_\\w+", "")
                // generated names following $Proxy.
                .replaceAll("(?<=[/.]?\\$Proxy\\.)\\w+", "")
                // underscore suffixes following a Holder name
                .replaceAll("(Holder[;.]?.+?)_\\w+", "$1");
    }

    /**
     * Compressor for the Reason tree.
     */
    private static final class Compressor {

        /**
         * Stack of frames of the nodes currently being visited, processed depth first.
         */
        private final Deque<Reason.Compressor.CompressFrame> stack = new ArrayDeque<>();
        private final Predicate<Reason> filter;

        Compressor(Reason root, Predicate<Reason> filter) {
            this.filter = filter;

            // initialize the stack with the root
            stack.push(new Reason.Compressor.CompressFrame(root));
        }

        public void compress() {
            while (!stack.isEmpty()) {
                // A node is compressed only after every child it kept has been popped, so a child
                // that becomes a leaf through compression can still be removed by its parent.
                if (!pushNextChild()) {
                    compressNode();
                }
            }
        }

        private boolean pushNextChild() {
            Reason.Compressor.CompressFrame frame = stack.peek();
            assert frame != null;
            if (frame.children.hasNext()) {
                Reason child = frame.children.next();
                // Children rejected by the filter are removed together with their whole subtree
                // without being visited.
                if (filter.test(child)) {
                    stack.push(new Reason.Compressor.CompressFrame(child));
                    return true;
                }
                frame.children.remove();
                return true;
            }
            return false;
        }

        private void compressNode() {
            Reason.Compressor.CompressFrame frame = stack.pop();

            Iterator<Reason> children = frame.node.children().iterator();
            while (children.hasNext()) {
                Reason child = children.next();

                // Leaves holding object infos are kept, and so is every node that still has
                // children after its own subtree was compressed.
                if (child instanceof ReasonWithObjectInfos || child.hasChildren()) {
                    // is important so cannot be removed
                    continue;
                }
                // Removal goes through the node's own iterator, so it works whether children are
                // held in the array or in the map.
                children.remove();
            }
        }

        /**
         * Frame storing a node and its children's iterator.
         */
        private static final class CompressFrame {
            final Reason node;
            final Iterator<Reason> children;

            CompressFrame(Reason node) {
                this.node = node;
                this.children = node.children().iterator();
            }
        }
    }

    /**
     * Iterator over the non-null elements of the children array.
     * <p>
     *
     * This implementation avoids the need of arrays-related object allocations (e.g. List).
     */
    private static class ChildrenArrayIterator implements Iterator<Reason> {
        private final Reason[] array;
        // current index
        private int index;
        // last position whose element was returned
        private int lastReturned = -1;

        ChildrenArrayIterator(Reason[] array) {
            this.index = 0;
            this.array = array;
        }

        private void advance() {
            while (index < array.length && array[index] == null) {
                index++;
            }
        }

        @Override
        public boolean hasNext() {
            advance();
            return index < array.length;
        }

        @Override
        public Reason next() {
            advance();
            if (index >= array.length) {
                throw new NoSuchElementException();
            }
            lastReturned = index;
            return array[index++];
        }

        @Override
        public void remove() {
            // Only one removal is allowed per next(), which matches the java.util.Iterator
            // contract.
            if (lastReturned == -1) {
                throw new IllegalStateException("Method remove() called before next() or after already removed");
            }
            array[lastReturned] = null;
            lastReturned = -1;
        }
    }


    @Override
    public int hashCode() {
        // Equality is left as identity, so the hash is based only on the id.
        return Long.hashCode(this.id);
    }

    @Override
    public String toString() {
        return value();
    }

    private static final Predicate<Reason> ALWAYS_TRUE = n -> true;

    /**
     * A visitor for a given tree following pre-order, which keeps the node parents' indexes
     * computed by the encounter order of visits. The encounter order starts at 0 for the visit to
     * root.
     *
     */
    public static final class Visitor implements Iterator<Visitor.Visit>, Iterable<Visitor.Visit> {
        private final Deque<Visitor.Visit> stack = new ArrayDeque<>();
        private int currentEncounterOrderIndex = 0;
        private Visitor.Visit nextVisit = null;
        private final Predicate<Reason> filter;

        public record Visit(Reason node, int parent) {
        }

        public static Visitor create(Reason root) {
            return Visitor.create(root, ALWAYS_TRUE);
        }

        public static Visitor create(Reason root, Predicate<Reason> filter) {
            return new Visitor(root, filter);
        }

        private Visitor(Reason root, Predicate<Reason> filter) {
            this.filter = filter;
            if (root == null) {
                throw new NullPointerException("Node root cannot be null");
            }
            // The root has parent index -1 and takes encounter index 0.
            stack.push(new Visitor.Visit(root, -1));
            advance();
        }

        private void advance() {
            if (stack.isEmpty()) {
                nextVisit = null;
                return;
            }

            nextVisit = stack.pop();
            Reason node = nextVisit.node();
            // Children are pushed in iteration order and popped in reverse, so siblings are
            // visited last-first.
            for (Reason child : node.children()) {
                if (filter.test(child)) {
                    // The parent index is the encounter index of the node just popped, because the
                    // counter is increased only after its children are pushed.
                    stack.push(new Visitor.Visit(child, currentEncounterOrderIndex));
                }
            }
            // Nodes skipped by the filter are never pushed, so they use no encounter index and
            // their subtrees are never visited.
            currentEncounterOrderIndex++;
        }

        @Override
        public boolean hasNext() {
            return nextVisit != null;
        }

        @Override
        public Visitor.Visit next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // The next visit is prepared before returning, so hasNext() is simply a null check.
            Visitor.Visit result = nextVisit;
            advance();
            return result;
        }

        @Override
        public Iterator<Visitor.Visit> iterator() {
            return this;
        }
    }

}
