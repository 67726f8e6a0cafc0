/*
 * Retargets hot direct calls in a compiled graph to per-call-site copies of the callee. For each
 * direct invoke, run looks up the callee's node in a calling-context prefix tree, starting from
 * the compiled method's cursor. Only when that node passes the hotness ratio does it obtain a new
 * target: either an existing compilation root reused for recursive chains, or a clone made by
 * MethodDuplicator. The duplicator copies the callee's encoded object table, redirects references
 * to the original method toward the new variant, copies mutable or method-carrying data and shares
 * immutable data. It then decodes the copy and re-encodes it into the variant's compilation info.
 * One duplicator serves one run, so its cache of duplicates per call site is scoped to one
 * compiled graph.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.graal.pointsto.flow.AnalysisParsedGraph;
import com.oracle.graal.pointsto.heap.ImageHeapInstance;
import com.oracle.graal.pointsto.heap.ImageHeapObjectArray;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.graal.vector.nodes.type.VectorStamp;
import com.oracle.svm.common.meta.MethodVariant;
import com.oracle.svm.core.graal.code.CGlobalDataInfo;
import com.oracle.svm.core.graal.code.SubstrateCallingConventionType;
import com.oracle.svm.core.graal.nodes.SubstrateNarrowOopStamp;
import com.oracle.svm.core.graal.stackvalue.StackValueNode;
import com.oracle.svm.core.meta.MethodOffset;
import com.oracle.svm.core.meta.MethodPointer;
import com.oracle.svm.core.meta.SubstrateMethodOffsetConstant;
import com.oracle.svm.core.meta.SubstrateMethodPointerConstant;
import com.oracle.svm.core.meta.SubstrateMethodRefStamp;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.threadlocal.VMThreadLocalInfo;
import com.oracle.svm.enterprise.hosted.cai.PrefixTree;
import com.oracle.svm.hosted.meta.HostedElement;
import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.shared.util.VMError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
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
import jdk.graal.compiler.options.Option;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.vector.nodes.simd.LogicValueStamp;
import jdk.graal.compiler.vector.nodes.simd.SimdStamp;
import jdk.vm.ci.code.BytecodePosition;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaMethodProfile;
import jdk.vm.ci.meta.JavaTypeProfile;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.word.LocationIdentity;

/**
 * This phase duplicates hot methods for their hot call sites.
 */
public class HotMethodDuplicationPhase<C> extends BasePhase<C> {

    /**
     * The option keys are read from each graph's options on every run, so their values can differ
     * from one compilation to the next.
     */
    public static class Options {
        @Option(help = "Enable or Disable the Hot method duplication phase.")//
        public static final OptionKey<Boolean> DuplicateMethods = new OptionKey<>(true);

        @Option(help = "Trace duplicated methods.")//
        public static final OptionKey<Boolean> TraceDuplicatedMethods = new OptionKey<>(false);

        @Option(help = "Do not duplicate recursive methods but rather reuse a previous duplicate.")//
        public static final OptionKey<Boolean> ReuseRecursiveDuplicatedMethods = new OptionKey<>(true);
    }

    /**
     * This counter is shared by all phase instances and threads; the atomic increment gives each
     * variant key its own index across the whole build.
     */
    private static final AtomicInteger duplicateCounter = new AtomicInteger();

    /**
     * This is the ratio passed to the cursor's isHot check; a callee context that fails it keeps
     * calling the original method.
     */
    private final double hotContextRatioThreshold;
    /**
     * Maps the compiled method to its cursor in the calling-context prefix tree; run applies it
     * once per graph and searches from that cursor for each callee.
     */
    private final Function<HostedMethod, PrefixTree.Cursor> methodContextProvider;

    public HotMethodDuplicationPhase(Function<HostedMethod, PrefixTree.Cursor> methodContextProvider, double hotContextRatioThreshold) {
        this.methodContextProvider = methodContextProvider;
        this.hotContextRatioThreshold = hotContextRatioThreshold;
    }

    @Override
    protected void run(StructuredGraph graph, C context) {
        // Callers are expected to skip cold units; this is only checked when assertions are
        // enabled.
        assert graph.globalProfileProvider().hotCaller() : "Should not run on cold compilation units";
        if (!HotMethodDuplicationPhase.Options.DuplicateMethods.getValue(graph.getOptions())) {
            return;
        }
        // A fresh duplicator per run keeps both the call-site cache and the per-copy replacement
        // state local to this graph.
        var duplicator = new MethodDuplicator(graph);
        var compilationRootContext = methodContextProvider.apply((HostedMethod) graph.method());
        forEachDirectInvoke(graph, invoke -> {
            // The call's bytecode position is derived from its frame state; it serves both as the
            // path into the prefix tree and as part of the duplicate cache key.
            BytecodePosition position = FrameState.toSourcePosition(invoke.stateDuring());
            HostedMethod target = (HostedMethod) invoke.getTargetMethod();
            PrefixTree.Cursor calleeContext = compilationRootContext.findForMethod(position, target);

            // Without a tree node for this position and target, the call keeps its original
            // target.
            if (calleeContext == null) {
                trace(duplicator, target, "No context", invoke.bci());
                return;
            }
            // The trace records the subtree count, so cold decisions can be compared with the
            // configured threshold.
            if (!calleeContext.isHot(hotContextRatioThreshold)) {
                trace(duplicator, target, "Cold " + calleeContext.getSubtreeCount(), invoke.bci());
                return;
            }

            HostedMethod duplicate = recursionAwareDuplicate(duplicator, position, target, calleeContext, invoke);

            assert invoke.callTarget() != null;
            // The invoke node itself is unchanged; only its call target now names the duplicate or
            // the reused method.
            invoke.callTarget().setTargetMethod(duplicate);
        });
    }

    /**
     * If configured to reuse previous duplicates in recursive calls, this method looks up previous
     * occurrences or duplicates calle if no previous occurrence was found.
     */
    private static HostedMethod recursionAwareDuplicate(MethodDuplicator duplicator, BytecodePosition position, HostedMethod target, PrefixTree.Cursor calleeContext, Invoke invoke) {
        // Reuse requires both the option and the cursor's own safety check. When either fails, or
        // when no root parent is found, a copy is made instead.
        if (Options.ReuseRecursiveDuplicatedMethods.getValue(duplicator.compilationRootGraph.getOptions()) && calleeContext.safeToReuse()) {
            HostedMethod compilationRootParent = calleeContext.findCompilationRootParent(target);
            if (compilationRootParent != null) {
                // compilation of existing parent determined with a safe context, may be reused.
                trace(duplicator, compilationRootParent, "Reusing", invoke.bci());
                return compilationRootParent;
            }
        }
        // Copies are cached by position and target, so a later invoke with an equal position and
        // the same target receives the same duplicate.
        HostedMethod duplicate = duplicator.duplicate(target, position);
        trace(duplicator, duplicate, "Duplicated", invoke.bci());
        return duplicate;
    }

    private static void trace(MethodDuplicator duplicator, HostedMethod duplicatedMethod, String message, int bci) {
        // Nothing is logged unless the trace option is set. Each line pads the message to 10
        // characters and the method name to 30, then names the compiled method and the invoke's
        // bci.
        if (Options.TraceDuplicatedMethods.getValue(duplicator.compilationRootGraph.getOptions())) {
            ResolvedJavaMethod method = duplicator.compilationRootGraph.method();
            duplicator.compilationRootGraph.getDebug().log("[HotMethodDuplicationPhase] %-10s: %-30s called from %s at %d", message, duplicatedMethod.format("%h.%n"), method.format("%h.%n"), bci);
        }
    }

    private static void forEachDirectInvoke(StructuredGraph graph, Consumer<Invoke> consumer) {
        for (Node node : graph.getNodes()) {
            // Only direct calls with a known target are passed on, because only such a call has a
            // single target that can be swapped for a duplicate; dispatching calls are left alone.
            if (node instanceof Invoke invoke && (invoke.getInvokeKind().isDirect() && invoke.getTargetMethod() != null)) {
                consumer.accept(invoke);
            }
        }
    }

    /**
     * Each instance draws a new counter value, and equals is not overridden, so no two keys
     * compare equal. toString prints the index after an H; for example, the first key created
     * prints as H0.
     */
    private static final class HotMethodVariantKey implements MethodVariant.MethodVariantKey {

        final int index;

        HotMethodVariantKey() {
            index = duplicateCounter.getAndIncrement();
        }

        @Override
        public String toString() {
            return "H" + index;
        }
    }

    /**
     * Holds the call-site cache for one compiled graph, plus the per-duplicate state that
     * replaceObject, replaceMethod and newReplacement read while cloning one callee.
     */
    private final static class MethodDuplicator {

        // the context of the duplication
        private final StructuredGraph compilationRootGraph;
        // cache to retrieve previous duplicates of the same callsite
        private final Map<DuplicatedMethodsCacheKey, HostedMethod> duplicatedMethods = new HashMap<>();

        // current replacement objects;
        private HostedMethod currentOriginal;
        private HostedMethod currentDuplicate;
        /**
         * This map is identity-keyed, so each original object maps to exactly one copy per
         * duplicate. If two slots of the object table hold the same stamp or position, both slots
         * of the copy hold the same replacement.
         */
        private Map<Object, Object> currentReplacements;

        private MethodDuplicator(StructuredGraph compilationRootGraph) {
            this.compilationRootGraph = compilationRootGraph;
        }

        private HostedMethod duplicate(HostedMethod original, BytecodePosition position) {
            // The key pairs the call position with the wrapped analysis method; computeIfAbsent
            // runs createDuplicate only on a cache miss.
            return duplicatedMethods.computeIfAbsent(new DuplicatedMethodsCacheKey(position, original.wrapped), key -> createDuplicate(original));
        }

        private HostedMethod createDuplicate(HostedMethod targetMethod) {
            // All three fields must be set before copying starts, because replaceMethod and
            // newReplacement read them. A new replacement map per call keeps copies that point at
            // one duplicate from being handed to another.
            currentOriginal = targetMethod;
            currentDuplicate = targetMethod.getOrCreateMethodVariant(new HotMethodVariantKey());
            currentReplacements = new IdentityHashMap<>();
            // The callee's encoded graph is copied object by object, decoded into a graph owned by
            // the duplicate method, and then encoded again into the duplicate's compilation info.
            EncodedGraph duplicateGraph = copyEncodedGraphAndTransformEachObject(targetMethod.compilationInfo.getCompilationGraph().getEncodedGraph());
            currentDuplicate.compilationInfo.encodeGraph(decodeGraph(duplicateGraph, currentDuplicate));
            return currentDuplicate;
        }

        private EncodedGraph copyEncodedGraphAndTransformEachObject(EncodedGraph original) {
            Object[] originalObjects = original.getObjects();
            // Only the object table is transformed. The copy has the same length and order, so
            // each object keeps its index and the encoded nodes still refer to the right slot.
            Object[] objectsCopy = new Object[originalObjects.length];
            for (int i = 0; i < originalObjects.length; i++) {
                objectsCopy[i] = replaceObject(originalObjects[i]);
            }
            // Only the encoding array is copied here; node classes, assumptions and the
            // inlined-method list are handed over as obtained from the original encoded graph.
            return new EncodedGraph(Arrays.copyOf(original.getEncoding(), original.getEncoding().length),
                            original.getStartOffset(), objectsCopy, original.getNodeClasses(),
                            original.getAssumptions(), original.getInlinedMethods(),
                            original.hasUnsafeAccess(),
                            original.trackNodeSourcePosition());
        }

        private StructuredGraph decodeGraph(EncodedGraph encodedGraph, ResolvedJavaMethod method) {
            DebugContext debug = compilationRootGraph.getDebug();
            // The new graph takes its options and debug context from the compiled graph. Its flags
            // for inlined methods and source positions come from the encoded graph, and it has no
            // valid compilation id.
            StructuredGraph structuredGraph = new StructuredGraph.Builder(compilationRootGraph.getOptions(), debug)
                            .method(method)
                            .recordInlinedMethods(encodedGraph.isRecordingInlinedMethods())
                            .trackNodeSourcePosition(encodedGraph.trackNodeSourcePosition())
                            .compilationId(CompilationIdentifier.INVALID_COMPILATION_ID)
                            .build();
            try (DebugContext.Scope s = debug.scope("HotMethodDuplicationPhase#decodeGraph", structuredGraph, method)) {
                // Decoding runs in its own debug scope with the host architecture. Any throwable
                // is passed to the debug context's handle, and the result of that call is thrown.
                new GraphDecoder(AnalysisParsedGraph.HOST_ARCHITECTURE, structuredGraph).decode(encodedGraph);
            } catch (Throwable ex) {
                throw debug.handle(ex);
            }
            // Verification only runs when assertions are enabled.
            assert structuredGraph.verify();
            return structuredGraph;
        }

        /**
         * Replaces an object by a copy.
         */
        private Object replaceObject(Object obj) {
            // Null slots stay null and are never entered in the replacement map.
            if (obj == null) {
                return null;
            }
            // With computeIfAbsent, a repeated object resolves to its first replacement.
            // newReplacement may call back into this method for nested objects, such as a
            // position's caller or a list element.
            return currentReplacements.computeIfAbsent(obj, this::newReplacement);
        }

        private ResolvedJavaMethod replaceMethod(ResolvedJavaMethod obj) {
            // The comparison uses equals, so any method equal to the original is redirected to the
            // duplicate, such as a pointer to the callee inside its own body. Any other method
            // goes through the general replacement table.
            if (Objects.equals(obj, currentOriginal)) {
                return currentDuplicate;
            }
            return (ResolvedJavaMethod) replaceObject(obj);
        }

        /**
         * This method is the core of the HotMethodDuplication phase. It's purpose is to copy any
         * Object that needs to be modified during method duplication and should otherwise be
         * safely reused in the duplicate method.
         * <p>
         * For methods, it corrects references to duplicate of the original method.
         * <p>
         * For other objects, it classifies them as one of the following:
         * <ol>
         * <li>mutable
         * <li>immutable, not necessary to copy
         * <li>special types which require a copy
         * </ol>
         * This classification of the objects in the EncodedGraph allows the HotMethodDuplication
         * phase to adhere to the "copy as little as necessary" principle. This minimizes the memory
         * of the method duplication.
         */
        private Object newReplacement(Object obj) {
            assert obj != null : "newReplacement assumes obj is not null";
            if (obj instanceof Node) {
                // Graph nodes are rebuilt by decoding, so a node found in the object table is
                // treated as an error.
                throw VMError.shouldNotReachHere("Must not replace a Graal graph nodes, only data objects referenced from a node");
            }
            // --------------------- Classes which require a copy (for instance to hold a different
            // method pointer) ---------------------
            if (obj.getClass() == ResolvedJavaMethodBytecode.class) {
                ResolvedJavaMethodBytecode bc = (ResolvedJavaMethodBytecode) obj;
                // The method is first replaced through the table and then redirected if it equals
                // the original; the bytecode origin is kept.
                HostedMethod hostedMethod = (HostedMethod) replaceObject(bc.getMethod());
                return new ResolvedJavaMethodBytecode(replaceMethod(hostedMethod), bc.getOrigin());
            } else if (obj.getClass() == SubstrateMethodPointerConstant.class) {
                // Method pointer and offset constants are rebuilt around the redirected method and
                // keep the PLT rewrite flag. A reference to the original inside the duplicate thus
                // addresses the duplicate.
                SubstrateMethodPointerConstant methodPointerConstant = (SubstrateMethodPointerConstant) obj;
                MethodPointer methodPointer = methodPointerConstant.pointer();
                ResolvedJavaMethod replacedMethod = replaceMethod(methodPointer.getMethod());
                return new SubstrateMethodPointerConstant(new MethodPointer(replacedMethod, methodPointer.permitsRewriteToPLT()));
            } else if (obj.getClass() == SubstrateMethodOffsetConstant.class) {
                SubstrateMethodOffsetConstant methodOffsetConstant = (SubstrateMethodOffsetConstant) obj;
                MethodOffset methodOffset = methodOffsetConstant.offset();
                ResolvedJavaMethod replacedMethod = replaceMethod(methodOffset.getMethod());
                return new SubstrateMethodOffsetConstant(new MethodOffset(replacedMethod, methodOffset.permitsRewriteToPLT()));
            } else if (obj.getClass() == NodeSourcePosition.class) {
                // Source positions are copied along the whole caller chain, because each caller
                // passes through replaceObject in turn. The method is redirected; language, BCI
                // and marker are kept.
                NodeSourcePosition nsp = (NodeSourcePosition) obj;
                NodeSourcePosition replacedCaller = (NodeSourcePosition) replaceObject(nsp.getCaller());
                ResolvedJavaMethod replacedMethod = replaceMethod(nsp.getMethod());
                return new NodeSourcePosition(nsp.getSourceLanguage(), replacedCaller, replacedMethod, nsp.getBCI(), nsp.getMarker());
            } else if (obj instanceof Stamp) {
                // This test uses instanceof, so every Stamp subclass is handled by duplicateStamp,
                // which tells the exact stamp classes apart.
                return duplicateStamp(obj);
            } else if (obj.getClass() == StampPair.class) {
                StampPair stampPair = (StampPair) obj;
                // Both stamps of the pair go through the table, so a stamp shared with other slots
                // maps to the same replacement.
                return StampPair.create((Stamp) replaceObject(stampPair.getTrustedStamp()), (Stamp) replaceObject(stampPair.getUncheckedStamp()));
            } else if (obj.getClass() == ArrayList.class) {
                // Only exactly ArrayList is matched. Each element is replaced one by one, so the
                // copy may hold redirected methods or rebuilt stamps.
                ArrayList<?> arrayList = (ArrayList<?>) obj;
                ArrayList<Object> copy = new ArrayList<>(arrayList.size());
                for (Object o : arrayList) {
                    copy.add(replaceObject(o));
                }
                return copy;
            } else if (obj instanceof EnumSet<?>) {
                // EnumSets are mutable, so each duplicate gets its own set; the enum elements
                // themselves are shared.
                return EnumSet.copyOf((EnumSet<?>) obj);
            }

            // --------------------- Classes which do not require a copy ---------------------
            if (obj.getClass() == CGlobalDataInfo.class) {
                // Returned unchanged, ahead of the array and reuse checks.
                return obj;
            }

            // Safely duplicate arrays
            Cloneable array = duplicateIfArray(obj);
            if (array != null) {
                return array;
            }
            if (safeToReuse(obj)) {
                return obj;
            }

            // A type in no category trips this assertion when assertions are enabled; otherwise it
            // is shared unchanged.
            assert false : "Unknown Type detected during duplication: " + obj.getClass();
            return obj;
        }

        /**
         * Primitive arrays get a shallow copy. For a non-array the method returns null, so
         * newReplacement goes on to the reuse check.
         */
        private Cloneable duplicateIfArray(Object obj) {
            if (obj instanceof short[] shortArray) {
                return Arrays.copyOf(shortArray, shortArray.length);
            } else if (obj instanceof byte[] byteArray) {
                return Arrays.copyOf(byteArray, byteArray.length);
            } else if (obj instanceof int[] intArray) {
                return Arrays.copyOf(intArray, intArray.length);
            } else if (obj instanceof long[] longArray) {
                return Arrays.copyOf(longArray, longArray.length);
            } else if (obj instanceof char[] charArray) {
                return Arrays.copyOf(charArray, charArray.length);
            } else if (obj instanceof float[] floatArray) {
                return Arrays.copyOf(floatArray, floatArray.length);
            } else if (obj instanceof double[] doubleArray) {
                return Arrays.copyOf(doubleArray, doubleArray.length);
            } else if (obj instanceof boolean[] booleanArray) {
                return Arrays.copyOf(booleanArray, booleanArray.length);
            } else if (obj instanceof Object[] objectArray) {
                Object[] copy = Arrays.copyOf(objectArray, objectArray.length);
                for (int i = 0; i < copy.length; i++) {
                    // Each element of the copied object array is replaced through the table. For
                    // example, an element that is a method pointer constant for the original
                    // becomes a new constant aimed at the duplicate.
                    copy[i] = replaceObject(copy[i]);
                }
                return copy;
            }
            return null;
        }

        /**
         * safeToReuse matches these classes exactly, so a subclass of a listed class is not
         * covered by this list.
         */
        private static final Class<?>[] SAFE_TO_REUSE = new Class<?>[]{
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

        private static boolean safeToReuse(Object obj) {
            // Broad categories are tested with instanceof first, so enums, location identities,
            // JVMCI constants and hosted elements are shared whatever their subclass; only after
            // that is the exact-class list consulted.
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
            return Arrays.stream(SAFE_TO_REUSE).anyMatch(e -> obj.getClass() == e);
        }

        /**
         * Stamps are immutable. Arithmetic and vector stamps are copied, the other known stamps are
         * shared.
         */
        private Object duplicateStamp(Object obj) {
            // start with special ArithmeticStamps
            if (obj instanceof ArithmeticStamp) {
                if (obj.getClass() == SimdStamp.class) {
                    // The SIMD stamp is rebuilt from the same component stamp objects; the
                    // components are not passed through replaceObject.
                    SimdStamp simdStamp = (SimdStamp) obj;
                    Stamp[] components = new Stamp[simdStamp.getVectorLength()];
                    for (int i = 0; i < simdStamp.getVectorLength(); i++) {
                        components[i] = simdStamp.getComponent(i);
                    }
                    return new SimdStamp(components);
                } else if (obj.getClass() == IntegerStamp.class) {
                    IntegerStamp integerStamp = (IntegerStamp) obj;
                    // IntegerStamp is rebuilt from bits, bounds, bit masks and the can-be-zero flag,
                    // e.g. a 32-bit stamp with bounds 0 and 10 becomes a fresh stamp with the same
                    // bits and bounds.
                    return IntegerStamp.create(integerStamp.getBits(), integerStamp.lowerBound(), integerStamp.upperBound(), integerStamp.mustBeSet(), integerStamp.mayBeSet(),
                                    integerStamp.canBeZero());
                } else if (obj.getClass() == FloatStamp.class) {
                    FloatStamp floatStamp = (FloatStamp) obj;
                    // Rebuilt from the bit width, the bounds and the non-NaN flag.
                    return FloatStamp.create(floatStamp.getBits(), floatStamp.lowerBound(), floatStamp.upperBound(), floatStamp.isNonNaN());
                }
                assert false : "Unknown Stamp Type during method duplication - subclass of ArithmeticStamp";
            }

            // these Stamp Types are all immutable and may be shared.
            if (obj.getClass() == IllegalStamp.class
                            || obj.getClass() == VoidStamp.class
                            || obj.getClass() == RawPointerStamp.class
                            || obj.getClass() == SubstrateMethodRefStamp.class
                            || obj.getClass() == MethodPointerStamp.class
                            || obj.getClass() == KlassPointerStamp.class
                            || obj.getClass() == MethodCountersPointerStamp.class
                            || obj.getClass() == SubstrateNarrowOopStamp.class
                            || obj.getClass() == ObjectStamp.class
                            || obj.getClass() == PiNode.PlaceholderStamp.class) {
                // These stamps are returned as they are. ObjectStamp is matched by exact class, so
                // its subclasses do not take this branch.
                return obj;
            } else if (obj.getClass() == HotSpotNarrowOopStamp.class) { // HotSpotNarrowOopStamp for
                // Substrate build detected
                assert false : "HotSpotNarrowOopStamp found while duplicating method for Substrate use.";
            } else if (obj.getClass() == VectorStamp.class) {
                VectorStamp vectorStamp = (VectorStamp) obj;
                // The element stamp goes through the table, so an integer element stamp is rebuilt
                // just as in the arithmetic branch.
                return new VectorStamp((Stamp) replaceObject(vectorStamp.getElementStamp()));
            } else if (obj.getClass() == LogicValueStamp.class) {
                return obj; // LogicValueStamp is immutable
            }
            assert false : "Unknown Stamp Type during method duplication: " + obj + " of class " + obj.getClass();
            return obj;
        }

        /**
         * Cache key made of the call position and the analysis method. Equality and hash both use
         * the two fields with null-safe comparison, so two invokes with equal positions and the
         * same target share one duplicate.
         */
        private static final class DuplicatedMethodsCacheKey {
            final BytecodePosition position;
            final AnalysisMethod method;

            DuplicatedMethodsCacheKey(BytecodePosition position, AnalysisMethod method) {
                this.position = position;
                this.method = method;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (o == null || getClass() != o.getClass()) {
                    return false;
                }
                DuplicatedMethodsCacheKey cacheKey = (DuplicatedMethodsCacheKey) o;
                return Objects.equals(position, cacheKey.position) && Objects.equals(method, cacheKey.method);
            }

            @Override
            public int hashCode() {
                return Objects.hash(position, method);
            }
        }
    }
}
