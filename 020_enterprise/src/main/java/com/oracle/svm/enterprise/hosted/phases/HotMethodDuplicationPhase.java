/*
 * Redirects hot direct calls in a hot caller to per-call-site copies of their targets. run gets
 * the caller's root call context, visits every direct invoke that has a target method, and asks
 * that context for the callee context at the invoke's source position. Calls with no context or
 * below the cold threshold are only logged. For the other calls, resolveMethod either reuses a
 * method offered by the context or asks MethodDuplicator for a copy, and the invoke's call target
 * is pointed at the result. MethodDuplicator copies the target's encoded compilation graph, remaps
 * its data objects and self-references to the new multi-method, then decodes the copy and stores
 * it as the new method's graph.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.graal.pointsto.flow.AnalysisParsedGraph;
import com.oracle.graal.pointsto.heap.ImageHeapInstance;
import com.oracle.graal.pointsto.heap.ImageHeapObjectArray;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.vector.nodes.simd.SimdStamp;
import com.oracle.svm.common.meta.MultiMethod;
import com.oracle.svm.core.graal.code.CGlobalDataInfo;
import com.oracle.svm.core.graal.code.SubstrateCallingConventionType;
import com.oracle.svm.core.graal.nodes.SubstrateNarrowOopStamp;
import com.oracle.svm.core.graal.stackvalue.StackValueNode;
import com.oracle.svm.core.meta.MethodPointer;
import com.oracle.svm.core.meta.SubstrateMethodPointerConstant;
import com.oracle.svm.core.meta.SubstrateMethodPointerStamp;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.threadlocal.VMThreadLocalInfo;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.cai.CallPrefixTree.CallContext;
import com.oracle.svm.hosted.meta.HostedElement;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

import jdk.graal.compiler.bytecode.ResolvedJavaMethodBytecode;
import jdk.graal.compiler.core.common.CompilationIdentifier;
import jdk.graal.compiler.core.common.CompressEncoding;
import jdk.graal.compiler.core.common.type.ArithmeticStamp;
import jdk.graal.compiler.core.common.type.FloatStamp;
import jdk.graal.compiler.core.common.type.IllegalStamp;
import jdk.graal.compiler.core.common.type.IntegerStamp;
import jdk.graal.compiler.core.common.type.ObjectStamp;
import jdk.graal.compiler.core.common.type.RawPointerStamp;
import jdk.graal.compiler.core.common.type.Stamp;
import jdk.graal.compiler.core.common.type.StampPair;
import jdk.graal.compiler.core.common.type.VoidStamp;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.hotspot.nodes.type.HotSpotNarrowOopStamp;
import jdk.graal.compiler.hotspot.nodes.type.KlassPointerStamp;
import jdk.graal.compiler.hotspot.nodes.type.MethodCountersPointerStamp;
import jdk.graal.compiler.hotspot.nodes.type.MethodPointerStamp;
import jdk.graal.compiler.nodes.EncodedGraph;
import jdk.graal.compiler.nodes.FrameState;
import jdk.graal.compiler.nodes.GraphDecoder;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.PiNode;
import jdk.graal.compiler.nodes.ProfileData;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.calc.IntegerBelowNode;
import jdk.graal.compiler.nodes.calc.IntegerLessThanNode;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.phases.BasePhase;
import jdk.vm.ci.code.BytecodePosition;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaMethodProfile;
import jdk.vm.ci.meta.JavaTypeProfile;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.word.LocationIdentity;

/**
 * In hot callers, duplicates the targets of hot direct invokes into separate multi-methods (one per
 * call position and target) and redirects the invokes to these duplicates.
 */
public class HotMethodDuplicationPhase<C> extends BasePhase<C> {

    /**
     * Static, so serials are unique across all phase instances; getAndIncrement keeps them
     * distinct even if several phases create keys at the same time.
     */
    private static final AtomicInteger keyCounter = new AtomicInteger();

    /**
     * Maps the hosted method being compiled to the root of its call-context tree; run applies it
     * once per graph.
     */
    private final Function<HostedMethod, CallContext> contextFunction;
    /**
     * Call contexts that are not hot with respect to this threshold are not duplicated.
     */
    private final double coldThreshold;

    /**
     * Keys read from the graph's options on each use. By default duplication and method reuse are
     * on and trace logging is off.
     */
    public static class Options {
        public static final OptionKey<Boolean> duplicationEnabled = new OptionKey<>(true);
        public static final OptionKey<Boolean> traceLog = new OptionKey<>(false);
        /**
         * Whether a context using the same method as a previous context should reuse that method.
         */
        public static final OptionKey<Boolean> reuseMethods = new OptionKey<>(true);
    }

    public HotMethodDuplicationPhase(Function<HostedMethod, CallContext> contextFunction, double coldThreshold) {
        this.contextFunction = contextFunction;
        this.coldThreshold = coldThreshold;
    }

    @Override
    protected void run(StructuredGraph graph, C context) {
        // Callee contexts are looked up from the caller's root context, which this phase expects
        // to exist only for hot compilation units.
        assert graph.globalProfileProvider().hotCaller() : "Should not run on cold compilation units";
        // When disabled, the phase returns before any invoke is touched and the graph stays
        // unchanged.
        if (!Options.duplicationEnabled.getValue(graph.getOptions())) {
            return;
        }

        // One duplicator per run, so its cache of duplicates is shared only among the invokes of
        // this graph.
        var duplicator = new MethodDuplicator(graph);
        CallContext root = contextFunction.apply((HostedMethod) graph.method());

        forEachDirectInvoke(graph, invoke -> {
            // The position comes from the invoke's during-state and is used both for the context
            // lookup and as part of the duplication key.
            var position = FrameState.toSourcePosition(invoke.stateDuring());
            HostedMethod target = (HostedMethod) invoke.getTargetMethod();

            // A null context means the tree has no entry for this position and target; such
            // invokes keep their original target.
            CallContext callContext = root.getCalleeContext(position, target);
            if (callContext == null) {
                logDecision(duplicator, target, "No context", invoke.bci());
                return;
            }

            // The hotness comparison itself happens in CallContext; the log line includes the
            // hotness value so cold decisions can be traced.
            if (!callContext.isHot(coldThreshold)) {
                logDecision(duplicator, target, "Cold " + callContext.getHotness(), invoke.bci());
                return;
            }

            HostedMethod newMultiMethod = resolveMethod(duplicator, position, target, callContext, invoke);

            assert invoke.callTarget() != null;
            // Only the target method of the existing call target is replaced; the invoke node, its
            // arguments and its frame state stay as they are.
            invoke.callTarget().setTargetMethod(newMultiMethod);
        });
    }

    /**
     * Reuse needs both the reuseMethods option and a context that reports itself reusable. If the
     * context finds no reusable method for this target, the code falls through to duplication.
     * Each outcome is logged with the method that is actually used.
     */
    private static HostedMethod resolveMethod(MethodDuplicator duplicator, BytecodePosition position, HostedMethod target, CallContext context, Invoke invoke) {
        if (Options.reuseMethods.getValue(duplicator.graph.getOptions()) && context.isReusable()) {
            HostedMethod duplicateTarget = context.findReusableMethod(target);
            if (duplicateTarget != null) {
                logDecision(duplicator, duplicateTarget, "Reusing", invoke.bci());
                return duplicateTarget;
            }
        }

        HostedMethod hostedMethod = duplicator.duplicate(target, position);
        logDecision(duplicator, hostedMethod, "Duplicated", invoke.bci());
        return hostedMethod;
    }

    /**
     * Writes to the graph's debug log only when traceLog is set. The prefix is left-justified in
     * ten columns and the callee in thirty. For example, a duplicated callee shows as
     * "Duplicated", then the holder and name of the new method, then the caller's holder and name,
     * then the bci.
     */
    private static void logDecision(MethodDuplicator duplicator, HostedMethod method, String prefix, int bci) {
        if (Options.traceLog.getValue(duplicator.graph.getOptions())) {
            var c = duplicator.graph.method();
            duplicator.graph.getDebug().log("[HotMethodDuplicationPhase] %-10s: %-30s called from %s at %d", prefix, method.format("%h.%n"), c.format("%h.%n"), bci);
        }
    }

    /**
     * Visits every node of the graph. Invokes that are not direct, or that have no resolved target
     * method, are skipped, so the consumer never has to check for a missing target.
     */
    private static void forEachDirectInvoke(StructuredGraph graph, Consumer<Invoke> consumer) {
        for (Node node : graph.getNodes()) {
            if (node instanceof Invoke invoke && invoke.getInvokeKind().isDirect() && invoke.getTargetMethod() != null) {
                consumer.accept(invoke);
            }
        }
    }

    /**
     * Multi-method key for duplicates. equals is not overridden, so keys compare by identity, and
     * each new key takes the next serial. A new key therefore always asks for a new multi-method.
     * toString renders keys as H0, H1 and so on.
     */
    private static final class DuplicateKey implements MultiMethod.MultiMethodKey {
        final int serial;

        DuplicateKey() {
            this.serial = keyCounter.getAndIncrement();
        }

        @Override
        public String toString() {
            return "H" + serial;
        }
    }

    /**
     * Creates duplicate multi-methods for one caller graph and caches them. sourceMethod,
     * targetMethod and replacements describe the duplication in progress. duplicateMethod resets
     * them before copying, so replaceObject, replaceMethod and newReplacement are only meaningful
     * while a duplicateMethod call is running.
     */
    private static final class MethodDuplicator {

        private final StructuredGraph graph;

        /**
         * Keyed by call position and wrapped analysis method, so repeated requests for the same
         * target at the same position return the existing duplicate instead of copying again.
         */
        private final Map<DuplicationKey, HostedMethod> duplicates = new HashMap<>();

        private HostedMethod sourceMethod;
        private HostedMethod targetMethod;
        /**
         * Identity map from objects of the source encoding to their copies. An object referenced
         * several times maps to one copy, and distinct objects that are equal still get separate
         * copies.
         */
        private Map<Object, Object> replacements;

        private MethodDuplicator(StructuredGraph graph) {
            this.graph = graph;
        }

        private HostedMethod duplicate(HostedMethod target, BytecodePosition position) {
            // computeIfAbsent calls duplicateMethod only on a cache miss. The key uses the
            // analysis method wrapped by the hosted target.
            return duplicates.computeIfAbsent(new DuplicationKey(position, target.wrapped), k -> duplicateMethod(target));
        }

        private HostedMethod duplicateMethod(HostedMethod source) {
            sourceMethod = source;
            // A fresh DuplicateKey makes getOrCreateMultiMethod produce a new multi-method of the
            // source rather than return an earlier one.
            targetMethod = source.getOrCreateMultiMethod(new DuplicateKey());

            // A new map for each duplication, so no copied object is shared between two
            // duplicates.
            replacements = new IdentityHashMap<>();

            // The source's stored graph is read in encoded form. Only the copy produced below is
            // changed.
            EncodedGraph encoded = source.compilationInfo.getCompilationGraph().getEncodedGraph();

            encoded = copyEncodedGraph(encoded);

            // The copy is decoded into a graph owned by the new multi-method and then encoded
            // again as that method's compilation graph.
            StructuredGraph graph = decodeGraph(encoded, targetMethod);
            targetMethod.compilationInfo.encodeGraph(graph);
            return targetMethod;
        }

        /**
         * The encoding bytes and the node-class table are copied as arrays. Each object-table
         * entry is mapped through replaceObject. Assumptions, inlined methods and the two flags
         * are passed through as the same references.
         */
        private EncodedGraph copyEncodedGraph(EncodedGraph source) {
            Object[] sourceObjects = source.getObjects();
            Object[] targetObjects = new Object[sourceObjects.length];

            // Each entry keeps its index, so references from the encoding into the object table
            // resolve to the matching replacement.
            for (int i = 0; i < sourceObjects.length; i++) {
                targetObjects[i] = replaceObject(sourceObjects[i]);
            }

            EncodedGraph target = new EncodedGraph(
                    Arrays.copyOf(source.getEncoding(), source.getEncoding().length),
                    source.getStartOffset(),
                    targetObjects,
                    Arrays.copyOf(source.getNodeClasses(), source.getNodeClasses().length),
                    source.getAssumptions(),
                    source.getInlinedMethods(),
                    source.hasUnsafeAccess(),
                    source.trackNodeSourcePosition());
            return target;
        }

        /**
         * Builds an empty graph for targetMethod using the caller graph's options and debug
         * context. Inlined-method recording and source-position tracking are taken from the
         * encoding, and the compilation id is the invalid id. Decoding uses the host architecture
         * inside a named debug scope. Any throwable goes through debug.handle, and its result is
         * thrown.
         */
        private StructuredGraph decodeGraph(EncodedGraph graph, ResolvedJavaMethod targetMethod) {
            DebugContext debug = this.graph.getDebug();
            StructuredGraph.Builder builder = new StructuredGraph.Builder(this.graph.getOptions(), debug)
                    .method(targetMethod)
                    .recordInlinedMethods(graph.isRecordingInlinedMethods())
                    .trackNodeSourcePosition(graph.trackNodeSourcePosition())
                    .compilationId(CompilationIdentifier.INVALID_COMPILATION_ID);

            StructuredGraph target = builder.build();
            try (DebugContext.Scope scope = debug.scope("HotMethodDuplicationPhase#decodeGraph", target, targetMethod)) {
                GraphDecoder decoder = new GraphDecoder(AnalysisParsedGraph.HOST_ARCHITECTURE, target);
                decoder.decode(graph);
            } catch (Throwable t) {
                throw debug.handle(t);
            }

            // Verification runs only with assertions enabled.
            assert target.verify();
            return target;
        }

        /**
         * Null is returned without touching the map. Any other object is replaced at most once per
         * duplication; later lookups return the same replacement, which keeps shared references
         * shared in the copy.
         */
        private Object replaceObject(Object source) {
            if (source == null) {
                return null;
            }
            return replacements.computeIfAbsent(source, this::newReplacement);
        }

        /**
         * A reference to the method being duplicated becomes the new multi-method, so positions
         * and bytecode of the source name the duplicate. Every other method goes through
         * replaceObject and its type rules.
         */
        private ResolvedJavaMethod replaceMethod(ResolvedJavaMethod method) {
            if (Objects.equals(method, sourceMethod)) {
                return targetMethod;
            }
            return (ResolvedJavaMethod) replaceObject(method);
        }

        /**
         * Picks a copy strategy by type. Composite objects are rebuilt from replaced parts, so
         * references nested inside them are remapped too, and types judged immutable are returned
         * as they are. Most checks compare the exact class, so a subclass of a listed class does
         * not match its branch.
         */
        private Object newReplacement(Object source) {
            assert source != null : "newReplacement assumes obj is not null";

            if (source instanceof Node node) {
                // Nodes are rebuilt by the decoder from the encoding, so a node found in the
                // object table is treated as an error.
                throw VMError.shouldNotReachHere("Must not replace a Graal graph nodes, only data objects referenced from a node");

            } else if (source.getClass() == ResolvedJavaMethodBytecode.class) {
                var sourceField = (ResolvedJavaMethodBytecode) source;
                // The method is first passed through replaceObject and then through replaceMethod,
                // so bytecode of the source method ends up naming the new multi-method. The cast
                // requires that method to be a HostedMethod.
                var targetMethod = (HostedMethod) replaceObject(sourceField.getMethod());
                return new ResolvedJavaMethodBytecode(replaceMethod(targetMethod), sourceField.getOrigin());

            } else if (source.getClass() == SubstrateMethodPointerConstant.class) {
                var c = (SubstrateMethodPointerConstant) source;
                // The pointer is rebuilt around the replaced method, so a pointer to the
                // duplicated method points at the duplicate.
                var replaced = replaceMethod(c.pointer().getMethod());
                return new SubstrateMethodPointerConstant(new MethodPointer(replaced));

            } else if (source.getClass() == NodeSourcePosition.class) {
                var sourcePos = (NodeSourcePosition) source;
                // The caller chain is replaced recursively through replaceObject, so callers
                // shared by several positions map to one copy. The method at each level goes
                // through replaceMethod.
                var targetCaller = (NodeSourcePosition) replaceObject(sourcePos.getCaller());
                var targetMethod = replaceMethod(sourcePos.getMethod());
                return new NodeSourcePosition(sourcePos.getSourceLanguage(), targetCaller, targetMethod, sourcePos.getBCI(), sourcePos.getMarker());

            } else if (source instanceof Stamp) {
                return duplicateStamp(source);

            } else if (source.getClass() == StampPair.class) {
                StampPair pair = (StampPair) source;
                // Both stamps of the pair are replaced separately, and the replacements are
                // combined into a new pair.
                var s1 = (Stamp) replaceObject(pair.getTrustedStamp());
                var s2 = (Stamp) replaceObject(pair.getUncheckedStamp());
                return StampPair.create(s1, s2);

            } else if (source.getClass() == ArrayList.class) {
                // Only exactly ArrayList is matched here; each element is replaced in order.
                List<?> sourceList = (ArrayList<?>) source;
                List<Object> targetList = new ArrayList<>(sourceList.size());
                for (Object sourceElement : sourceList) {
                    targetList.add(replaceObject(sourceElement));
                }
                return targetList;

            } else if (source instanceof EnumSet<?> e) {
                // A copy with the same members; the elements are enum constants, which isImmutable
                // keeps as they are.
                return EnumSet.copyOf(e);

            } else if (source.getClass() == CGlobalDataInfo.class) {
                // Returned as is, so every duplicate refers to the same global data entry.
                return source;

            } else {
                // Arrays are tried first, then the immutable types. With assertions disabled, an
                // unknown type falls through and is returned uncopied.
                Cloneable cloned = duplicateArray(source);
                if (cloned != null) {
                    return cloned;
                }
                if (isImmutable(source)) {
                    return source;
                }
                assert false : "Unknown Type detected during duplication: " + source.getClass();
            }

            return source;
        }

        /**
         * Object arrays keep their runtime type, and each element is passed through replaceObject.
         * Primitive arrays are plain copies. Non-arrays return null, which tells newReplacement to
         * go on to the immutability check.
         */
        private Cloneable duplicateArray(Object obj) {
            if (obj instanceof Object[] array) {
                var clone = Arrays.copyOf(array, array.length);
                for (int i = 0; i < clone.length; i++) {
                    clone[i] = replaceObject(clone[i]);
                }
                return clone;
            } else if (obj instanceof short[] array) {
                return Arrays.copyOf(array, array.length);
            } else if (obj instanceof byte[] array) {
                return Arrays.copyOf(array, array.length);
            } else if (obj instanceof int[] array) {
                return Arrays.copyOf(array, array.length);
            } else if (obj instanceof long[] array) {
                return Arrays.copyOf(array, array.length);
            } else if (obj instanceof char[] array) {
                return Arrays.copyOf(array, array.length);
            } else if (obj instanceof float[] array) {
                return Arrays.copyOf(array, array.length);
            } else if (obj instanceof double[] array) {
                return Arrays.copyOf(array, array.length);
            } else if (obj instanceof boolean[] array) {
                return Arrays.copyOf(array, array.length);
            } else {
                return null;
            }
        }

        /** Objects of these classes are considered immutable and safe to be not duplicated. */
        private static final Class<?>[] immutableTypes = {
                ImageHeapInstance.class,
                ImageHeapObjectArray.class,
                SubstrateCallingConventionType.class,
                StackValueNode.StackSlotIdentity.class,
                SnippetRuntime.SubstrateForeignCallDescriptor.class,
                VMThreadLocalInfo.class,
                Boolean.class,
                Integer.class,
                String.class,
                CompressEncoding.class,
                ProfileData.BranchProbabilityData.class,
                ProfileData.SwitchProbabilityData.class,
                IntegerBelowNode.BelowOp.class,
                IntegerLessThanNode.LessThanOp.class,
                Register.class,
                JavaMethodProfile.class,
                JavaTypeProfile.class
        };

        /**
         * Enums, location identities, Java constants and hosted elements are matched with
         * instanceof, so their subtypes count as immutable too. The types in immutableTypes match
         * only by exact class.
         */
        private static boolean isImmutable(Object obj) {
            if (obj instanceof Enum) {
                return true;
            }
            if (obj instanceof LocationIdentity) {
                return true;
            }
            if (obj instanceof JavaConstant) {
                return true;
            }
            if (obj instanceof HostedElement) {
                return true;
            }

            return Arrays.stream(immutableTypes).anyMatch(c -> obj.getClass() == c);
        }

        /**
         * Integer and float stamps are rebuilt from their bounds and flags. A SIMD stamp gets a
         * new array that holds the same component stamps. A wrapper stamp gets its inner stamp
         * replaced. The listed pointer, object and placeholder stamps are returned as they are.
         * Any other stamp trips an assertion and, when assertions are off, is returned unchanged.
         */
        private Object duplicateStamp(Object source) {
            if (source instanceof ArithmeticStamp) {
                if (source.getClass() == SimdStamp.class) {
                    SimdStamp vector = (SimdStamp) source;
                    Stamp[] newStamps = new Stamp[vector.getComponentCount()];
                    for (int i = 0; i < vector.getComponentCount(); i++) {
                        newStamps[i] = vector.getComponent(i);
                    }
                    return new SimdStamp(newStamps);
                } else if (source.getClass() == IntegerStamp.class) {
                    IntegerStamp integerStamp = (IntegerStamp) source;
                    // The stamp is rebuilt from its bits, bounds, bit masks and can-be-zero flag.
                    return IntegerStamp.create(integerStamp.getBits(), integerStamp.lowerBound(), integerStamp.upperBound(), integerStamp.mustBeSet(), integerStamp.mayBeSet(),
                            integerStamp.canBeZero());
                } else if (source.getClass() == FloatStamp.class) {
                    // Rebuilt from width, bounds and the non-NaN flag.
                    FloatStamp floatStamp = (FloatStamp) source;
                    return FloatStamp.create(floatStamp.getBits(), floatStamp.lowerBound(), floatStamp.upperBound(), floatStamp.isNonNaN());
                } else {
                    // With assertions off, execution continues into the non-arithmetic checks.
                    // None of them match, so the method ends by returning the source.
                    assert false : "Unknown Stamp Type during method duplication - subclass of ArithmeticStamp";
                }
            }

            /*
             * Assuming that these types do not need any adaption for their Object references.
             */
            if (source.getClass() == IllegalStamp.class ||
                    source.getClass() == VoidStamp.class ||
                    source.getClass() == RawPointerStamp.class ||
                    source.getClass() == SubstrateMethodPointerStamp.class ||
                    source.getClass() == MethodPointerStamp.class ||
                    source.getClass() == KlassPointerStamp.class ||
                    source.getClass() == MethodCountersPointerStamp.class ||
                    source.getClass() == SubstrateNarrowOopStamp.class ||
                    source.getClass() == ObjectStamp.class ||
                    source.getClass() == PiNode.PlaceholderStamp.class) {
                return source;
            } else if (source.getClass() == HotSpotNarrowOopStamp.class) {
                // A HotSpot-specific stamp trips the assertion. With assertions off, it is
                // returned unchanged.
                assert false : "HotSpotNarrowOopStamp found while duplicating method for Substrate use.";
            } else if (source.getClass() == com.oracle.graal.vector.nodes.type.WrapperStamp.class) {
                var wrapperStamp = (com.oracle.graal.vector.nodes.type.WrapperStamp) source;
                // Only the wrapped stamp is replaced; the wrapper is rebuilt around the
                // replacement.
                return new com.oracle.graal.vector.nodes.type.WrapperStamp((Stamp) replaceObject(wrapperStamp.getWrappedStamp()));
            } else if (source.getClass() == com.oracle.graal.vector.nodes.simd.SimdMaskStamp.class) {
                return source;
            } else {
                assert false : "Unknown Stamp Type during method duplication: " + source + " of class " + source.getClass();
            }
            return source;
        }

        /**
         * Value key made from call position and analysis method. Keys are equal when both parts
         * are equal, and hashCode uses the same two fields, which keeps it consistent with equals
         * for the HashMap cache.
         */
        private static final class DuplicationKey {
            final BytecodePosition position;
            final AnalysisMethod method;

            DuplicationKey(BytecodePosition position, AnalysisMethod method) {
                this.position = position;
                this.method = method;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj == null || getClass() != obj.getClass()) {
                    return false;
                }
                DuplicationKey that = (DuplicationKey) obj;
                return Objects.equals(position, that.position) && Objects.equals(method, that.method);
            }

            @Override
            public int hashCode() {
                return Objects.hash(position, method);
            }
        }
    }
}
