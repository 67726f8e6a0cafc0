/*
 * Retargets direct calls in a hot caller's graph to copies of their callees. For each direct
 * invoke it asks the caller's PGO profile for the callee profile at the invoke's source position.
 * If that profile is hot, the call is pointed either at a hosted method already recorded along the
 * profile's parent chain for the same analysis method, or at a copy made by MethodDuplicator. The
 * duplicator is scoped to one run and caches copies per position and analysis method. Each copy is
 * a new multi-method whose encoded graph is cloned with references to the original redirected to
 * the copy, then decoded and re-encoded.
 */
package com.oracle.svm.enterprise.hosted.phases;

import com.oracle.graal.pointsto.flow.AnalysisParsedGraph;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.common.meta.MultiMethod;
import com.oracle.svm.core.meta.MethodPointer;
import com.oracle.svm.core.meta.SubstrateMethodPointerConstant;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.hosted.cai.model.AnalysisMethodRecord;
import com.oracle.svm.enterprise.hosted.pgo.model.PGOMethodProfile;
import com.oracle.svm.enterprise.hosted.pgo.model.PGOProfileNode;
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

/**
 * Redirects direct invokes with a hot profile to a duplicated or reused copy of the target method.
 */
public class HotMethodDuplicationPhase<C> extends BasePhase<C> {
    /**
     * Maps the graph's method to its PGO profile; run uses the result without a null check.
     */
    private final Function<HostedMethod, PGOMethodProfile> profileLookup;

    public HotMethodDuplicationPhase(Function<HostedMethod, PGOMethodProfile> profileLookup) {
        this.profileLookup = profileLookup;
    }

    @Override
    protected void run(StructuredGraph newGraph, C context) {
        assert newGraph.globalProfileProvider().hotCaller() : "Should not run on cold compilation units";
        // A fresh duplicator per run keeps its cache local to this caller graph.
        MethodDuplicator duplicator = new MethodDuplicator(newGraph);
        PGOMethodProfile profile = profileLookup.apply((HostedMethod) newGraph.method());

        forEachDirectInvoke(newGraph, invoke -> {
            // The frame state during the invoke yields the full position including inlined
            // callers, which serves both as the profile lookup key and as the duplication cache
            // key.
            NodeSourcePosition position = FrameState.toSourcePosition(invoke.stateDuring());
            HostedMethod targetMethod = (HostedMethod) invoke.getTargetMethod();
            PGOMethodProfile targetProfile = profile.getCalleeProfile((BytecodePosition) position, (ResolvedJavaMethod) targetMethod);
            // Invokes with no callee profile, or a cold one, keep their original target.
            if (targetProfile != null && targetProfile.isHot()) {
                HostedMethod method = duplicateOrReuse(duplicator, position, targetMethod, targetProfile);
                assert invoke.callTarget() != null;
                invoke.callTarget().setTargetMethod(method);
            }
        });
    }

    private static HostedMethod duplicateOrReuse(MethodDuplicator duplicator, BytecodePosition position, HostedMethod method, PGOMethodProfile profile) {
        HostedMethod newMethod;
        // Reuse needs both the reuseMethods option, which defaults to true, and the profile's
        // consent; otherwise, or when no candidate is found, a copy is used.
        if (Options.reuseMethods.getValue(duplicator.graph.getOptions()) && profile.allowsReuse()) {
            newMethod = findReusableMethod(profile, method);
            if (newMethod != null) {
                logDuplication(duplicator, newMethod, "Reusing method");
                return newMethod;
            }
        }
        // Repeated hot calls at the same position to the same analysis method get the cached copy
        // rather than a new one.
        newMethod = duplicator.getOrDuplicate(method, position);
        logDuplication(duplicator, newMethod, "Duplicated method");
        return newMethod;
    }

    private static void logDuplication(MethodDuplicator duplicator, HostedMethod newMethod, String message) {
        // Tracing is off by default; "%h.%n" prints the holder and method name of the callee and
        // the caller.
        if (Options.traceDuplication.getValue(duplicator.graph.getOptions())) {
            ResolvedJavaMethod callerMethod = duplicator.graph.method();
            duplicator.graph.getDebug().log("[HotMethodDuplicationPhase] %s: %s called from %s", message, newMethod.format("%h.%n"), callerMethod.format("%h.%n"));
        }
    }

    /**
     * Walks up the profile chain and returns the first recorded method that wraps the same analysis
     * method as the given {@code method}, or {@code null} if there is none.
     */
    private static HostedMethod findReusableMethod(PGOMethodProfile profile, HostedMethod method) {
        // The first profile examined is the callee's own, then each parent in turn. The casts
        // require every profile in the chain to be a PGOProfileNode holding an
        // AnalysisMethodRecord.
        for (PGOMethodProfile current = profile; current != null; current = current.getParent()) {
            HostedMethod candidate = ((AnalysisMethodRecord) ((PGOProfileNode) current).getRecord()).getHostedMethod();
            // Matching is on the wrapped analysis method, so a hosted method of a different
            // multi-method variant of the same analysis method qualifies. Records without a hosted
            // method are passed over.
            if (candidate != null && Objects.equals(candidate.wrapped, method.wrapped)) {
                return candidate;
            }
        }
        return null;
    }

    private static void forEachDirectInvoke(StructuredGraph newGraph, Consumer<Invoke> consumer) {
        for (Node node : newGraph.getNodes()) {
            // Only direct invokes with a known target are visited; virtual and interface calls are
            // left alone.
            if (node instanceof Invoke invoke && invoke.getInvokeKind().isDirect() && invoke.getTargetMethod() != null) {
                consumer.accept(invoke);
            }
        }
    }

    public static class Options {
        public static final OptionKey<Boolean> traceDuplication = new OptionKey<>(false);
        public static final OptionKey<Boolean> reuseMethods = new OptionKey<>(true);
    }

    /**
     * Creates copies of methods, cached per call position and target method.
     */
    private static final class MethodDuplicator {
        /**
         * The caller graph supplies the options and debug context for the copies.
         */
        private final StructuredGraph graph;
        private final Map<PositionMethodKey, HostedMethod> methodCache = new HashMap<>();
        /**
         * These three fields hold the state of the duplication in progress. duplicateFor resets
         * them, and replaceMethod and replaceObject read them.
         */
        private HostedMethod rootMethod;
        private HostedMethod duplicateMethod;
        private Map<Object, Object> objectMap;

        private MethodDuplicator(StructuredGraph newGraph) {
            this.graph = newGraph;
        }

        private HostedMethod getOrDuplicate(HostedMethod method, BytecodePosition position) {
            // The key uses the wrapped analysis method, so two hosted methods wrapping the same
            // analysis method at one position share a single copy.
            return methodCache.computeIfAbsent(new PositionMethodKey(position, method.wrapped), key -> duplicateFor(method));
        }

        /**
         * Creates a new multi-method of the given method, copies its encoded graph with references
         * to the method redirected to the copy, decodes it and encodes it for the copy.
         */
        private HostedMethod duplicateFor(HostedMethod newRootMethod) {
            // These must be set before the graph is copied, because replaceMethod compares against
            // rootMethod and returns duplicateMethod.
            this.rootMethod = newRootMethod;
            // A new DuplicatedMethodKey per call means every cache miss yields a distinct
            // multi-method.
            this.duplicateMethod = newRootMethod.getOrCreateMultiMethod(new DuplicatedMethodKey());
            // A fresh identity map per duplication keeps replacements made for one root from
            // leaking into another copy. Within one copy, a shared object gets a single
            // replacement.
            this.objectMap = new IdentityHashMap<>();
            // The copy gets its own OptionValues built from the root's option map.
            duplicateMethod.compilationInfo.setCompileOptions(new OptionValues(newRootMethod.compilationInfo.getCompileOptions().getMap()));

            EncodedGraph newEncodedGraph = copyEncodedGraph(newRootMethod.compilationInfo.getCompilationGraph().getEncodedGraph());

            duplicateMethod.compilationInfo.encodeGraph(decodeGraph(newEncodedGraph, duplicateMethod));

            return duplicateMethod;
        }

        private EncodedGraph copyEncodedGraph(EncodedGraph original) {
            Object[] originalObjects = original.getObjects();
            // Only the object pool is rewritten. The encoding and node class arrays are copied as
            // they are, and assumptions and inlined methods are shared with the original.
            Object[] newObjects = new Object[originalObjects.length];

            for (int i = 0; i < originalObjects.length; i++) {
                newObjects[i] = replaceObject(originalObjects[i]);
            }
            return new EncodedGraph(
                            Arrays.copyOf(original.getEncoding(), original.getEncoding().length),
                            original.getStartOffset(), newObjects,
                            Arrays.copyOf(original.getNodeClasses(), original.getNodeClasses().length),
                            original.getAssumptions(), original.getInlinedMethods(),
                            original.hasUnsafeAccess(), original.trackNodeSourcePosition());
        }

        private StructuredGraph decodeGraph(EncodedGraph encodedGraph, ResolvedJavaMethod newMethod) {
            DebugContext debug = graph.getDebug();
            // The graph is built with the caller graph's options. It does not record inlined
            // methods and carries an invalid compilation id, because it exists only to be
            // re-encoded.
            StructuredGraph newGraph = new StructuredGraph.Builder(graph.getOptions(), debug)
                            .method(newMethod)
                            .recordInlinedMethods(false)
                            .trackNodeSourcePosition(encodedGraph.trackNodeSourcePosition())
                            .compilationId(CompilationIdentifier.INVALID_COMPILATION_ID)
                            .build();
            try (DebugContext.Scope scope = debug.scope("HotMethodDuplicationPhase#decodeGraph", newGraph, newMethod)) {
                new GraphDecoder(AnalysisParsedGraph.HOST_ARCHITECTURE, newGraph).decode(encodedGraph);
            } catch (Throwable ex) {
                // debug.handle reports the failure in the decode scope, and the exception it
                // returns is thrown.
                throw debug.handle(ex);
            }
            return newGraph;
        }

        private Object replaceObject(Object original) {
            // Null entries stay null and never enter the map.
            if (original == null) {
                return null;
            }
            // Memoized by identity, so recursive calls such as replacing a position's caller chain
            // reuse earlier replacements.
            return objectMap.computeIfAbsent(original, this::replaceObjectValue);
        }

        private ResolvedJavaMethod replaceMethod(ResolvedJavaMethod method) {
            // Only the root method itself is redirected. Other methods pass through replaceObject,
            // whose fallback returns them unchanged.
            if (Objects.equals(method, rootMethod)) {
                return duplicateMethod;
            } else {
                return (ResolvedJavaMethod) replaceObject(method);
            }
        }

        private Object replaceObjectValue(Object original) {
            Object value;
            if (original instanceof Node) {
                // Only data objects from the pool may be replaced; graph nodes are rejected
                // outright.
                throw VMError.shouldNotReachHere("Must not replace a Graal graph nodes, only data objects referenced from a node");
            }

            // The branches test the exact class, so subclasses of these types fall through to the
            // unchanged case.
            if (original.getClass() == ResolvedJavaMethodBytecode.class) {
                ResolvedJavaMethodBytecode rjmb = (ResolvedJavaMethodBytecode) original;
                HostedMethod method = (HostedMethod) replaceObject(rjmb.getMethod());
                // A bytecode object of the root method becomes one of the copy with the same
                // origin, for example a self-reference from the root's own bytecode.
                value = new ResolvedJavaMethodBytecode(replaceMethod(method), rjmb.getOrigin());
            } else if (original.getClass() == SubstrateMethodPointerConstant.class) {
                ResolvedJavaMethod targetMethod = ((SubstrateMethodPointerConstant) original).pointer().getMethod();
                // A method pointer to the root becomes a pointer to the copy; pointers to other
                // methods get a new constant with the same target.
                value = new SubstrateMethodPointerConstant(new MethodPointer(replaceMethod(targetMethod)));
            } else if (original.getClass() == NodeSourcePosition.class) {
                NodeSourcePosition nsp = (NodeSourcePosition) original;
                // The caller chain is replaced recursively, so every frame whose method is the
                // root is redirected while language, BCI and marker are kept.
                NodeSourcePosition newNsp = (NodeSourcePosition) replaceObject(nsp.getCaller());
                ResolvedJavaMethod newMethod = replaceMethod(nsp.getMethod());
                value = new NodeSourcePosition(nsp.getSourceLanguage(), newNsp, newMethod, nsp.getBCI(), nsp.getMarker());
            } else {
                // All other objects are shared with the original graph.
                value = original;
            }
            return value;
        }

        /**
         * Cache key: two keys are equal when both the bytecode position and the analysis method
         * are equal.
         */
        private static final class PositionMethodKey {
            final BytecodePosition position;
            final AnalysisMethod method;

            PositionMethodKey(BytecodePosition position, AnalysisMethod method) {
                this.position = position;
                this.method = method;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o)
                    return true;
                if (o == null || getClass() != o.getClass())
                    return false;
                PositionMethodKey that = (PositionMethodKey) o;
                return Objects.equals(position, that.position) && Objects.equals(method, that.method);
            }

            @Override
            public int hashCode() {
                return Objects.hash(position, method);
            }
        }
    }

    private static final class DuplicatedMethodKey implements MultiMethod.MultiMethodKey {
        /**
         * Taken from the static counter, so each key instance gets its own index across all phase
         * runs.
         */
        final int index = counter.getAndIncrement();

        @Override
        public String toString() {
            // The label shows the index, for example Hot_Method_Key_3 for the fourth key created.
            return "Hot_Method_Key_" + index;
        }
    }

    /**
     * An AtomicInteger so that concurrent runs still draw distinct indices.
     */
    private static final AtomicInteger counter = new AtomicInteger();
}
