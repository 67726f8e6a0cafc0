/*
 * Creates, caches and wires in adapter stubs that let Truffle call targets pass arguments and
 * results in typed, unboxed form, chosen from their argument and return profiles. An i2c adapter
 * takes (target, code address, Object[]), unboxes the array when specialized, and calls typed
 * compiled code indirectly. A c2i adapter takes typed arguments, boxes them into an Object[] and
 * calls the interpreter entry method for its return kind. Invocation plugins registered at image
 * build time rewrite the invokeFromInterpreterReturn*, invokeFromCompiledReturn* and
 * specializeArguments calls, and fixupFrameState must run later to undo the frame-state move made
 * for specializeArguments. When compiling in isolates, the same steps are split across
 * @CEntryPoint methods that pass handles and image-heap references between the client and compiler
 * isolates.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.annotate.UnknownPrimitiveField;
import com.oracle.svm.core.c.function.CEntryPointOptions;
import com.oracle.svm.core.deopt.SubstrateInstalledCode;
import com.oracle.svm.core.graal.code.SubstrateCallingConventionType;
import com.oracle.svm.core.graal.code.SubstrateCompilationIdentifier;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.meta.SharedRuntimeMethod;
import com.oracle.svm.core.graal.replacements.SubstrateGraphKit;
import com.oracle.svm.core.meta.SubstrateObjectConstant;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.RuntimeOptionValues;
import com.oracle.svm.core.snippets.KnownIntrinsics;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.graal.GraalSupport;
import com.oracle.svm.graal.SubstrateGraalUtils;
import com.oracle.svm.graal.isolated.ClientHandle;
import com.oracle.svm.graal.isolated.ClientIsolateThread;
import com.oracle.svm.graal.isolated.CompilerHandle;
import com.oracle.svm.graal.isolated.CompilerIsolateThread;
import com.oracle.svm.graal.isolated.ImageHeapObjects;
import com.oracle.svm.graal.isolated.ImageHeapRef;
import com.oracle.svm.graal.isolated.IsolatedCompileClient;
import com.oracle.svm.graal.isolated.IsolatedCompileContext;
import com.oracle.svm.graal.isolated.IsolatedGraalUtils;
import com.oracle.svm.graal.isolated.IsolatedHandles;
import com.oracle.svm.graal.isolated.IsolatedObjectConstant;
import com.oracle.svm.graal.isolated.IsolatedRuntimeCodeInstaller;
import com.oracle.svm.graal.meta.RuntimeCodeInstaller;
import com.oracle.svm.graal.meta.SubstrateInstalledCodeImpl;
import com.oracle.svm.graal.meta.SubstrateMetaAccess;
import com.oracle.svm.graal.meta.SubstrateSignature;
import com.oracle.svm.graal.meta.SubstrateType;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.meta.MethodPointer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.JavaType;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.Signature;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.core.common.PermanentBailoutException;
import jdk.graal.compiler.core.common.RetryableBailoutException;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.core.common.type.StampPair;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.nodes.BeginNode;
import jdk.graal.compiler.nodes.CallTargetNode;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.FrameState;
import jdk.graal.compiler.nodes.IndirectCallTargetNode;
import jdk.graal.compiler.nodes.ParameterNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.extended.BoxNode;
import jdk.graal.compiler.nodes.extended.UnboxNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderTool;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;
import jdk.graal.compiler.nodes.java.LoadIndexedNode;
import jdk.graal.compiler.nodes.java.NewArrayNode;
import jdk.graal.compiler.nodes.java.StoreIndexedNode;
import jdk.graal.compiler.printer.GraalDebugHandlersFactory;
import jdk.graal.compiler.truffle.common.CompilableTruffleAST;
import jdk.graal.compiler.truffle.compiler.nodes.TruffleAssumption;
import jdk.graal.compiler.truffle.options.PolyglotCompilerOptions;
import jdk.graal.compiler.truffle.runtime.OptimizedAssumption;
import jdk.graal.compiler.truffle.runtime.OptimizedCallTarget;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.PinnedObject;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.function.CFunctionPointer;
import org.graalvm.nativeimage.c.type.WordPointer;
import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.word.WordFactory;

/**
 * Image singleton holding three things: the hosted typed entry methods for each supported return
 * kind, the address of the Object-returning interpreter entry, and a cache of installed adapters
 * shared by all call targets.
 */
final class CallTargetAdapters {

    /**
     * Parameter 0 of every adapted signature is the call target, so user arguments start at index
     * 1. For example, the signature (target, int, double) has a parameter count of 3 and 2 user
     * arguments.
     */
    private static final int FIRST_ARG_INDEX = 1;

    static void install(MetaAccessProvider metaAccess) {
        // Must run before any call to singleton(), because the lookup below expects the entry to
        // exist.
        ImageSingletons.add(CallTargetAdapters.class, new CallTargetAdapters(metaAccess));
    }

    @Fold
    static CallTargetAdapters singleton() {
        return ImageSingletons.lookup(CallTargetAdapters.class);
    }

    /**
     * Hosted option keys, so their values are fixed when the image is built: typed arguments
     * default to on and typed results default to off.
     */
    public static class CallTargetOptions {
        public static final HostedOptionKey<Boolean> UseTypedArguments = new HostedOptionKey<>(true);
        public static final HostedOptionKey<Boolean> UseTypedResult = new HostedOptionKey<>(Boolean.FALSE);
    }

    /**
     * Return kinds for which typed entry methods exist. Other return types fall back to
     * {@code Object}.
     */
    private static final EnumSet<JavaKind> SUPPORTED_KINDS = EnumSet.of(JavaKind.Int, JavaKind.Long,
                    JavaKind.Double, JavaKind.Boolean, JavaKind.Object);
    /**
     * Keyed by return kind and filled for each kind in SUPPORTED_KINDS. The compiled entry table
     * supplies the outer method of a CompiledAdapterEntry, chosen by the return kind of its
     * signature.
     */
    final Map<JavaKind, ResolvedJavaMethod> compiledEntryMethods;
    /**
     * Each c2i adapter calls the method of its return kind; for example, an int-returning adapter
     * calls interpreterEntryReturnInt.
     */
    final Map<JavaKind, ResolvedJavaMethod> interpreterEntryMethods;

    /**
     * Assigned only in setInterpreterEntryPointer, during the compilation phase after analysis;
     * the annotation keeps the analysis from treating its value as known.
     */
    @UnknownPrimitiveField private CFunctionPointer interpreterEntryPointer;

    /**
     * Keyed by adapterName, so the i2c and c2i prefixes keep the two adapter kinds apart.
     * computeIfAbsent on this concurrent map creates at most one adapter per name even when
     * compilations race.
     */
    private final ConcurrentMap<String, SubstrateInstalledCode> installedAdapters = new ConcurrentHashMap<>();

    @Platforms(Platform.HOSTED_ONLY.class)
    CallTargetAdapters(MetaAccessProvider metaAccess) {
        compiledEntryMethods = new EnumMap<>(JavaKind.class);
        interpreterEntryMethods = new EnumMap<>(JavaKind.class);
        for (JavaKind kind : SUPPORTED_KINDS) {
            // Lookup hosted methods
            compiledEntryMethods.put(kind, metaAccess.lookupJavaMethod(compiledEntryReturnMethod(kind)));
            interpreterEntryMethods.put(kind, metaAccess.lookupJavaMethod(interpreterEntryReturnMethod(kind)));
        }
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    private static Method compiledEntryReturnMethod(JavaKind kind) {
        try {
            return SubstrateEnterpriseOptimizedCallTarget.class.getDeclaredMethod("compiledEntryReturn" + kind.name(), SubstrateEnterpriseOptimizedCallTarget.class, Object[].class);
        } catch (NoSuchMethodException e) {
            throw VMError.shouldNotReachHere(e);
        }
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    private static Method interpreterEntryReturnMethod(JavaKind kind) {
        try {
            return SubstrateEnterpriseOptimizedCallTarget.class.getDeclaredMethod("interpreterEntryReturn" + kind.name(), SubstrateEnterpriseOptimizedCallTarget.class, Object[].class);
        } catch (NoSuchMethodException e) {
            throw VMError.shouldNotReachHere(e);
        }
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public void registerCompiledMethods(Feature.BeforeAnalysisAccess access) {
        FeatureImpl.BeforeAnalysisAccessImpl impl = (FeatureImpl.BeforeAnalysisAccessImpl) access;
        for (ResolvedJavaMethod method : interpreterEntryMethods.values()) {
            impl.registerAsCompiled((AnalysisMethod) method);
        }
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public void setInterpreterEntryPointer(Feature.CompilationAccess access) {
        // Lookup address of runtime compiled method
        FeatureImpl.CompilationAccessImpl config = (FeatureImpl.CompilationAccessImpl) access;
        ResolvedJavaMethod method = config.getMetaAccess().lookupJavaMethod(interpreterEntryReturnMethod(JavaKind.Object));
        this.interpreterEntryPointer = MethodPointer.factory(method);
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public static void registerInterpreterInvokePlugins(InvocationPlugins plugins) {
        InvocationPlugins.Registration registration = new InvocationPlugins.Registration(plugins, SubstrateEnterpriseOptimizedCallTarget.class);
        for (JavaKind kind : SUPPORTED_KINDS) {
            registration.register4("invokeFromInterpreterReturn" + kind.name(), long.class, SubstrateEnterpriseOptimizedCallTarget.class, long.class, Object[].class,
                            new InvocationPlugin() {
                                @Override
                                public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode address, ValueNode target, ValueNode entryPointer,
                                                ValueNode arguments) {
                                    // Returning true tells the graph builder that the invoke was
                                    // fully replaced.
                                    emitTypedInvoke(b, targetMethod, address, target, entryPointer, arguments);
                                    return true;
                                }
                            });

        }
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    public static void registerCompiledInvokePlugins(InvocationPlugins plugins, boolean disabled) {
        InvocationPlugins.Registration registration = new InvocationPlugins.Registration(plugins, SubstrateEnterpriseOptimizedCallTarget.class);
        for (JavaKind kind : SUPPORTED_KINDS) {
            registration.register3("invokeFromCompiledReturn" + kind.name(), SubstrateEnterpriseOptimizedCallTarget.class, long.class, Object[].class,
                            new InvocationPlugin() {
                                @Override
                                public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode target, ValueNode address, ValueNode arguments) {
                                    // Returning false leaves the original invoke in the graph.
                                    if (disabled) {
                                        return false;
                                    }
                                    emitInvokeSpecialized(b, targetMethod, target, address, arguments);
                                    return true;
                                }
                            });
        }

        // Replaces specializeArguments(target, arguments) with the array built by
        // boxArgumentsIntoArray, so the root method can receive typed parameters.
        registration.register2("specializeArguments", SubstrateEnterpriseOptimizedCallTarget.class, Object[].class,
                        new InvocationPlugin() {
                            @Override
                            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode target, ValueNode arguments) {
                                if (disabled) {
                                    return false;
                                }
                                boxArgumentsIntoArray(b, target, arguments);
                                return true;
                            }
                        });
    }

    /**
     * Creates the adapters for the passed in {@link CompilableTruffleAST} and returns its typed
     * compiled entry method.
     */
    ResolvedJavaMethod rootForCallTarget(CompilableTruffleAST compilable) {
        // When compiling in an isolate, the entry method is created through the client isolate.
        if (isCompilingInIsolates()) {
            // The compilable is a handle to an object in the client isolate. The client builds the
            // entry and hands back a compiler handle, which is resolved here.
            ClientHandle<?> ref = ((IsolatedObjectConstant) compilable.asJavaConstant()).getHandle();
            CompilerHandle<ResolvedJavaMethod> methodHandle = rootForIsolatedCallTarget(IsolatedCompileContext.get().getClient(), ref);
            return (ResolvedJavaMethod) IsolatedCompileContext.get().unhand(methodHandle);
        } else {
            // In a single isolate, createCallTargetEntry returns the CompiledAdapterEntry object
            // itself.
            return (ResolvedJavaMethod) createCallTargetEntry(compilable);
        }
    }

    /**
     * Returns the CompiledAdapterEntry in a single isolate, or the raw long of a compiler handle
     * when compiling in isolates. rootForIsolatedCallTarget relies on this and casts the result to
     * Long.
     */
    private Object createCallTargetEntry(CompilableTruffleAST compilable) {
        SubstrateEnterpriseOptimizedCallTarget target = (SubstrateEnterpriseOptimizedCallTarget) compilable;

        OptimizedCallTarget.ArgumentsProfile argumentsProfile = target.getArgumentsProfile();
        OptimizedCallTarget.ReturnProfile outerReturnProfile = target.getReturnProfile();
        List<OptimizedAssumption> assumptionList = new ArrayList<>();

        // A null result means there is no usable argument profile. The entry is then unspecialized
        // and uses the base signature (target, Object[]) returning Object.
        Class<?>[] argumentClasses = SubstrateEnterpriseOptimizedCallTarget.profiledArgumentClasses(argumentsProfile);
        if (argumentClasses != null) {
            // The compiled entry relies on the profiled argument classes, so the profile's
            // assumption must be part of it.
            assumptionList.add(argumentsProfile.getAssumption());
        }
        // A profiled Integer maps to int and kind Int, which is supported, so Integer is kept. A
        // profiled Short maps to kind Short, which is not supported, so Object is used.
        Class<?> returnClass = resolveReturnClass(argumentsProfile, outerReturnProfile);
        // The return-profile assumption is needed only when the return type was narrowed from
        // Object.
        if (returnClass != Object.class) {
            assumptionList.add(outerReturnProfile.getAssumption());
        }

        OptimizedAssumption[] assumptions = assumptionList.toArray(new OptimizedAssumption[0]);
        boolean specialize = argumentClasses != null;
        String name = target.getName();
        SubstrateSignature signature = createSignature(argumentClasses, returnClass, specialize);

        CompilerHandle<SubstrateSignature> signatureHandle = IsolatedHandles.nullHandle();
        if (isCompilingInIsolates()) {
            // The compiler isolate needs its own copy of the signature, built from the same
            // classes and passed back as a handle.
            signatureHandle = createSignatureHandle(argumentClasses, returnClass, specialize);
        }

        // Creates or reuses the i2c adapter for this signature; its installed code is stored in
        // the entry as the target address.
        SubstrateInstalledCode targetAddress = getOrCreateI2CAdapter(target, signature, signatureHandle, specialize);
        // Prepare compiled adapter entry method that can be called through a direct call
        String reason = adapterName(name, signature, specialize);
        // The return kind is always one of SUPPORTED_KINDS: the base signature returns Object, and
        // toSupportedClass narrows a specialized return class to one of those kinds, so this
        // lookup finds an entry.
        SharedRuntimeMethod outerMethod = (SharedRuntimeMethod) compiledEntryMethods.get(signature.getReturnKind());
        JavaConstant[] assumptionConstants;
        if (isCompilingInIsolates()) {
            // the assumptions are passed to the compiler isolate as handles below
            assumptionConstants = null;
        } else {
            assumptionConstants = new JavaConstant[assumptions.length];
            for (int i = 0; i < assumptions.length; i++) {
                // Wraps each assumption object as a constant that the same-isolate compiler can
                // embed.
                assumptionConstants[i] = SubstrateObjectConstant.forObject(assumptions[i]);
            }
        }

        CompiledAdapterEntry entry = new CompiledAdapterEntry(reason, signature, assumptionConstants, specialize, outerMethod, targetAddress);
        if (isCompilingInIsolates()) {
            IsolatedCompileClient client = IsolatedCompileClient.get();
            // Each assumption crosses to the compiler as a client handle;
            // createCompilationTypedEntryMethod wraps the handles back into
            // IsolatedObjectConstants.
            ClientHandle<?>[] assumptionHandles = new ClientHandle<?>[assumptions.length];
            for (int i = 0; i < assumptions.length; i++) {
                assumptionHandles[i] = client.hand(assumptions[i]);
            }
            // The handle array is pinned so the address of its first element stays valid while the
            // compiler isolate reads it during the call.
            try (PinnedObject handlesPointer = PinnedObject.create(assumptionHandles)) {
                return createCompilationTypedEntryMethod(client.getCompiler(), client.hand(entry),
                                client.createStringInCompiler(reason), signatureHandle,
                                (WordPointer) handlesPointer.addressOfArrayElement(0), IsolatedGraalUtils.getNullableArrayLength(assumptionHandles), specialize, ImageHeapObjects.ref(outerMethod)).rawValue();
            }
        } else {
            return entry;
        }
    }

    @CEntryPoint
    @CEntryPointOptions(include = CEntryPointOptions.NotIncludedAutomatically.class, publishAs = CEntryPointOptions.Publish.NotPublished)
    private static CompilerHandle<ResolvedJavaMethod> rootForIsolatedCallTarget(ClientIsolateThread ignored, ClientHandle<?> compilableHandle) {
        CompilableTruffleAST compilable = (CompilableTruffleAST) IsolatedCompileClient.get().unhand(compilableHandle);
        // Runs in the client isolate. In isolate mode createCallTargetEntry returns a boxed long,
        // which is turned back into a compiler handle here.
        return (CompilerHandle<ResolvedJavaMethod>) WordFactory.signed(((Long) singleton().createCallTargetEntry(compilable)).longValue());
    }

    /**
     * Runs in the client. Turns each argument class into an ImageHeapRef that the compiler isolate
     * can dereference. A null class array gives a null pointer, and the count from
     * getNullableArrayLength lets the compiler side restore the null.
     */
    private static CompilerHandle<SubstrateSignature> createSignatureHandle(Class<?>[] argumentClasses, Class<?> returnClass, boolean specialize) {
        // Ensure that we keep object reachable while needed in native code
        ImageHeapRef<?>[] argumentClassRefs = null;
        if (argumentClasses != null) {
            argumentClassRefs = new ImageHeapRef<?>[argumentClasses.length];
            for (int i = 0; i < argumentClasses.length; i++) {
                argumentClassRefs[i] = ImageHeapObjects.ref(argumentClasses[i]);
            }
        }
        try (PinnedObject argClassesPointer = PinnedObject.create(argumentClassRefs)) {
            WordPointer argClassesAddress = WordFactory.nullPointer();
            if (argumentClassRefs != null) {
                // The pinned array object acts as a backing storage for the arrays used in native
                // code
                argClassesAddress = (WordPointer) argClassesPointer.addressOfArrayElement(0);
            }
            // The compiler isolate rebuilds the signature from the return class ref and the pinned
            // ref array; that array must stay pinned until this call returns.
            return createAdaptedSignatureInCompiler0(IsolatedCompileClient.get().getCompiler(),
                            ImageHeapObjects.ref(returnClass), argClassesAddress, IsolatedGraalUtils.getNullableArrayLength(argumentClassRefs), specialize);
        }
    }

    @CEntryPoint
    @CEntryPointOptions(include = CEntryPointOptions.NotIncludedAutomatically.class, publishAs = CEntryPointOptions.Publish.NotPublished)
    private static CompilerHandle<SubstrateSignature> createAdaptedSignatureInCompiler0(CompilerIsolateThread ignored, ImageHeapRef<Class<?>> returnClassRef, WordPointer classRefsAddress,
                    int nullableArgClassRefCount, boolean specialize) {
        // Compiler-isolate side of createSignatureHandle. A negative count stands for a null class
        // array, which makes createSignature fall through to the specialize flag exactly as in the
        // client.
        Class<?> returnClass = ImageHeapObjects.deref(returnClassRef);
        Class<?>[] argumentClasses = null;
        if (nullableArgClassRefCount >= 0) {
            argumentClasses = new Class<?>[nullableArgClassRefCount];
            for (int i = 0; i < nullableArgClassRefCount; i++) {
                argumentClasses[i] = ImageHeapObjects.deref(classRefsAddress.read(i));
            }
        }
        SubstrateSignature signature = createSignature(argumentClasses, returnClass, specialize);
        // The signature is created with the compiler isolate's meta access and handed back as a
        // compiler handle for later calls to unhand.
        return IsolatedCompileContext.get().hand(signature);
    }

    @CEntryPoint
    @CEntryPointOptions(include = CEntryPointOptions.NotIncludedAutomatically.class, publishAs = CEntryPointOptions.Publish.NotPublished)
    private static CompilerHandle<ResolvedJavaMethod> createCompilationTypedEntryMethod(CompilerIsolateThread ignored,
                    ClientHandle<CompiledAdapterEntry> runtimeAdapterEntryHandle,
                    CompilerHandle<String> identifierHandle, CompilerHandle<SubstrateSignature> signatureHandle,
                    WordPointer assumptionHandlesAddress, int assumptionCount, boolean specialize, ImageHeapRef<SharedRuntimeMethod> interpreterEntryRef) {

        // Compiler-isolate side of createCallTargetEntry. It rebuilds the name, the signature and
        // the assumptions from handles, then creates the entry method that the compiler works on.
        String identifier = IsolatedCompileContext.get().unhand(identifierHandle);

        SubstrateSignature signature = IsolatedCompileContext.get().unhand(signatureHandle);
        JavaConstant[] assumptions = new JavaConstant[assumptionCount];
        for (int i = 0; i < assumptionCount; i++) {
            // Reads each client handle from the pinned array that createCallTargetEntry passed in.
            ClientHandle<?> assumptionHandle = assumptionHandlesAddress.read(i);
            assumptions[i] = new IsolatedObjectConstant(assumptionHandle, false);
        }
        // This is the method createCallTargetEntry passed as outerMethod, taken from the compiled
        // entry table.
        SharedRuntimeMethod interpreterMethod = ImageHeapObjects.deref(interpreterEntryRef);
        EntryCallTargetMethod method = new EntryCallTargetMethod(runtimeAdapterEntryHandle, identifier, signature, assumptions, specialize, interpreterMethod);
        return IsolatedCompileContext.get().hand(method);
    }

    private static Class<?> resolveReturnClass(OptimizedCallTarget.ArgumentsProfile argumentsProfile, OptimizedCallTarget.ReturnProfile outerReturnProfile) {
        // Takes the profiled return class and narrows it to a class whose kind is in
        // SUPPORTED_KINDS, or Object.
        return toSupportedClass(SubstrateEnterpriseOptimizedCallTarget.profiledReturnClass(argumentsProfile, outerReturnProfile));
    }

    static JavaKind returnKindOf(OptimizedCallTarget.ArgumentsProfile argumentsProfile, OptimizedCallTarget.ReturnProfile outerReturnProfile) {
        // Converts the narrowed class to a kind: a profiled Long gives JavaKind.Long, and an
        // unsupported or non-boxed class gives JavaKind.Object.
        return JavaKind.fromJavaClass(toPrimitiveClass(resolveReturnClass(argumentsProfile, outerReturnProfile)));
    }

    /**
     * Plugin body for specializeArguments. The graph's method must be a SpecializedRootMethod.
     * When it is specialized, the incoming Object[] is replaced by an array boxed from typed
     * parameters.
     */
    private static void boxArgumentsIntoArray(GraphBuilderContext b, ValueNode target, ValueNode arguments) {
        assert target.isConstant();
        SpecializedRootMethod method = (SpecializedRootMethod) b.getGraph().method();
        if (method.specialized) {
            // record the profile assumptions in the graph
            for (JavaConstant c : method.assumptionConstants) {
                // Recording the profile assumptions ties the compiled code to the argument and
                // return profiles it was specialized for.
                b.getGraph().getAssumptions().record(new TruffleAssumption(c));
            }

            // For the signature (target, int, double) this gives 3 - 1 = 2 typed parameters, at
            // indices 1 and 2.
            int numberOfArguments = method.getSubstrateSignature().getParameterCount(false) - FIRST_ARG_INDEX;
            List<ValueNode> specializedArguments = new ArrayList<>();
            for (int i = 0; i < numberOfArguments; i++) {
                SubstrateType type = method.getSubstrateSignature().getParameterType(i + FIRST_ARG_INDEX, null);
                // Each parameter stamp comes from the declared type in the typed signature, so
                // primitives enter as unboxed values.
                StampPair stamp = StampFactory.forDeclaredType(b.getGraph().getAssumptions(), type, false);
                ValueNode paramNode = b.append(new ParameterNode(i + FIRST_ARG_INDEX, stamp));
                specializedArguments.add(paramNode);
            }
            ValueNode result = boxArguments(b, specializedArguments, method.getSubstrateSignature());
            // Every use of the original arguments node now reads the newly boxed array instead.
            arguments.replaceAndDelete(result);

            // Keep the start state on a separate node until the arguments array is virtualized
            ArgumentsArrayNode argumentsArray = b.append(new ArgumentsArrayNode());
            argumentsArray.setBegin(b.append(new BeginNode()));
            method.argumentsArray = argumentsArray;
            FrameState startStateAfter = b.getGraph().start().stateAfter();
            // We are just going to replace the stateAfter with the array marked as virtual so it's
            // safe to clear the original state after.
            b.getGraph().start().setStateAfter(null);
            argumentsArray.setStateAfter(startStateAfter);
            // The pushed array becomes the value of the specializeArguments call.
            b.push(JavaKind.Object, result);
        } else {
            // Just use the original argument Object[]
            b.push(JavaKind.Object, arguments);
        }
    }

    /**
     * Restores the frame state of the start node from the arguments array node and removes that
     * node.
     */
    static void fixupFrameState(StructuredGraph graph) {
        ArgumentsArrayNode argumentsArray = ((SpecializedRootMethod) graph.method()).argumentsArray;
        // A null array node means boxArgumentsIntoArray did not specialize this graph, and nothing
        // is changed.
        if (argumentsArray != null) {
            if (graph.start().next() != argumentsArray) {
                // The array is not directly related to the start node and should have been
                // virtualized already.
                throw new PermanentBailoutException("boxed parameters array must be virtualized now");
            }
            // Moves the saved frame state back to the start node before the array node is removed.
            graph.start().setStateAfter(argumentsArray.stateAfter());

            // Replace all usages of the array node by the regular start state.
            argumentsArray.virtualize();
            graph.getDebug().dump(3, graph, "After FrameState fixup");
        }
    }

    private static boolean isCompilingInIsolates() {
        // Read on each use, so every branch below follows the current setting.
        return SubstrateOptions.shouldCompileInIsolates();
    }

    /**
     * Plugin body for invokeFromCompiledReturn<Kind>(target, address, arguments). With a constant
     * target, it installs that target's adapters and, when the target is specialized, passes the
     * arguments unboxed. Otherwise it passes the Object[] under the base signature.
     */
    private static void emitInvokeSpecialized(GraphBuilderContext b, ResolvedJavaMethod targetMethod, ValueNode target, ValueNode address, ValueNode arguments) {
        assert b.getMetaAccess() == SubstrateMetaAccess.singleton() : "Unexpected MetaAccessProvider";
        SubstrateSignature resultSignature = null;
        List<ValueNode> args = new ArrayList<>();
        args.add(target);
        if (target.isConstant()) {
            if (isCompilingInIsolates()) {
                // In isolate mode the adapters are installed in the client, which owns the call
                // target object; the specialized signature comes back as a compiler handle.
                ClientHandle<?> ref = ((IsolatedObjectConstant) target.asJavaConstant()).getHandle();
                CompilerHandle<SubstrateSignature> signatureHandle = trySpecializeInvokeInClient(IsolatedCompileContext.get().getClient(), ref);
                resultSignature = IsolatedCompileContext.get().unhand(signatureHandle);
            } else {
                // In the context of the same isolate, safely assume the object is one of our
                // SubstrateEnterpriseOptimizedCallTargets.
                Object obj = SubstrateObjectConstant.asObject(target.asJavaConstant());
                SubstrateEnterpriseOptimizedCallTarget specializableTarget = KnownIntrinsics.convertUnknownValue(obj, SubstrateEnterpriseOptimizedCallTarget.class);
                // In a single isolate installAdapters returns the specialized signature directly,
                // or null when the arguments are unprofiled.
                resultSignature = (SubstrateSignature) singleton().installAdapters(specializableTarget);
            }

            if (resultSignature != null) {
                // args already holds the target, so each unboxed array element is appended after
                // it.
                unboxArguments(b, arguments, resultSignature, args);
            }
        }
        if (resultSignature == null) {
            // Used when the target is not constant or not specialized: the call takes (target,
            // Object[]) and returns Object.
            resultSignature = createBaseSignature(SubstrateMetaAccess.singleton());
            args.add(arguments);
        }

        // check the return kind of the compiled entry method
        JavaKind returnKind = targetMethod.getSignature().getReturnKind();
        JavaKind baseReturnKind = resultSignature.getReturnKind();
        // For example, an int-returning intercepted method paired with the Object-returning base
        // signature leads to the retry below.
        if (returnKind != baseReturnKind) {
            /*
             * The specialized call target has changed in meantime in a way that the call signature
             * of the current compilation unit is no longer correct, so bail out and retry.
             */
            throw new RetryableBailoutException("Specialized return type of call target changed while compiling code from %s to %s", returnKind, baseReturnKind);
        }
        // The stamp is built from the kind alone, so an Object result carries no more precise
        // type.
        StampPair returnStamp = StampPair.createSingle(StampFactory.forKind(returnKind));

        // A static Java call through the raw code address in address, with parameter types taken
        // from the chosen signature and no resolved target method.
        CallTargetNode callTarget = b.add(new IndirectCallTargetNode(
                        address,
                        args.toArray(new ValueNode[args.size()]),
                        returnStamp,
                        resultSignature.toParameterTypes(null),
                        null,
                        SubstrateCallingConventionType.JavaCall,
                        CallTargetNode.InvokeKind.Static));
        // Pushes the call's result with the intercepted method's return kind, in place of the
        // original invoke.
        b.handleReplacedInvoke(callTarget, returnKind);
    }

    /**
     * Returns the specialized signature, or null when the arguments are unprofiled, in a single
     * isolate. In isolate mode it returns the raw long of the signature handle, which is the null
     * handle when unprofiled.
     */
    private Object installAdapters(SubstrateEnterpriseOptimizedCallTarget specializableTarget) {
        OptimizedCallTarget.ArgumentsProfile argumentsProfile = specializableTarget.getArgumentsProfile();
        Class<?>[] argumentClasses = SubstrateEnterpriseOptimizedCallTarget.profiledArgumentClasses(argumentsProfile);
        OptimizedCallTarget.ReturnProfile returnProfile = specializableTarget.getReturnProfile();
        Class<?> returnClazz = resolveReturnClass(argumentsProfile, returnProfile);
        SubstrateInstalledCode callTargetAddress = null;
        SubstrateSignature signature = null;
        CompilerHandle<SubstrateSignature> signatureHandle = IsolatedHandles.nullHandle();
        if (argumentClasses != null) {
            signature = createSignature(argumentClasses, returnClazz, true);
            if (isCompilingInIsolates()) {
                signatureHandle = createSignatureHandle(argumentClasses, returnClazz, true);
            }
        }

        // A c2i adapter exists only for profiled arguments; otherwise callTargetAddress stays null
        // when it is installed.
        if (signature != null) {
            callTargetAddress = getOrCreateC2IAdapter(specializableTarget, signature, signatureHandle);
        }

        // The return-profile assumption is passed only when the return class was narrowed from
        // Object, matching the choice in createCallTargetEntry.
        specializableTarget.installAdapter(callTargetAddress, argumentsProfile.getAssumption(),
                        returnClazz != Object.class ? returnProfile.getAssumption() : null);
        // The long from rawValue is boxed to Long here; trySpecializeInvokeInClient unboxes it.
        return isCompilingInIsolates() ? signatureHandle.rawValue() : signature;
    }

    /**
     * Installs the adapters of the target in the client isolate and returns the compiler handle
     * of its specialized signature, or a null handle if the arguments are not specialized.
     */
    @CEntryPoint
    @CEntryPointOptions(include = CEntryPointOptions.NotIncludedAutomatically.class, publishAs = CEntryPointOptions.Publish.NotPublished)
    private static CompilerHandle<SubstrateSignature> trySpecializeInvokeInClient(@SuppressWarnings("unused") ClientIsolateThread ignored, ClientHandle<?> targetObjectHandle) {
        SubstrateEnterpriseOptimizedCallTarget target = (SubstrateEnterpriseOptimizedCallTarget) IsolatedCompileClient.get().unhand(targetObjectHandle);
        // Runs in the client and turns the boxed raw value from installAdapters back into a
        // compiler handle.
        return (CompilerHandle<SubstrateSignature>) WordFactory.signed(((Long) singleton().installAdapters(target)).longValue());
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    private static void emitTypedInvoke(GraphBuilderContext b, ResolvedJavaMethod targetMethod, ValueNode address, ValueNode target, ValueNode entryPointer, ValueNode arguments) {
        JavaType[] parameterTypes = new JavaType[]{b.getMetaAccess().lookupJavaType(SubstrateEnterpriseOptimizedCallTarget.class),
                        b.getMetaAccess().lookupJavaType(long.class), b.getMetaAccess().lookupJavaType(Object[].class)};
        ValueNode[] args = new ValueNode[]{target, entryPointer, arguments};
        // The result kind comes from the intercepted method, so each supported kind gets its own
        // typed call.
        JavaKind returnKind = targetMethod.getSignature().getReturnKind();
        StampPair returnStamp = StampPair.createSingle(StampFactory.forKind(returnKind));
        CallTargetNode callTarget = b.add(new IndirectCallTargetNode(
                        address, args,returnStamp,
                        parameterTypes,
                        null,
                        SubstrateCallingConventionType.JavaCall,
                        CallTargetNode.InvokeKind.Static));
        b.handleReplacedInvoke(callTarget, returnKind);
    }

    /**
     * Looks up or creates and installs the compiled-to-interpreter adapter for the given typed
     * signature.
     */
    private SubstrateInstalledCode getOrCreateC2IAdapter(OptimizedCallTarget target, SubstrateSignature specializationSignature, CompilerHandle<SubstrateSignature> signatureRef) {
        // For (target, int, double) returning int, the name is c2i_I_ID. Every call target with
        // the same kinds shares that one adapter.
        String name = adapterName("c2i", specializationSignature, true);
        // Only the first caller's target is used for creation, and compileAndInstall uses it only
        // for trace logging.
        return installedAdapters.computeIfAbsent(name, (k) -> createC2IAdapter(target, k, specializationSignature, signatureRef));
    }

    long interpreterEntryAddress() {
        // Valid only after setInterpreterEntryPointer has run during the image build.
        return this.interpreterEntryPointer.rawValue();
    }

    /**
     * Looks up or creates and installs the interpreter-to-compiled adapter for the given
     * signature.
     */
    private SubstrateInstalledCode getOrCreateI2CAdapter(OptimizedCallTarget target, SubstrateSignature signature, CompilerHandle<SubstrateSignature> signatureHandle, boolean specialized) {
        // All unspecialized call targets share the single adapter named i2c_unspecialized.
        String name = adapterName("i2c", signature, specialized);
        return installedAdapters.computeIfAbsent(name, (k) -> createI2CAdapter(target, k, signature, signatureHandle, specialized));
    }

    private SubstrateInstalledCode createC2IAdapter(OptimizedCallTarget target, String name, SubstrateSignature signature, CompilerHandle<SubstrateSignature> signatureHandle) {
        if (isCompilingInIsolates()) {
            // The client-side AdapterMethod is handed to the compiler so that the code compiled
            // there is installed against this object in the client.
            AdapterMethod adapter = new AdapterMethod(name, signature);
            IsolatedCompileClient client = IsolatedCompileClient.get();
            ClientHandle<SubstrateInstalledCode> comp = compileC2IAdapterInIsolate(client.getCompiler(), client.hand(adapter), client.createStringInCompiler(name), signatureHandle);
            return client.unhand(comp);
        } else {
            // In a single isolate, the adapter method takes the typed signature directly as its
            // own, because the graph loads typed arguments.
            StructuredGraph graph = buildC2IGraph(new AdapterMethod(name, signature), signature);
            return compileAndInstall(target, graph);
        }
    }

    @CEntryPoint
    @CEntryPointOptions(include = CEntryPointOptions.NotIncludedAutomatically.class, publishAs = CEntryPointOptions.Publish.NotPublished)
    private static ClientHandle<SubstrateInstalledCode> compileC2IAdapterInIsolate(CompilerIsolateThread ignored, ClientHandle<AdapterMethod> adapterHandle, CompilerHandle<String> identifierHandle,
                    CompilerHandle<SubstrateSignature> signatureHandle) {
        IsolatedCompileContext isolatedCompileContext = IsolatedCompileContext.get();
        String name = isolatedCompileContext.unhand(identifierHandle);
        SubstrateSignature signature = isolatedCompileContext.unhand(signatureHandle);
        // Wraps the client adapter handle so the compiled result can be installed against the
        // client-side method.
        SpecializedAdapterMethod adapter = new SpecializedAdapterMethod(name, signature, adapterHandle);
        // buildC2IGraph needs the interpreter entry table, so it runs on the compiler isolate's
        // singleton.
        StructuredGraph graph = singleton().buildC2IGraph(adapter, isolatedCompileContext.unhand(signatureHandle));
        return installGraphInClient(adapterHandle, graph);
    }

    /**
     * Compiles the adapter graph and installs the resulting code in the client isolate.
     */
    private static ClientHandle<SubstrateInstalledCode> installGraphInClient(ClientHandle<AdapterMethod> adapterHandle, StructuredGraph graph) {
        AdapterMethod method = (AdapterMethod) graph.method();
        // Compiled in the compiler isolate; the code is then copied into the client and bound to
        // the adapter handle.
        CompilationResult result = SubstrateGraalUtils.compileGraph(method, graph);
        return IsolatedRuntimeCodeInstaller.installInClientIsolate(method, adapterHandle, result, IsolatedHandles.nullHandle());
    }

    /**
     * Loads the typed parameters, boxes every parameter after the target into a new Object[], and
     * calls the interpreter entry for the return kind. For (target, int, double) returning int, it
     * calls interpreterEntryReturnInt(target, new Object[]{box(int), box(double)}).
     */
    private StructuredGraph buildC2IGraph(AdapterMethod method, SubstrateSignature signature) {
        SubstrateGraphKit kit = newAdapterGraphKit(method);
        List<ValueNode> args = kit.loadArguments(signature.toParameterTypes(null));

        ValueNode targetNode = args.get(0);
        List<ValueNode> specializedArguments = args.subList(1, args.size());
        ValueNode arguments = boxArguments(kit, specializedArguments, signature);
        JavaKind returnKind = signature.getReturnKind();
        // The call is created with exception edges that unwind, so an exception from the
        // interpreter entry leaves the adapter.
        ValueNode result = kit.createJavaCallWithExceptionAndUnwind(CallTargetNode.InvokeKind.Static, interpreterEntryMethods.get(returnKind), targetNode, arguments);
        kit.createReturn(result, returnKind);
        return kit.finalizeGraph();
    }

    private static SubstrateGraphKit newAdapterGraphKit(AdapterMethod method) {
        RuntimeConfiguration config = GraalSupport.getRuntimeConfig();
        // An empty InvocationPlugins registry means no plugin intercepts calls built into adapter
        // graphs.
        GraphBuilderConfiguration.Plugins plugins = new GraphBuilderConfiguration.Plugins(new InvocationPlugins());
        SubstrateCompilationIdentifier compilationId = new SubstrateCompilationIdentifier();
        RuntimeOptionValues runtimeOptionValues = RuntimeOptionValues.singleton();
        DebugContext.Builder builder = new DebugContext.Builder(runtimeOptionValues, new GraalDebugHandlersFactory(config.getSnippetReflection()));
        SubstrateGraphKit kit = new SubstrateGraphKit(builder.build(), method, config.getProviders(), config.getWordTypes(), plugins, compilationId);
        // The guards stage is set on the fresh graph before any nodes are added.
        kit.getGraph().setGuardsStage(StructuredGraph.GuardsStage.FIXED_DEOPTS);
        return kit;
    }

    /**
     * The adapter method always has the three-parameter shape (target, long, Object[]). The passed
     * signature describes the typed callee that the indirect call targets.
     */
    private static SubstrateInstalledCode createI2CAdapter(OptimizedCallTarget target, String name, SubstrateSignature signature, CompilerHandle<SubstrateSignature> runtimeSignatureRef, boolean specialized) {
        if (isCompilingInIsolates()) {
            AdapterMethod adapter = new AdapterMethod(name, signature);
            IsolatedCompileClient client = IsolatedCompileClient.get();
            ClientHandle<SubstrateInstalledCode> compHandle = compileI2CAdapterInIsolateAndInstall(client.getCompiler(), client.hand(adapter), client.createStringInCompiler(name), runtimeSignatureRef,
                            specialized);
            return client.unhand(compHandle);
        } else {
            // Only the adapter's own signature is the three-parameter shape; the graph still uses
            // the typed signature for its outgoing call.
            AdapterMethod adapter = new AdapterMethod(name, createIsolatedSignature(signature));
            StructuredGraph graph = buildI2CGraph(adapter, signature, specialized);
            return compileAndInstall(target, graph);
        }
    }

    @CEntryPoint
    @CEntryPointOptions(include = CEntryPointOptions.NotIncludedAutomatically.class, publishAs = CEntryPointOptions.Publish.NotPublished)
    private static ClientHandle<SubstrateInstalledCode> compileI2CAdapterInIsolateAndInstall(CompilerIsolateThread ignored, ClientHandle<AdapterMethod> adapterHandle,
                    CompilerHandle<String> identifierHandle, CompilerHandle<SubstrateSignature> signatureHandle, boolean specialized) {
        IsolatedCompileContext isolatedCompileContext = IsolatedCompileContext.get();
        SubstrateSignature cSignature = isolatedCompileContext.unhand(signatureHandle);
        // Gives the adapter method the three-parameter shape, while the unconverted signature is
        // used to build the call inside the graph.
        SubstrateSignature signature = createIsolatedSignature(cSignature);
        String name = isolatedCompileContext.unhand(identifierHandle);
        SpecializedAdapterMethod specializedAdapterMethod = new SpecializedAdapterMethod(name, signature, adapterHandle);
        StructuredGraph graph = buildI2CGraph(specializedAdapterMethod, isolatedCompileContext.unhand(signatureHandle), specialized);
        return installGraphInClient(adapterHandle, graph);
    }

    /**
     * Creates the adapter signature {@code (target, long address, Object[] arguments)} with the
     * return type of the given signature.
     */
    private static SubstrateSignature createIsolatedSignature(SubstrateSignature cSignature) {
        SubstrateMetaAccess metaAccess = SubstrateMetaAccess.singleton();
        SubstrateType[] parameterTypes = new SubstrateType[]{metaAccess.lookupJavaType(SubstrateEnterpriseOptimizedCallTarget.class),
                        metaAccess.lookupJavaType(long.class), metaAccess.lookupJavaType(Object[].class)};
        return new SubstrateSignature(parameterTypes, cSignature.getReturnType(null));
    }

    /**
     * Builds the interpreter-to-compiled adapter: it loads the call target, the code address and
     * the arguments array and calls the code indirectly, unboxing the arguments when specialized.
     */
    private static StructuredGraph buildI2CGraph(AdapterMethod method, SubstrateSignature signature, boolean specialized) {
        SubstrateGraphKit kit = newAdapterGraphKit(method);
        // Local slots: 0 is the target and 1 is the long address, which takes slots 1 and 2, so
        // the Object[] is in slot 3.
        ValueNode callTargetNode = kit.loadLocal(0, JavaKind.Object);
        ValueNode callTargetAddress = kit.loadLocal(1, JavaKind.Long);
        ValueNode arguments = kit.loadLocal(3, JavaKind.Object);

        List<ValueNode> specializedArguments = new ArrayList<>();
        specializedArguments.add(callTargetNode);
        // A specialized callee takes unboxed values, while an unspecialized callee keeps the base
        // signature (target, Object[]) and receives the array as it is.
        if (specialized) {
            unboxArguments(kit, arguments, signature, specializedArguments);
        } else {
            specializedArguments.add(arguments);
        }
        // The indirect call uses the typed signature, so its argument list must match it in count
        // and kinds.
        ValueNode result = kit.createIndirectCall(callTargetAddress, specializedArguments, signature, SubstrateCallingConventionType.JavaCall);
        kit.createReturn(result, signature.getReturnKind());
        return kit.finalizeGraph();
    }

    /**
     * Compiles the adapter graph in the current isolate and installs the resulting code.
     */
    private static SubstrateInstalledCode compileAndInstall(OptimizedCallTarget target, StructuredGraph graph) {
        // Only the single-isolate path installs code here; isolate mode uses installGraphInClient.
        assert !isCompilingInIsolates();
        AdapterMethod method = (AdapterMethod) graph.method();
        CompilationResult result = SubstrateGraalUtils.compileGraph(method, graph);
        SubstrateInstalledCode installedCode = new SubstrateInstalledCodeImpl(result.getName(), method);
        RuntimeCodeInstaller.install(method, result, installedCode);

        // The call target is used only to read this option and to write the trace line.
        if (target.getOptionValue(PolyglotCompilerOptions.TraceCompilation)) {
            target.log("created adapter " + method.getName() + " | CodeAddress 0x" + Long.toHexString(installedCode.getEntryPoint()));
        }
        return installedCode;
    }

    /**
     * Asserts one node per signature parameter after the target, allocates an Object[] of that
     * length, and stores each value in it, boxing primitives first. For (target, int, Object),
     * element 0 holds a boxed Integer and element 1 holds the object as it is.
     */
    private static ValueNode boxArguments(GraphBuilderTool kit, List<ValueNode> nodes, SubstrateSignature targetSignature) {
        int numberOfArguments = nodes.size();
        assert numberOfArguments == targetSignature.getParameterCount(false) - FIRST_ARG_INDEX;
        NewArrayNode newArray = kit.append(new NewArrayNode(kit.getMetaAccess().lookupJavaType(Object.class), ConstantNode.forInt(numberOfArguments, kit.getGraph()), true));
        for (int i = 0; i < numberOfArguments; i++) {
            ValueNode argument = nodes.get(i);
            JavaKind parameterKind = targetSignature.getParameterKind(i + FIRST_ARG_INDEX);
            if (parameterKind.isPrimitive()) {
                argument = kit.append(BoxNode.create(argument, kit.getMetaAccess().lookupJavaType(parameterKind.toBoxedJavaClass()), parameterKind));
            }
            // Stores use constant indices, so each value lands at its parameter's position minus
            // one.
            kit.append(new StoreIndexedNode(newArray, ConstantNode.forInt(i, kit.getGraph()), null, null, JavaKind.Object, argument));
        }
        return newArray;
    }

    /**
     * Reads elements 0 to n-1 of the array, where n is the signature's parameter count minus the
     * target. Primitive elements are unboxed to the parameter kind; object elements are appended
     * as loaded, after whatever resultList already holds.
     */
    private static void unboxArguments(GraphBuilderTool kit, ValueNode argumentArray, SubstrateSignature targetSignature, List<ValueNode> resultList) {
        int numberOfArguments = targetSignature.getParameterCount(false) - FIRST_ARG_INDEX;
        for (int i = 0; i < numberOfArguments; i++) {
            JavaKind parameterKind = targetSignature.getParameterKind(i + FIRST_ARG_INDEX);
            ValueNode argument = kit.append(new LoadIndexedNode(kit.getGraph().getAssumptions(), argumentArray, ConstantNode.forInt(i, kit.getGraph()), null, JavaKind.Object));
            if (parameterKind.isPrimitive()) {
                argument = kit.append(new UnboxNode(argument, parameterKind, kit.getMetaAccess()));
            }
            resultList.add(argument);
        }
    }

    /**
     * Builds a cache key from a prefix and the kinds: for a long return and parameters (target,
     * int, double), it gives prefix_J_ID. Unspecialized names ignore the signature entirely.
     */
    private static String adapterName(String prefix, Signature createAdaptedCallSignature, boolean specialized) {
        StringBuilder name = new StringBuilder(prefix).append('_');
        if (specialized) {
            name.append(createAdaptedCallSignature.getReturnKind().getTypeChar()).append('_');
            int params = createAdaptedCallSignature.getParameterCount(false);
            // The loop starts past the target, so the call target's kind never appears in the
            // name.
            for (int i = 0; i < params - FIRST_ARG_INDEX; i++) {
                name.append(createAdaptedCallSignature.getParameterKind(i + FIRST_ARG_INDEX).getTypeChar());
            }
        } else {
            name.append("unspecialized");
        }
        return name.toString();
    }

    private static SubstrateSignature createSignature(Class<?>[] argumentClasses, Class<?> returnClass, boolean specialize) {
        // When specialize is false, the class arguments are ignored and the base signature is
        // returned.
        if (specialize) {
            return createSignatureForReturn(SubstrateMetaAccess.singleton(), argumentClasses, returnClass);
        } else {
            return createBaseSignature(SubstrateMetaAccess.singleton());
        }
    }

    /**
     * Creates a signature with the call target followed by the given argument types.
     */
    private static SubstrateSignature createSignatureFromTypes(SubstrateMetaAccess metaAccess, Class<?>[] results, SubstrateType resultType) {
        List<SubstrateType> substrateTypes = new ArrayList<>(results.length);
        substrateTypes.add(metaAccess.lookupJavaType(SubstrateEnterpriseOptimizedCallTarget.class));
        // Each class passes through toPrimitiveClass, so (String, Integer) becomes (target,
        // Object, int).
        for (Class<?> res : results) {
            SubstrateType substrateType = lookupSubstrateType(metaAccess, res);
            substrateTypes.add(substrateType);
        }
        return new SubstrateSignature(substrateTypes.toArray(new SubstrateType[substrateTypes.size()]), resultType);
    }

    /**
     * Creates a typed signature for the profiled argument classes and return class.
     */
    private static SubstrateSignature createSignatureForReturn(SubstrateMetaAccess metaAccess, Class<?>[] argumentArray, Class<?> returnType) {
        // The return class is also passed through toPrimitiveClass, so a kept Integer becomes an
        // int return.
        return createSignatureFromTypes(metaAccess, argumentArray, metaAccess.lookupJavaType(toPrimitiveClass(returnType)));
    }

    /**
     * The fixed shape (target, Object[]) returning Object is used whenever arguments are not
     * specialized.
     */
    private static SubstrateSignature createBaseSignature(SubstrateMetaAccess metaAccess) {
        return new SubstrateSignature(new SubstrateType[]{metaAccess.lookupJavaType(SubstrateEnterpriseOptimizedCallTarget.class), metaAccess.lookupJavaType(Object[].class)},
                        metaAccess.lookupJavaType(Object.class));
    }

    /**
     * Returns the original class, not its primitive. Integer stays Integer, Character becomes
     * Object because Char is unsupported, and a class such as String stays as it is because it
     * maps to the Object kind.
     */
    private static Class<?> toSupportedClass(Class<?> clazz) {
        JavaKind kind = JavaKind.fromJavaClass(toPrimitiveClass(clazz));
        return SUPPORTED_KINDS.contains(kind) ? clazz : Object.class;
    }

    private static SubstrateType lookupSubstrateType(SubstrateMetaAccess metaAccess, Class<?> clazz) {
        // Boxed classes resolve to their primitive types and every other class resolves to Object.
        return metaAccess.lookupJavaType(toPrimitiveClass(clazz));
    }

    /**
     * Maps the eight box classes to their primitive types and everything else to Object.class,
     * including primitive classes passed in directly; int.class, for example, yields Object.class.
     */
    private static Class<?> toPrimitiveClass(Class<?> argumentClass) {
        if (argumentClass == Boolean.class) {
            return Boolean.TYPE;
        }
        if (argumentClass == Byte.class) {
            return Byte.TYPE;
        }
        if (argumentClass == Short.class) {
            return Short.TYPE;
        }
        if (argumentClass == Character.class) {
            return Character.TYPE;
        }
        if (argumentClass == Integer.class) {
            return Integer.TYPE;
        }
        if (argumentClass == Long.class) {
            return Long.TYPE;
        }
        if (argumentClass == Float.class) {
            return Float.TYPE;
        }
        if (argumentClass == Double.class) {
            return Double.TYPE;
        }
        return Object.class;
    }

}
