/*
 * For a graph compiled as a hot caller, visits each direct invoke with a known target and asks the
 * caller's profile tree for the callee profile at the invoke's bytecode position. When that
 * profile asks for duplication, the call is retargeted. If reuse is enabled and the profile allows
 * it, the new target is a method already inlined along the profile's parent chain that wraps the
 * same analysis method. Otherwise it is a per-call-site copy made by DuplicationState: a new
 * multi-method whose encoded graph has its object table rewritten so references to the callee
 * point at the copy, then decoded and re-encoded. Copies are cached per position and analysis
 * method within one caller graph.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.graal.pointsto.flow.AnalysisParsedGraph;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.common.meta.MultiMethod;
import com.oracle.svm.core.meta.MethodPointer;
import com.oracle.svm.core.meta.SubstrateMethodPointerConstant;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.aotinliner.model.InlinedCallee;
import com.oracle.svm.enterprise.hosted.pgo.calltree.InlinedProfileNode;
import com.oracle.svm.enterprise.hosted.pgo.calltree.ProfileNode;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

import jdk.vm.ci.code.BytecodePosition;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import jdk.graal.compiler.bytecode.ResolvedJavaMethodBytecode;
import jdk.graal.compiler.core.common.CompilationIdentifier;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.graph.Node;
import jdk.graal.compiler.graph.NodeSourcePosition;
import jdk.graal.compiler.nodes.EncodedGraph;
import jdk.graal.compiler.nodes.FrameState;
import jdk.graal.compiler.nodes.GraphDecoder;
import jdk.graal.compiler.nodes.Invoke;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.BasePhase;
import jdk.graal.compiler.phases.tiers.LowTierContext;

/**
 * Redirects direct calls from hot callers to duplicated or reused versions of their target methods,
 * as selected by the profile of the caller.
 */
public class HotMethodDuplicationPhase extends BasePhase<LowTierContext> {
    /**
     * Maps a compiled method to the root of its profile tree; applied once per graph, to the
     * caller.
     */
    private final Function<HostedMethod, ProfileNode> profileFunction;

    public HotMethodDuplicationPhase(Function<HostedMethod, ProfileNode> profileFunction) {
        this.profileFunction = profileFunction;
    }

    protected void applyHotDuplication(StructuredGraph graph, LowTierContext context) {
        assert graph.globalProfileProvider().hotCaller() : "Should not run on cold compilation units";
        // A fresh state per graph means cached duplicates are shared only among invokes of this
        // one caller graph.
        DuplicationState state = new DuplicationState(graph);
        final ProfileNode rootProfile = profileFunction.apply((HostedMethod) graph.method());
        forEachDirectInvoke(graph, invoke -> {
            // The position taken from the frame state during the call keys both the profile lookup
            // and the duplicate cache.
            BytecodePosition position = FrameState.toSourcePosition(invoke.stateDuring());
            HostedMethod invokeTarget = (HostedMethod) invoke.getTargetMethod();
            ProfileNode calleeProfile = rootProfile.getCalleeProfile(position, invokeTarget);
            // Invokes with no profile at this position, or whose profile does not ask for
            // duplication, keep their original target.
            if (calleeProfile == null || !calleeProfile.shouldDuplicate()) {
                return;
            }
            HostedMethod target = resolveMethod(state, position, invokeTarget, calleeProfile);
            assert invoke.callTarget() != null;
            invoke.callTarget().setTargetMethod(target);
        });
    }

    /**
     * Reuse is tried first only when the reuseMethods option (on by default) is set and the
     * profile is reusable. If no match is found along the parent chain, or reuse is off, the call
     * falls back to a per-position duplicate.
     */
    private static HostedMethod resolveMethod(DuplicationState state, BytecodePosition position, HostedMethod invokeTarget, ProfileNode calleeProfile) {
        if (DuplicationOptions.reuseMethods.getValue(state.graph.getOptions()) && calleeProfile.isReusable()) {
            HostedMethod target = findReusableMethod(calleeProfile, invokeTarget);
            if (target != null) {
                logDuplication(state, target, "Reusing method");
                return target;
            }
        }
        /* Duplicate the method, or returns the previous duplicated version. */
        HostedMethod target = state.duplicate(invokeTarget, position);
        logDuplication(state, target, "Duplicated method");
        return target;
    }

    /**
     * Logs only when traceDuplication (off by default) is set, through the caller graph's debug
     * context, naming target and caller in holder.name form.
     */
    private static void logDuplication(DuplicationState state, HostedMethod target, String message) {
        if (DuplicationOptions.traceDuplication.getValue(state.graph.getOptions())) {
            ResolvedJavaMethod caller = state.graph.method();
            state.graph.getDebug().log("[HotMethodDuplicationPhase] %s: %s called from %s", message, target.format("%h.%n"), caller.format("%h.%n"));
        }
    }

    /**
     * Walks from the callee profile up through its parents and returns the first inlined hosted
     * method whose wrapped analysis method equals the callee's. The cast requires each node on the
     * walked chain to be an InlinedProfileNode. Null inlined methods are skipped, and null is
     * returned when the chain ends without a match.
     */
    private static HostedMethod findReusableMethod(ProfileNode calleeProfile, HostedMethod callee) {
        ProfileNode current = calleeProfile;
        while (current != null) {
            InlinedProfileNode inlinedCalleeProfile = (InlinedProfileNode) current;
            HostedMethod inlinedMethod = ((InlinedCallee) inlinedCalleeProfile.getInlinedCallee()).getHostedMethod();
            // Matching is by the wrapped analysis method rather than by hosted-method identity.
            if (inlinedMethod != null && Objects.equals(inlinedMethod.wrapped, callee.wrapped)) {
                return inlinedMethod;
            }
            current = current.getParent();
        }
        return null;
    }

    private static void forEachDirectInvoke(StructuredGraph graph, Consumer<Invoke> consumer) {
        for (Node node : graph.getNodes()) {
            if (node instanceof Invoke invoke && invoke.getInvokeKind().isDirect()) {
                // A direct invoke with no target method is skipped, since the consumer casts and
                // looks up its target.
                if (invoke.getTargetMethod() == null) {
                    continue;
                }
                consumer.accept(invoke);
            }
        }
    }

    @Override
    protected void run(StructuredGraph graph, LowTierContext context) {
        applyHotDuplication(graph, context);
    }

    /**
     * Both options are read from the caller graph's option values.
     */
    public static class DuplicationOptions {
        public static final OptionKey<Boolean> traceDuplication = new OptionKey<>(false);
        public static final OptionKey<Boolean> reuseMethods = new OptionKey<>(true);
    }

    /**
     * Shared by all phase instances; the atomic increment hands out distinct ids even if several
     * threads create keys.
     */
    private static final AtomicInteger methodIdCounter = new AtomicInteger();

    /**
     * No equals override, so every key is distinct and getOrCreateMultiMethod never sees one
     * twice; the id only appears in toString, e.g. "Hot_Method_Key_0" for the first key.
     */
    private static final class HotMethodKey implements MultiMethod.MultiMethodKey {
        final int id;

        HotMethodKey() {
            this.id = methodIdCounter.getAndIncrement();
        }

        @Override
        public String toString() {
            return "Hot_Method_Key_" + id;
        }
    }

    /** State used when duplicating the methods called from one graph. */
    private static final class DuplicationState {
        /**
         * The caller graph supplies the options and debug context used when decoding copies and
         * logging.
         */
        private final StructuredGraph graph;
        /**
         * Cache of copies, keyed by bytecode position and analysis method.
         */
        private final Map<DuplicationKey, HostedMethod> duplicatesByKey;
        /* State of the duplication currently in progress. */
        private HostedMethod originalMethod;
        private HostedMethod duplicatedMethod;
        /**
         * Identity map from original to rewritten objects for the current copy; an object
         * referenced several times is rewritten once and stays shared.
         */
        private Map<Object, Object> replacements;

        private DuplicationState(StructuredGraph graph) {
            this.graph = graph;
            this.duplicatesByKey = new HashMap<>();
        }

        /**
         * Two invokes of the same callee at equal bytecode positions get one copy; the same callee
         * called at another position gets a second copy.
         */
        private HostedMethod duplicate(HostedMethod target, BytecodePosition position) {
            DuplicationKey key = new DuplicationKey(position, target.wrapped);
            HostedMethod multiMethod = duplicatesByKey.computeIfAbsent(key, k -> {
                return createDuplicate(target);
            });
            return multiMethod;
        }

        /**
         * originalMethod and duplicatedMethod are set before copying because replaceMethod reads
         * them. The replacement map is renewed so nothing from an earlier copy carries over. The
         * copy gets its own OptionValues built from the target's option map, then the target's
         * encoded graph is copied, decoded for the copy and encoded as its compilation graph.
         */
        private HostedMethod createDuplicate(HostedMethod target) {
            originalMethod = target;
            // A new key on each cache miss yields a new multi-method each time.
            duplicatedMethod = target.getOrCreateMultiMethod(new HotMethodKey());
            replacements = new IdentityHashMap<>();
            duplicatedMethod.compilationInfo.setCompileOptions(new OptionValues(target.compilationInfo.getCompileOptions().getMap()));
            EncodedGraph newGraph = copyEncodedGraph(target.compilationInfo.getCompilationGraph().getEncodedGraph());
            duplicatedMethod.compilationInfo.encodeGraph(decodeGraph(newGraph, duplicatedMethod));
            return duplicatedMethod;
        }

        /**
         * Only the object table is rewritten; encoding bytes and node classes are copied into new
         * arrays, while assumptions and inlined methods are passed on as they are.
         */
        private EncodedGraph copyEncodedGraph(EncodedGraph input) {
            Object[] objects = input.getObjects();
            Object[] updatedObjects = new Object[objects.length];
            for (int i = 0; i < objects.length; i++) {
                updatedObjects[i] = replaceObject(objects[i]);
            }
            return new EncodedGraph(//
                            Arrays.copyOf(input.getEncoding(), input.getEncoding().length),
                            input.getStartOffset(),
                            updatedObjects,
                            Arrays.copyOf(input.getNodeClasses(), input.getNodeClasses().length),
                            input.getAssumptions(),
                            input.getInlinedMethods(),
                            input.hasUnsafeAccess(),
                            input.trackNodeSourcePosition());
        }

        @SuppressWarnings("try")
        private StructuredGraph decodeGraph(EncodedGraph encodedGraph, ResolvedJavaMethod method) {
            DebugContext debug = graph.getDebug();
            StructuredGraph targetGraph = new StructuredGraph.Builder(graph.getOptions(), debug)
                            .method(method)
                            .recordInlinedMethods(false)
                            .trackNodeSourcePosition(encodedGraph.trackNodeSourcePosition())
                            .compilationId(CompilationIdentifier.INVALID_COMPILATION_ID)
                            .build();
            try (DebugContext.Scope scope = debug.scope("HotMethodDuplicationPhase#decodeGraph", targetGraph, method)) {
                GraphDecoder decoder = new GraphDecoder(AnalysisParsedGraph.HOST_ARCHITECTURE, targetGraph);
                decoder.decode(encodedGraph);
            } catch (Throwable ex) {
                throw debug.handle(ex);
            }
            return targetGraph;
        }

        private Object replaceObject(Object obj) {
            if (obj == null) {
                // Null table entries stay null.
                return null;
            }
            return replacements.computeIfAbsent(obj, this::replaceObjectValue);
        }

        /**
         * Only a method equal to the original maps to the copy; other methods pass through
         * replaceObject and come back unchanged, as no method class is rewritten there.
         */
        private ResolvedJavaMethod replaceMethod(ResolvedJavaMethod method) {
            if (Objects.equals(method, originalMethod)) {
                return duplicatedMethod;
            }
            return (ResolvedJavaMethod) replaceObject(method);
        }

        /**
         * Rebuilds three data classes so their embedded method reference points at the copy.
         * Matching is by exact class, so subclasses and all other objects are returned unchanged.
         */
        private Object replaceObjectValue(Object obj) {
            if (obj instanceof Node) {
                throw VMError.shouldNotReachHere("Must not replace a Graal graph nodes, only data objects referenced from a node");
            }
            if (obj.getClass() == ResolvedJavaMethodBytecode.class) {
                ResolvedJavaMethodBytecode original = (ResolvedJavaMethodBytecode) obj;
                // The method comes back unchanged from replaceObject; replaceMethod then swaps the
                // original for the copy. The cast requires a HostedMethod.
                HostedMethod replaceMethod = (HostedMethod) replaceObject(original.getMethod());
                return new ResolvedJavaMethodBytecode(replaceMethod(replaceMethod), original.getOrigin());

            } else if (obj.getClass() == SubstrateMethodPointerConstant.class) {
                SubstrateMethodPointerConstant methodPointer = (SubstrateMethodPointerConstant) obj;
                ResolvedJavaMethod method = replaceMethod(methodPointer.pointer().getMethod());
                return new SubstrateMethodPointerConstant(new MethodPointer(method));

            } else if (obj.getClass() == NodeSourcePosition.class) {
                NodeSourcePosition original = (NodeSourcePosition) obj;
                // The caller chain is rebuilt recursively through the identity map, so each level
                // is rewritten once; a null caller stays null.
                NodeSourcePosition caller = (NodeSourcePosition) replaceObject(original.getCaller());
                ResolvedJavaMethod method = replaceMethod(original.getMethod());
                return new NodeSourcePosition(original.getSourceLanguage(), caller, method, original.getBCI(), original.getMarker());
            }
            return obj;
        }

        /**
         * Value key: equal when both position and analysis method are equal, with a hash over the
         * same two fields.
         */
        private static final class DuplicationKey {
            final BytecodePosition position;
            final AnalysisMethod method;

            DuplicationKey(BytecodePosition position, AnalysisMethod method) {
                this.position = position;
                this.method = method;
            }

            @Override
            public boolean equals(Object o1) {
                if (this == o1) {
                    return true;
                }
                if (o1 == null || getClass() != o1.getClass()) {
                    return false;
                }
                DuplicationKey that = (DuplicationKey) o1;
                return Objects.equals(position, that.position) && Objects.equals(method, that.method);
            }

            @Override
            public int hashCode() {
                return Objects.hash(position, method);
            }
        }
    }
}
