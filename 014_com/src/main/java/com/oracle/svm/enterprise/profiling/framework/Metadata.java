/*
 * Holds the profiled types and methods, a calling-context forest, the monitor type ID settings and
 * the image-heap counter ID that building an instrumented image needs. A mutable Builder collects
 * types and methods into sets ordered by id, so build returns arrays in ascending id order with
 * one entry per id. Monitor type IDs are given either as an exclusive upper bound or as an
 * explicit set; the builder throws if both are set and the constructor asserts it. The forest
 * object is passed by reference to the built Metadata, and compressedBuild compresses it in place
 * first.
 */
package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.graal.pointsto.infrastructure.ResolvedSignature;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContext;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContextForest;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import org.graalvm.collections.EconomicSet;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * A collection of metadata derived during the analysis, required for building an instrumented
 * image.
 */
@SingletonTraits(access = BuiltinTraits.BuildtimeAccessOnly.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, other = BuiltinTraits.Disallowed.class)
public class Metadata {

    /**
     * Sorted by ascending id, with one entry per id, when produced by Builder.build.
     */
    private final ProfilingType[] types;
    private final ProfilingMethod[] methods;
    private final CallingContextForest forest;
    /**
     * Exclusive upper bound on monitor type IDs, used only when knownMonitorTypeIDs is null.
     */
    private final int maxMonitorTypeID;
    /**
     * Sorted explicit monitor type IDs, or null when the bound is used instead.
     */
    private final int[] knownMonitorTypeIDs;
    private final int imageHeapCounterID;
    /**
     * May be null, in which case forEachImageHeapReason visits nothing.
     */
    private final SerializedReasonVisitor serializedReasonVisitor;

    @Platforms(Platform.HOSTED_ONLY.class)
    public static void registerTypes(Consumer<Class<?>> register) {
        // Registers the classes in a Metadata object graph, including the two array classes, then
        // lets the element and forest classes register their own.
        register.accept(Metadata.class);
        register.accept(ProfilingType[].class);
        register.accept(ProfilingMethod[].class);
        ProfilingType.registerTypes(register);
        ProfilingMethod.registerTypes(register);
        CallingContextForest.registerTypes(register);
    }

    public Metadata(ProfilingType[] types,
                    ProfilingMethod[] methods,
                    CallingContextForest forest,
                    int maxMonitorTypeID,
                    int[] knownMonitorTypeIDs,
                    int imageHeapCounterID,
                    SerializedReasonVisitor serializedReasonVisitor) {
        // A positive bound together with a non-null list fails the assertion; a zero or negative
        // bound with a list passes, and the list then takes precedence in forEachMonitorTypeID.
        assert maxMonitorTypeID <= 0 || knownMonitorTypeIDs == null : "Cannot use both maxTypeID and knownTypeIDs.";
        this.types = types;
        this.methods = methods;
        this.forest = forest;
        this.maxMonitorTypeID = maxMonitorTypeID;
        this.knownMonitorTypeIDs = knownMonitorTypeIDs;
        this.imageHeapCounterID = imageHeapCounterID;
        this.serializedReasonVisitor = serializedReasonVisitor;
    }

    public ProfilingType[] types() {
        return types;
    }

    public ProfilingMethod[] methods() {
        return methods;
    }

    public CallingContextForest forest() {
        return forest;
    }

    public void forEachImageHeapReason(ProfilingImageHeapReasonConsumer consumer) throws IOException {
        if (serializedReasonVisitor != null) {
            serializedReasonVisitor.visit(consumer);
        }
    }

    @FunctionalInterface
    public interface TypeIDConsumer {
        void accept(int typeID);
    }

    public void forEachMonitorTypeID(TypeIDConsumer consumer) {
        // Example: with the list [2, 7] the consumer gets 2 then 7; with no list and
        // maxMonitorTypeID 3 it gets 0, 1, 2; with no list and a bound of zero or less it gets
        // nothing.
        if (knownMonitorTypeIDs != null) {
            for (int typeID : knownMonitorTypeIDs) {
                consumer.accept(typeID);
            }
        } else {
            for (int i = 0; i < maxMonitorTypeID; i++) {
                consumer.accept(i);
            }
        }
    }

    public int imageHeapCounterID() {
        return imageHeapCounterID;
    }

    public static class Builder {

        /**
         * The comparator uses only the id, so a second type with the same id as an existing one is
         * dropped even if it is a different object.
         */
        private final Set<ProfilingType> types = new TreeSet<>(Comparator.comparingInt(ProfilingType::id));
        private final Set<ProfilingMethod> methods = new TreeSet<>(Comparator.comparingInt(ProfilingMethod::id));
        private final CallingContextForest forest = new CallingContextForest();
        private final Set<String> typesToInstrument = new HashSet<>();
        private int maxTypeID = 0;
        /**
         * Stays null until setKnownTypeIDs is called; null makes build pass a null array, which
         * selects the maxTypeID range.
         */
        private EconomicSet<Integer> knownTypeIDs = null;
        private int imageHeapCounterID = 0;
        private SerializedReasonVisitor serializedReasonVisitor;

        public int addIfAbsent(CallingContext context, CallingContextForest.Payload payload, IntSupplier counterAllocator) {
            // The counter allocator and the returned int are handled by the forest.
            return forest.addIfAbsent(context, payload, counterAllocator);
        }

        public void add(HostedType type) {
            // Only this HostedType overload applies the filter; adding a ProfilingType directly or
            // through addMethodTypes skips shouldInstrumentType.
            if (shouldInstrumentType(type)) {
                add(new ProfilingType(type));
            }
        }

        public void add(ProfilingType type) {
            types.add(type);
        }

        public void add(HostedMethod method) {
            add(new ProfilingMethod(method));
        }

        public void add(ProfilingMethod method) {
            methods.add(method);
        }

        public Metadata compressedBuild() {
            // Compresses the builder's own forest, so it stays compressed after this call and is
            // the same object held by the result.
            forest.compress();
            return build();
        }

        public Metadata build() {
            return new Metadata(types.toArray(ProfilingType[]::new),
                    methods.toArray(ProfilingMethod[]::new),
                    forest, maxTypeID, toSortedIntArray(knownTypeIDs),
                    imageHeapCounterID, serializedReasonVisitor);

        }

        /**
         * Copies the boxed IDs into a primitive array and sorts it, e.g. a set holding 9, 3, 5
         * becomes [3, 5, 9]; null maps to null.
         */
        private static int[] toSortedIntArray(EconomicSet<Integer> ids) {
            if (ids == null) {
                return null;
            }
            int[] array = new int[ids.size()];
            int i = 0;
            for (Integer id : ids) {
                array[i++] = id;
            }
            Arrays.sort(array);
            return array;
        }

        public Set<ProfilingMethod> methods() {
            return methods;
        }

        public void setMaxMonitorTypeID(int maxMonitorTypeID) {
            // Throws once known IDs have been set at all, even as an empty set.
            if (knownTypeIDs != null) {
                throw new IllegalStateException("Cannot set both maxMonitorTypeID and knownTypeIDs. " +
                        "Use one or the other.");
            }
            this.maxTypeID = maxMonitorTypeID;
        }

        public void setTypesToInstrument(Set<String> types) {
            // Adds to the names from earlier calls rather than replacing them.
            this.typesToInstrument.addAll(types);
        }

        @Platforms(Platform.HOSTED_ONLY.class)
        public boolean shouldInstrumentType(HostedType type) {
            // An empty filter means every type is instrumented.
            if (typesToInstrument.isEmpty()) {
                return true;
            }
            // Primitive types and arrays of primitives pass whatever the filter holds, e.g. int
            // and int[] are always kept.
            if (type.isPrimitive() || (type.isArray() && type.getBaseType().isPrimitive())) {
                return true;
            }

            // Otherwise the class name must match an entry in the filter exactly.
            return typesToInstrument.contains(type.toClassName());
        }

        public CallingContextForest forest() {
            return forest;
        }

        public void setKnownTypeIDs(Set<Integer> knownTypeIDs) {
            // Only a positive maxTypeID blocks this call, matching the constructor assertion.
            if (maxTypeID > 0) {
                throw new IllegalStateException("Cannot set both maxTypeID and knownTypeIDs. " +
                        "Use one or the other.");
            }
            // Created on first use so that repeated calls merge their sets.
            if (this.knownTypeIDs == null) {
                this.knownTypeIDs = EconomicSet.create();
            }
            this.knownTypeIDs.addAll(knownTypeIDs);
        }

        public void addMethodTypes(HostedMethod method) {
            // The declaring class, the return type and each parameter type are added without the
            // shouldInstrumentType filter, and any with an id already present are dropped by the
            // set.
            types.add(new ProfilingType(method.getDeclaringClass()));
            ResolvedSignature<HostedType> signature = method.getSignature();
            types.add(new ProfilingType(signature.getReturnType()));
            for (HostedType type : signature.toParameterList(null)) {
                types.add(new ProfilingType(type));
            }
        }

        public void setImageHeapCounterID(int counterID) {
            imageHeapCounterID = counterID;
        }

        public void setSerializedReasonVisitor(SerializedReasonVisitor serializedReasonVisitor) {
            this.serializedReasonVisitor = serializedReasonVisitor;
        }
    }

    @FunctionalInterface
    public interface ImageHeapObjectAlignmentConsumer {
        void accept(int typeID, int alignment);
    }

    @FunctionalInterface
    public interface ProfilingImageHeapReasonConsumer {
        void accept(ProfilingImageHeapReason profilingImageHeapReason) throws IOException;
    }

    @FunctionalInterface
    public interface SerializedReasonVisitor {
        void visit(ProfilingImageHeapReasonConsumer consumer) throws IOException;
    }
}
