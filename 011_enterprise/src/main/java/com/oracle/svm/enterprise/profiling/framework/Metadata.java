/*
 * Collects and holds the profiling metadata built for an image: arrays of profiled types and
 * methods, a calling-context forest, and the set of monitor type IDs to visit. The nested Builder
 * gathers types and methods into sets ordered by id, so entries with equal ids collapse into one
 * and the arrays come out in ascending id order. Calling build or compressedBuild turns these sets
 * into a Metadata. Monitor type IDs are given either as a count, meaning every ID from zero below
 * it, or as an explicit array, and the builder rejects combining a positive count with an array.
 */
package com.oracle.svm.enterprise.profiling.framework;

import com.oracle.graal.pointsto.infrastructure.ResolvedSignature;
import com.oracle.svm.core.BuildPhaseProvider;
import com.oracle.svm.core.heap.UnknownPrimitiveField;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContext;
import com.oracle.svm.enterprise.profiling.framework.collection.CallingContextForest;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedType;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntSupplier;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

public class Metadata {
    private final ProfilingType[] types;
    private final ProfilingMethod[] methods;
    private final CallingContextForest forest;
    /**
     * Exclusive upper bound of the monitor type ID range, consulted only when knownMonitorTypeIDs
     * is null.
     */
    @UnknownPrimitiveField(availability = BuildPhaseProvider.AfterCompilation.class) private final int maxMonitorTypeID;
    private final int[] knownMonitorTypeIDs;

    public Metadata(ProfilingType[] types, ProfilingMethod[] methods, CallingContextForest forest, int maxMonitorTypeID, int[] knownMonitorTypeIDs) {
        // A zero or negative count may come with an explicit array; only a positive count together
        // with an array fails, and only when assertions are enabled.
        assert maxMonitorTypeID <= 0 || knownMonitorTypeIDs == null : "Cannot use both maxTypeID and knownTypeIDs.";
        this.types = types;
        this.methods = methods;
        this.forest = forest;
        this.maxMonitorTypeID = maxMonitorTypeID;
        this.knownMonitorTypeIDs = knownMonitorTypeIDs;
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

    /**
     * For example, a count of 3 with no array visits 0, 1 and 2, while a count of zero or less
     * with no array visits nothing.
     */
    public void forEachMonitorTypeID(TypeIDConsumer consumer) {
        // Explicitly known IDs take precedence over the range [0, maxMonitorTypeID).
        if (knownMonitorTypeIDs != null) {
            for (int i : knownMonitorTypeIDs) {
                consumer.accept(i);
            }
        } else {
            for (int i = 0; i < maxMonitorTypeID; ++i) {
                consumer.accept(i);
            }
        }
    }

    @FunctionalInterface
    public interface TypeIDConsumer {
        void accept(int typeID);
    }

    public static class Builder {
        private final Set<ProfilingType> types;
        private final Set<ProfilingMethod> methods;
        private final CallingContextForest forest;
        private final Set<String> typesToInstrument;

        private int maxTypeID;
        private int[] knownTypeIDs;

        public Builder() {
            // The comparators make the id, not equals, decide identity, so adding a second entry
            // with an existing id leaves the first in place.
            types = new TreeSet<>(Comparator.comparingInt(ProfilingType::id));
            methods = new TreeSet<>(Comparator.comparingInt(ProfilingMethod::id));
            forest = new CallingContextForest();
            typesToInstrument = new HashSet<>();
            maxTypeID = 0;
        }

        public int addIfAbsent(CallingContext context, CallingContextForest.Payload payload, IntSupplier supplier) {
            return forest.addIfAbsent(context, payload, supplier);
        }

        /**
         * Only this overload applies the instrumentation filter; ProfilingType and method
         * additions, including addMethodTypes, go in unconditionally.
         */
        public void add(HostedType type) {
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

        /**
         * The forest is compressed in place and then handed to the Metadata itself, not copied, so
         * later builder changes to it also show in the built result.
         */
        public Metadata compressedBuild() {
            forest.compress();
            return build();
        }

        public Metadata build() {
            return new Metadata(types.toArray(ProfilingType[]::new), methods.toArray(ProfilingMethod[]::new), forest, maxTypeID, knownTypeIDs);
        }

        public Set<ProfilingMethod> methods() {
            return methods;
        }

        /**
         * Clears the forest shared with any Metadata already built, but keeps the monitor ID
         * settings and the instrumentation filter.
         */
        public void reset() {
            types.clear();
            methods.clear();
            forest.clear();
        }

        public void setMaxMonitorTypeID(int maxTypeID) {
            if (knownTypeIDs != null) {
                throw new IllegalStateException("Cannot set both maxMonitorTypeID and knownTypeIDs. Use one or the other.");
            }
            this.maxTypeID = maxTypeID;
        }

        /**
         * Names add to the filter on each call rather than replacing it, so repeated calls build a
         * union.
         */
        public void setTypesToInstrument(Set<String> set) {
            typesToInstrument.addAll(set);
        }

        @Platforms(Platform.HOSTED_ONLY.class)
        public boolean shouldInstrumentType(HostedType type) {
            // Without a filter everything is instrumented; primitives and primitive arrays always are.
            if (typesToInstrument.isEmpty() || type.isPrimitive() || type.isArray() && type.getBaseType().isPrimitive()) {
                return true;
            }

            // Any other type, including an array of non-primitive elements, passes only if its own
            // class name is in the filter.
            return typesToInstrument.contains(type.toClassName());
        }

        public CallingContextForest forest() {
            return forest;
        }

        public void setKnownTypeIDs(int[] knownTypeIDs) {
            if (maxTypeID > 0) {
                throw new IllegalStateException("Cannot set both maxTypeID and knownTypeIDs. Use one or the other.");
            }
            this.knownTypeIDs = knownTypeIDs;
        }

        /**
         * Records the declaring class, return type and each parameter type, with no filter, so
         * these types are present whatever typesToInstrument holds.
         */
        public void addMethodTypes(HostedMethod method) {
            types.add(new ProfilingType(method.getDeclaringClass()));
            ResolvedSignature signature = method.getSignature();
            types.add(new ProfilingType((HostedType) signature.getReturnType()));
            for (HostedType type : (List<HostedType>) (List) signature.toParameterList(null)) {
                types.add(new ProfilingType(type));
            }
        }
    }
}
