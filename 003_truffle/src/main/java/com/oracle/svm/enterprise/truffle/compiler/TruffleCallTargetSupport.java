package com.oracle.svm.enterprise.truffle.compiler;

import com.oracle.graal.pointsto.meta.AnalysisField;
import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.core.BuildPhaseProvider;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.SubstrateUtil;
import com.oracle.svm.core.c.function.CEntryPointOptions;
import com.oracle.svm.core.deopt.SubstrateInstalledCode;
import com.oracle.svm.core.graal.code.SubstrateCallingConventionKind;
import com.oracle.svm.core.graal.code.SubstrateCompilationIdentifier;
import com.oracle.svm.core.graal.isolated.ClientHandle;
import com.oracle.svm.core.graal.isolated.ClientIsolateThread;
import com.oracle.svm.core.graal.isolated.CompilerHandle;
import com.oracle.svm.core.graal.isolated.CompilerIsolateThread;
import com.oracle.svm.core.graal.isolated.IsolatedCompileClient;
import com.oracle.svm.core.graal.isolated.IsolatedCompileContext;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.meta.SharedRuntimeMethod;
import com.oracle.svm.core.graal.nodes.ComputedIndirectCallTargetNode;
import com.oracle.svm.core.graal.replacements.SubstrateGraphKit;
import com.oracle.svm.core.heap.UnknownPrimitiveField;
import com.oracle.svm.core.meta.MethodPointer;
import com.oracle.svm.core.meta.SubstrateObjectConstant;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.RuntimeOptionValues;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.core.annotate.BuildTimeField;
import com.oracle.svm.graal.SubstrateGraalUtils;
import com.oracle.svm.graal.TruffleRuntimeCompilationSupport;
import com.oracle.svm.graal.isolated.ImageHeapObjects;
import com.oracle.svm.graal.isolated.ImageHeapRef;
import com.oracle.svm.graal.isolated.IsolatedGraalUtils;
import com.oracle.svm.graal.isolated.IsolatedHandles;
import com.oracle.svm.graal.isolated.IsolatedObjectConstant;
import com.oracle.svm.graal.isolated.IsolatedRuntimeCodeInstaller;
import com.oracle.svm.graal.meta.RuntimeCodeInstaller;
import com.oracle.svm.graal.meta.SubstrateMetaAccess;
import com.oracle.svm.graal.meta.SubstrateSignature;
import com.oracle.svm.graal.meta.SubstrateType;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.util.ReflectionUtil;
import com.oracle.truffle.compiler.TruffleCompilable;
import com.oracle.truffle.runtime.OptimizedAssumption;
import com.oracle.truffle.runtime.OptimizedCallTarget;
import com.oracle.truffle.runtime.OptimizedRuntimeOptions;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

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
import jdk.graal.compiler.truffle.nodes.TruffleAssumption;
import jdk.graal.compiler.word.Word;
import jdk.vm.ci.code.BytecodeFrame;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.Signature;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.PinnedObject;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.c.function.CEntryPoint;
import org.graalvm.nativeimage.c.function.CFunctionPointer;
import org.graalvm.nativeimage.c.type.WordPointer;
import org.graalvm.nativeimage.hosted.Feature;

/**
 * Creates typed entry points for compiled {@code OptimizedCallTarget}s together with the c2i and
 * i2c adapters that box and unbox the arguments, and registers the invocation plugins that call
 * these entry points from compiled code. Adapters are shared by name, which encodes the return and
 * parameter kinds of the signature.
 */
final class TruffleCallTargetSupport {

    private static final int DEFAULT_FLAG = 0b1;

    /**
     * Must run before any call to singleton(); the given metaAccess is used only by the
     * constructor to resolve the per-kind entry methods.
     */
    static void install(MetaAccessProvider metaAccess) {
        ImageSingletons.add(TruffleCallTargetSupport.class, new TruffleCallTargetSupport(metaAccess));
    }

    public static TruffleCallTargetSupport singleton() {
        return SingletonAccess.singleton();
    }

    static class SingletonAccess {
        @Fold
        static TruffleCallTargetSupport singleton() {
            return ImageSingletons.lookup(TruffleCallTargetSupport.class);
        }
    }

    /**
     * Two hosted boolean options, each enabled by default.
     */
    public static class TypedArgumentOptions {
        public static final HostedOptionKey<Boolean> UseTypedArguments = new HostedOptionKey<>(true);

        public static final HostedOptionKey<Boolean> UseTypedResult = new HostedOptionKey<>(true);
    }

    /**
     * Kinds that get their own entry methods and plugins; kind.name() is spliced into method
     * names, so Int resolves "compiledEntryReturnInt". A profiled return type of any other kind,
     * such as Float, is widened to Object by toSupportedKindClass.
     */
    private static final EnumSet<JavaKind> specializableKinds = EnumSet.of(JavaKind.Int, JavaKind.Long, JavaKind.Double, JavaKind.Boolean, JavaKind.Object);

    /**
     * Set by lookupEntryFields; read by invokeSpecialized as the first step of the computed
     * indirect call, loading the callee's specialized entry address.
     */
    private ResolvedJavaField specializedEntryField;
    /**
     * Loaded from the callee when no specialized signature exists; when it reads zero, the address
     * falls back to unspecializedAddressField.
     */
    private ResolvedJavaField unspecializedEntryField;
    /**
     * This class's own unspecializedInterpreterEntryAddress, read from the singleton instance when
     * the unspecialized entry field is zero.
     */
    private ResolvedJavaField unspecializedAddressField;
    /**
     * Keyed by return kind; compileCallTarget picks the method that matches the typed entry
     * signature's return kind.
     */
    final Map<JavaKind, ResolvedJavaMethod> compiledEntryReturns;
    /**
     * Keyed by return kind; each c2i adapter makes a static call to the method for its signature's
     * return kind, and registerEntryRoots keeps all of them in the image.
     */
    final Map<JavaKind, ResolvedJavaMethod> interpreterEntryReturns;

    /**
     * The value is treated as unknown until the ReadyForCompilation phase, so nothing folds it to
     * a constant earlier; getUnspecializedEntryAddress returns its raw value.
     */
    @UnknownPrimitiveField(availability = BuildPhaseProvider.ReadyForCompilation.class) //
    @BuildTimeField
    // Set during image compilation to the address of interpreterEntryReturnObject.
    private CFunctionPointer unspecializedInterpreterEntryAddress;

    /**
     * Maps adapter names such as "c2i_I_ID" or "i2c_unspecialized" to installed code, so call
     * targets whose signatures have the same kinds share one adapter; computeIfAbsent installs at
     * most one adapter per name on this map.
     */
    private final ConcurrentMap<String, SubstrateInstalledCode> installedCodeCache = new ConcurrentHashMap<>();

    /**
     * Fills both maps with the five specializable kinds; the EnumMaps index by kind, and a missing
     * kind yields null from get.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    TruffleCallTargetSupport(MetaAccessProvider metaAccess) {
        compiledEntryReturns = new EnumMap<>(JavaKind.class);
        interpreterEntryReturns = new EnumMap<>(JavaKind.class);
        for (JavaKind kind : specializableKinds) {
            compiledEntryReturns.put(kind, metaAccess.lookupJavaMethod(getCompiledEntryReturn(kind)));
            interpreterEntryReturns.put(kind, metaAccess.lookupJavaMethod(getInterpreterEntryReturn(kind)));
        }
    }

    /**
     * Resolves e.g. compiledEntryReturnDouble(SubstrateEnterpriseOptimizedCallTarget, Object[])
     * reflectively; an absent method stops the build through shouldNotReachHere.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    private static Method getCompiledEntryReturn(JavaKind kind) {
        try {
            return SubstrateEnterpriseOptimizedCallTarget.class.getDeclaredMethod("compiledEntryReturn" + kind.name(), SubstrateEnterpriseOptimizedCallTarget.class, Object[].class);
        } catch (NoSuchMethodException e) {
            throw VMError.shouldNotReachHere(e);
        }
    }

    /**
     * Same lookup as getCompiledEntryReturn but for the interpreterEntryReturn family, e.g.
     * interpreterEntryReturnBoolean.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    private static Method getInterpreterEntryReturn(JavaKind kind) {
        try {
            return SubstrateEnterpriseOptimizedCallTarget.class.getDeclaredMethod("interpreterEntryReturn" + kind.name(), SubstrateEnterpriseOptimizedCallTarget.class, Object[].class);
        } catch (NoSuchMethodException e) {
            throw VMError.shouldNotReachHere(e);
        }
    }

    /**
     * Makes every interpreter entry method an analysis root, so that it exists in the image for
     * c2i adapters that are only built at run time and call it from there.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public void registerEntryRoots(Feature.BeforeAnalysisAccess access) {
        FeatureImpl.BeforeAnalysisAccessImpl impl = (FeatureImpl.BeforeAnalysisAccessImpl) access;
        for (ResolvedJavaMethod method : interpreterEntryReturns.values()) {
            impl.registerAsRoot((AnalysisMethod) method, true, "Truffle interpreter entry methods, registered in " + TruffleCallTargetSupport.class);
        }
    }

    /**
     * Must run before analysis, and before invokeSpecialized uses the fields; registering them as
     * accessed makes them readable from run-time compiled code.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public void lookupEntryFields(FeatureImpl.BeforeAnalysisAccessImpl impl) {
        specializedEntryField = lookupAccessedField(impl, SubstrateEnterpriseOptimizedCallTarget.class, "fromCompiledSpecializedEntryPoint");
        unspecializedEntryField = lookupAccessedField(impl, SubstrateEnterpriseOptimizedCallTarget.class, "fromCompiledUnspecializedEntryPoint");
        unspecializedAddressField = lookupAccessedField(impl, TruffleCallTargetSupport.class, "unspecializedInterpreterEntryAddress");
    }

    private static AnalysisField lookupAccessedField(FeatureImpl.BeforeAnalysisAccessImpl impl, Class<?> type, String fieldName) {
        AnalysisField field = impl.getMetaAccess().lookupJavaField(ReflectionUtil.lookupField(type, fieldName));
        impl.registerAsAccessed(field, "is Truffle accessed field");
        return field;
    }

    /**
     * Stores a pointer to interpreterEntryReturnObject, which becomes the fallback address for
     * callees that have no unspecialized entry set.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public void setUnspecializedEntryAddress(Feature.CompilationAccess access) {
        FeatureImpl.CompilationAccessImpl impl = (FeatureImpl.CompilationAccessImpl) access;
        unspecializedInterpreterEntryAddress = new MethodPointer(impl.getMetaAccess().lookupJavaMethod(getInterpreterEntryReturn(JavaKind.Object)));
    }

    /**
     * Adds one plugin per specializable kind for invokeFromCompiledReturn<Kind>, plus one for
     * specializeArguments; both take the call target and an Object[] as explicit parameters. When
     * disabled is true, each apply returns false, so the call stays an ordinary invocation.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public static void registerInvocationPlugins(InvocationPlugins plugins, boolean disabled) {
        InvocationPlugins.Registration registration = new InvocationPlugins.Registration(plugins, SubstrateEnterpriseOptimizedCallTarget.class);
        for (JavaKind kind : specializableKinds) {
            registration.register(new InvocationPlugin.RequiredInvocationPlugin("invokeFromCompiledReturn" + kind.name(), SubstrateEnterpriseOptimizedCallTarget.class, Object[].class) {
                @Override
                public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver unused, ValueNode target, ValueNode args) {
                    if (disabled) {
                        return false;
                    }
                    // Replaces the call with a computed indirect call whose arguments and
                    // signature come from the callee's profile.
                    singleton().invokeSpecialized(b, targetMethod, target, args);
                    return true;
                }
            });
        }
        registration.register(new InvocationPlugin.RequiredInvocationPlugin("specializeArguments", SubstrateEnterpriseOptimizedCallTarget.class, Object[].class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver unused, ValueNode target, ValueNode args) {
                if (disabled) {
                    return false;
                }
                // Only valid while parsing a TypedEntryMethod graph, because
                // applySpecializedArguments casts the graph's method to that type.
                applySpecializedArguments(b, target, args);
                return true;
            }
        });
    }

    /**
     * Yields the method to compile as the root of a Truffle compilation. In isolates the call
     * target lives in the client, so its handle is sent there, compileCallTarget runs in the
     * client, and the returned compiler handle is resolved here; otherwise compileCallTarget runs
     * directly and returns a TypedEntryInstalledMethod.
     */
    ResolvedJavaMethod rootForCallTarget(TruffleCompilable compilable) {
        if (isCompilingInIsolates()) {
            ClientHandle<?> callTargetHandle = ((IsolatedObjectConstant) compilable.asJavaConstant()).getHandle();
            CompilerHandle<ResolvedJavaMethod> rootMethodHandle = rootForIsolatedCallTarget(IsolatedCompileContext.get().getClient(), callTargetHandle);
            return IsolatedCompileContext.get().unhand(rootMethodHandle);
        } else {
            return (ResolvedJavaMethod) compileCallTarget(compilable);
        }
    }

    /**
     * Runs where the call target object lives. In isolates it returns a Long holding a raw
     * compiler handle to a CompiledEntryRequest; otherwise it returns the
     * TypedEntryInstalledMethod itself.
     */
    private Object compileCallTarget(TruffleCompilable compilable) {
        SubstrateEnterpriseOptimizedCallTarget callTarget = (SubstrateEnterpriseOptimizedCallTarget) compilable;
        OptimizedCallTarget.ArgumentsProfile args = callTarget.argumentsProfile();
        OptimizedCallTarget.ReturnProfile returnProfile = callTarget.returnProfile();

        List<OptimizedAssumption> constants = new ArrayList<>();
        // A null result means the arguments are unspecialized; only a non-null array adds the
        // arguments assumption, and only a non-Object return type adds the return assumption.
        Class<?>[] parameterTypes = SubstrateEnterpriseOptimizedCallTarget.specializedParameterTypes(args);
        if (parameterTypes != null) {
            constants.add(args.getAssumption());
        }
        Class<?> returnType = getReturnType(args, returnProfile);
        if (returnType != Object.class) {
            constants.add(returnProfile.getAssumption());
        }
        OptimizedAssumption[] assumptions = constants.toArray(new OptimizedAssumption[0]);

        // Example: argument profile [Integer, Integer] and return Integer give signature (target,
        // int, int) -> int, adapter name "i2c_I_II" and entry name "<target name>_I_II", with two
        // assumptions.
        boolean specialized = parameterTypes != null;
        SubstrateSignature adapterTypedEntrySignature = createSignature(parameterTypes, returnType, specialized);
        CompilerHandle<SubstrateSignature> signatureHandle = IsolatedHandles.nullHandle();
        if (isCompilingInIsolates()) {
            signatureHandle = createAdaptedSignatureHandle(parameterTypes, returnType, specialized);
        }

        // The i2c adapter is fetched or installed before the entry method is built, because the
        // entry method is constructed with it.
        SubstrateInstalledCode i2cAdapter = getI2CAdapterCode(callTarget, adapterTypedEntrySignature, signatureHandle, specialized);
        String typedEntryName = adapterName(callTarget.getName(), adapterTypedEntrySignature, specialized);
        // For an unspecialized signature the return kind is Object, so the Object variant is
        // chosen.
        SharedRuntimeMethod returnTarget = (SharedRuntimeMethod) compiledEntryReturns.get(adapterTypedEntrySignature.getReturnKind());
        JavaConstant[] assumptionConstants;
        // In isolates the assumptions cannot be wrapped as local object constants in the compiler;
        // they are handed over as client handles below and wrapped on the compiler side.
        if (isCompilingInIsolates()) {
            assumptionConstants = null;
        } else {
            assumptionConstants = new JavaConstant[assumptions.length];
            for (int i = 0; i < assumptions.length; i++) {
                assumptionConstants[i] = SubstrateObjectConstant.forObject(assumptions[i]);
            }
        }
        TypedEntryInstalledMethod entryMethod = new TypedEntryInstalledMethod(typedEntryName, adapterTypedEntrySignature, assumptionConstants, specialized, returnTarget, i2cAdapter);

        if (!isCompilingInIsolates()) {
            return entryMethod;
        }
        IsolatedCompileClient client = IsolatedCompileClient.get();
        ClientHandle<?>[] assumptionHandles = new ClientHandle[assumptions.length];
        for (int i = 0; i < assumptions.length; i++) {
            assumptionHandles[i] = client.hand(assumptions[i]);
        }
        // Pinning keeps the handle array in place while the compiler isolate reads it through the
        // address of element 0.
        try (PinnedObject organizedHandles = PinnedObject.create(assumptionHandles)) {
            return createCompilationTypedEntryMethod(client.getCompiler(),
                            client.<TypedEntryInstalledMethod> hand(entryMethod),
                            client.createStringInCompiler(typedEntryName),
                            signatureHandle,
                            (WordPointer) organizedHandles.addressOfArrayElement(0),
                            IsolatedGraalUtils.getNullableArrayLength(assumptionHandles),
                            specialized,
                            ImageHeapObjects.ref(returnTarget)).rawValue();
        }
    }

    /**
     * Client-side entry for rootForCallTarget; the Long from compileCallTarget already holds a
     * compiler handle, so it is reinterpreted as a word. Exceptions become a word result and are
     * rethrown on the compiler side by the caller epilogue.
     */
    @CEntryPoint(exceptionHandler = IsolatedCompileClient.WordExceptionHandler.class, include = CEntryPoint.NotIncludedAutomatically.class, publishAs = CEntryPoint.Publish.NotPublished)
    @CEntryPointOptions(callerEpilogue = IsolatedCompileClient.ExceptionRethrowCallerEpilogue.class)
    private static CompilerHandle<ResolvedJavaMethod> rootForIsolatedCallTarget(ClientIsolateThread client, ClientHandle<?> callTargetHandle) {
        TruffleCompilable callTarget = (TruffleCompilable) IsolatedCompileClient.get().unhand(callTargetHandle);
        Object method = singleton().compileCallTarget(callTarget);
        @SuppressWarnings("unchecked")
        CompilerHandle<ResolvedJavaMethod> withHandle$NativeAPI = (CompilerHandle<ResolvedJavaMethod>) Word.signed((long) method);
        return withHandle$NativeAPI;
    }

    /**
     * Sends the parameter Class objects as image heap references, which both isolates can resolve,
     * and has the compiler isolate build the signature and return a handle to it. With null
     * parameter types a null pointer and the length from getNullableArrayLength are passed.
     */
    private static CompilerHandle<SubstrateSignature> createAdaptedSignatureHandle(Class<?>[] parameterTypes, Class<?> returnType, boolean specialized) {
        ImageHeapRef<Class<?>>[] assumptionHandles = null;
        if (parameterTypes != null) {
            assumptionHandles = new ImageHeapRef[parameterTypes.length];
            for (int i = 0; i < parameterTypes.length; i++) {
                assumptionHandles[i] = ImageHeapObjects.ref(parameterTypes[i]);
            }
        }

        try (PinnedObject organizedHandles = PinnedObject.create(assumptionHandles)) {
            WordPointer parameterRefs = (WordPointer) Word.nullPointer();
            if (assumptionHandles != null) {
                parameterRefs = (WordPointer) organizedHandles.addressOfArrayElement(0);
            }
            return createAdaptedSignatureInCompiler0(IsolatedCompileClient.get().getCompiler(), ImageHeapObjects.ref(returnType), parameterRefs,
                            IsolatedGraalUtils.getNullableArrayLength(assumptionHandles),
                            specialized);
        }
    }

    /**
     * Compiler-side counterpart of createAdaptedSignatureHandle; a negative parameterLength
     * rebuilds a null array and skips the loop, matching the client's null parameter types.
     */
    @CEntryPoint(exceptionHandler = IsolatedCompileContext.WordExceptionHandler.class, include = CEntryPoint.NotIncludedAutomatically.class, publishAs = CEntryPoint.Publish.NotPublished)
    @CEntryPointOptions(callerEpilogue = IsolatedCompileContext.ExceptionRethrowCallerEpilogue.class)
    private static CompilerHandle<SubstrateSignature> createAdaptedSignatureInCompiler0(CompilerIsolateThread c, ImageHeapRef<Class<?>> adaptedReturnHandle, WordPointer parameterRefs, int parameterLength,
                    boolean specialized) {
        Class<?> adaptedReturnType = ImageHeapObjects.deref(adaptedReturnHandle);
        Class<?>[] adaptedParameterTypes = null;
        if (parameterLength >= 0) {
            adaptedParameterTypes = new Class<?>[parameterLength];
        }
        for (int index = 0; index < parameterLength; index++) {

            final ImageHeapRef<Class<?>> adaptedParameterHandle = parameterRefs.read(index);
            adaptedParameterTypes[index] = ImageHeapObjects.deref(adaptedParameterHandle);
        }
        SubstrateSignature sig = createSignature(adaptedParameterTypes, adaptedReturnType, specialized);
        return IsolatedCompileContext.get().hand(sig);
    }

    /**
     * Compiler-side step of compileCallTarget: wraps each client assumption handle as an
     * IsolatedObjectConstant, resolves the return target from the image heap, and returns a handle
     * to a CompiledEntryRequest that also carries the client handle of the entry method.
     */
    @CEntryPoint(exceptionHandler = IsolatedCompileContext.WordExceptionHandler.class, include = CEntryPoint.NotIncludedAutomatically.class, publishAs = CEntryPoint.Publish.NotPublished)
    @CEntryPointOptions(callerEpilogue = IsolatedCompileContext.ExceptionRethrowCallerEpilogue.class)
    private static CompilerHandle<ResolvedJavaMethod> createCompilationTypedEntryMethod(CompilerIsolateThread c, ClientHandle<TypedEntryInstalledMethod> outerTargetHandle,
                    CompilerHandle<String> typedEntryNameHandle, CompilerHandle<SubstrateSignature> signatureHandle,
                    WordPointer assumptionHandles, int assumptionsLength, boolean specialized, ImageHeapRef<SharedRuntimeMethod> returnTargetHandle) {
        String typedEntryName = IsolatedCompileContext.get().unhand(typedEntryNameHandle);
        SubstrateSignature signature = IsolatedCompileContext.get().unhand(signatureHandle);

        JavaConstant[] assumptions = new JavaConstant[assumptionsLength];
        for (int index = 0; index < assumptionsLength; index++) {
            @SuppressWarnings("unchecked")
            final ClientHandle<OptimizedAssumption> assumptionHandle = (ClientHandle<OptimizedAssumption>) assumptionHandles.read(index);
            assumptions[index] = new IsolatedObjectConstant(assumptionHandle, false);
        }
        SharedRuntimeMethod returnTarget = ImageHeapObjects.deref(returnTargetHandle);
        CompiledEntryRequest request = new CompiledEntryRequest(outerTargetHandle, typedEntryName, signature, assumptions, specialized, returnTarget);
        return IsolatedCompileContext.get().hand(request);
    }

    /**
     * Narrows the profiled return type to a supported kind. For example, Integer stays Integer,
     * while Float becomes Object.
     */
    private static Class<?> getReturnType(OptimizedCallTarget.ArgumentsProfile argumentsProfile, OptimizedCallTarget.ReturnProfile returnProfile) {
        return toSupportedKindClass(SubstrateEnterpriseOptimizedCallTarget.specializedReturnType(argumentsProfile, returnProfile));
    }

    /**
     * Maps the narrowed return type to a kind through its unboxed class, so Integer gives Int, and
     * Object or any class without a primitive counterpart gives Object.
     */
    static JavaKind getReturnKind2(OptimizedCallTarget.ArgumentsProfile argumentsProfile, OptimizedCallTarget.ReturnProfile returnProfile) {
        return JavaKind.fromJavaClass(SubstrateUtil.toUnboxedClassWithDefault(getReturnType(argumentsProfile, returnProfile), Object.class));
    }

    /**
     * Handles specializeArguments in a typed entry graph. For an indirect entry it records every
     * profile assumption on the graph, creates typed ParameterNodes 1..n (index 0 is the call
     * target), boxes them into a new Object[], replaces the incoming args node with that array,
     * and pushes it as the call's result. Otherwise it pushes args unchanged.
     */
    private static void applySpecializedArguments(GraphBuilderContext b, ValueNode target, ValueNode args) {
        assert target.isConstant();
        TypedEntryMethod compiledMethod = (TypedEntryMethod) b.getGraph().method();

        if (compiledMethod.isIndirect) {
            for (JavaConstant constant : compiledMethod.constants) {
                b.getGraph().getAssumptions().record(new TruffleAssumption(constant));
            }

            // The typed signature includes the call target as its first parameter, so (target,
            // int, int) gives two typed parameters with ParameterNode indices 1 and 2.
            final int parameterCount = compiledMethod.getTypedSignature().getParameterCount(false) - 1;
            final List<ValueNode> arguments = new ArrayList<>();
            for (int index = 0; index < parameterCount; index++) {
                SubstrateType parameterType = compiledMethod.getTypedSignature().getParameterType(index + 1, null);

                StampPair stampPair = StampFactory.forDeclaredType(b.getGraph().getAssumptions(), parameterType, false);
                ParameterNode parameterNode = new ParameterNode(index + 1, stampPair);
                arguments.add(b.append(parameterNode));
            }
            ValueNode boxedArguments = boxArguments(b, arguments, compiledMethod.getTypedSignature());
            args.replaceAndDelete(boxedArguments);

            // A BoxedArgumentsNode followed by a BeginNode marks the point after boxing; the entry
            // method keeps a reference to it in methodInfo for fixupFrameStates.
            BoxedArgumentsNode methodInfo = new BoxedArgumentsNode();
            BoxedArgumentsNode newArguments = b.append(methodInfo);
            BeginNode p = b.append(new BeginNode());
            methodInfo.setBegin(p);
            compiledMethod.methodInfo = newArguments;

            // The start state moves to the boxed arguments node until fixupFrameStates restores it.
            FrameState fs = b.getGraph().start().stateAfter();
            b.getGraph().start().setStateAfter(null);
            newArguments.setStateAfter(fs);
            b.push(JavaKind.Object, boxedArguments);
        } else {
            b.push(JavaKind.Object, args);
        }
    }

    /**
     * Reverses the frame state move done in applySpecializedArguments. Once the graph has been
     * optimized, the BoxedArgumentsNode must follow start directly, meaning the array allocation
     * and stores are gone; otherwise the compilation bails out permanently. Clearing methodInfo
     * makes a second call a no-op, and graphs without the node are left untouched.
     */
    static void fixupFrameStates(StructuredGraph graph) {
        TypedEntryMethod compiledMethod = (TypedEntryMethod) graph.method();
        BoxedArgumentsNode newArguments = compiledMethod.methodInfo;
        if (newArguments != null) {
            if (graph.start().next() != newArguments) {
                throw new PermanentBailoutException("Boxed parameters array must be virtualized now");
            }
            FrameState fs = newArguments.stateAfter();
            graph.start().setStateAfter(fs);
            newArguments.unlink();
            compiledMethod.methodInfo = null;
            graph.getDebug().dump(DebugContext.VERBOSE_LEVEL, graph, "After FrameState fixup");
        }
    }

    /**
     * Both branches of most methods here depend on this: true means call targets live in a client
     * isolate and graphs are built in a separate compiler isolate.
     */
    private static boolean isCompilingInIsolates() {
        return SubstrateOptions.shouldCompileInIsolates();
    }

    /**
     * Builds the call for invokeFromCompiledReturn<Kind>. The argument list starts with the
     * target; a constant target is specialized, in the client isolate when isolated, which may
     * install a c2i adapter and yields its typed signature or null.
     */
    private void invokeSpecialized(GraphBuilderContext b, ResolvedJavaMethod targetMethod, ValueNode target, ValueNode args) {
        assert b.getMetaAccess() == SubstrateMetaAccess.singleton() : "Unexpected MetaAccessProvider";

        SubstrateSignature specializedSignature = null;
        List<ValueNode> arguments = new ArrayList<>();
        arguments.add(target);

        final ComputedIndirectCallTargetNode.Computation[] steps;
        if (target.isConstant()) {

            if (isCompilingInIsolates()) {
                ClientHandle<?> callTargetHandle = ((IsolatedObjectConstant) target.asJavaConstant()).getHandle();
                CompilerHandle<SubstrateSignature> signatureHandle = trySpecializeInvokeInClient(IsolatedCompileContext.get().getClient(), callTargetHandle);
                specializedSignature = IsolatedCompileContext.get().unhand(signatureHandle);
            } else {
                Object sig = specializeTarget((SubstrateEnterpriseOptimizedCallTarget) SubstrateObjectConstant.asObject(target.asJavaConstant()));
                specializedSignature = (SubstrateSignature) sig;
            }

        }

        // Specialized: the array elements are unboxed into typed arguments, and the address is
        // loaded from the target's specialized entry field.
        if (specializedSignature != null) {
            unboxArguments(b, args, specializedSignature, arguments);
            steps = new ComputedIndirectCallTargetNode.Computation[]{new ComputedIndirectCallTargetNode.FieldLoad(specializedEntryField)};
        } else {
            // Unspecialized: the call passes (target, Object[]) and returns Object; the address
            // comes from the target's unspecialized entry field, or, if that reads zero, from this
            // singleton's unspecializedAddressField.
            specializedSignature = createDefaultSignature(SubstrateMetaAccess.singleton());
            arguments.add(args);
            JavaConstant concreteCallTargetImageHeapObject = TruffleRuntimeCompilationSupport.getRuntimeConfig().getProviders().getSnippetReflection().forObject(this);
            steps = new ComputedIndirectCallTargetNode.Computation[]{new ComputedIndirectCallTargetNode.FieldLoad(unspecializedEntryField),
                            new ComputedIndirectCallTargetNode.FieldLoadIfZero(concreteCallTargetImageHeapObject, unspecializedAddressField)};
        }

        // The plugin was chosen by the caller's return kind; if the profile now yields another
        // kind, e.g. caller Int but a signature returning Object, the compilation is retried.
        JavaKind callerReturnKind = targetMethod.getSignature().getReturnKind();
        JavaKind specializedReturnKind = specializedSignature.getReturnKind();
        if (callerReturnKind != specializedReturnKind) {
            throw new RetryableBailoutException("Specialized return type of call target changed while compiling code from %s to %s", callerReturnKind, specializedReturnKind);
        }

        StampPair returnStamp = StampPair.createSingle(StampFactory.forKind(callerReturnKind));
        ComputedIndirectCallTargetNode computedInvoke = new ComputedIndirectCallTargetNode(target, steps,
                        arguments.toArray(new ValueNode[arguments.size()]),
                        returnStamp, specializedSignature.toParameterTypes(null), null);
        CallTargetNode invoke = b.add(computedInvoke);
        b.handleReplacedInvoke(invoke, callerReturnKind);
    }

    /**
     * Runs where the call target lives. It derives the typed signature, builds a compiler-side
     * handle to it in isolates, reuses or installs the c2i adapter, and records the adapter and
     * assumptions on the target. A null adapter is stored when parameters are unspecialized, and
     * the return assumption is stored only for a non-Object return type. It returns the signature,
     * null, or a raw handle value in isolates.
     */
    private Object specializeTarget(SubstrateEnterpriseOptimizedCallTarget callTarget) {
        OptimizedCallTarget.ArgumentsProfile args = callTarget.argumentsProfile();
        Class<?>[] parameterTypes = SubstrateEnterpriseOptimizedCallTarget.specializedParameterTypes(args);
        OptimizedCallTarget.ReturnProfile returnProfile = callTarget.returnProfile();
        Class<?> returnType = getReturnType(args, returnProfile);

        SubstrateSignature specializedSignature = null;
        CompilerHandle<SubstrateSignature> signatureHandle = IsolatedHandles.nullHandle();
        if (parameterTypes != null) {
            specializedSignature = createSignature(parameterTypes, returnType, true);
            if (isCompilingInIsolates()) {
                signatureHandle = createAdaptedSignatureHandle(parameterTypes, returnType, true);
            }
        }

        SubstrateInstalledCode c2iAdapter = null;
        if (specializedSignature != null) {
            c2iAdapter = getC2IAdapterCode(callTarget, specializedSignature, signatureHandle);
        }
        callTarget.setSpecializedEntry(c2iAdapter, args.getAssumption(), returnType == Object.class ? null : returnProfile.getAssumption());
        return isCompilingInIsolates() ? signatureHandle.rawValue() : specializedSignature;
    }

    /**
     * Client-side entry for invokeSpecialized; the Long raw handle from specializeTarget is turned
     * back into a compiler handle, and exceptions are rethrown in the compiler isolate by the
     * epilogue.
     */
    @CEntryPoint(exceptionHandler = IsolatedCompileClient.WordExceptionHandler.class, include = CEntryPoint.NotIncludedAutomatically.class, publishAs = CEntryPoint.Publish.NotPublished)
    @CEntryPointOptions(callerEpilogue = IsolatedCompileClient.ExceptionRethrowCallerEpilogue.class)
    private static CompilerHandle<SubstrateSignature> trySpecializeInvokeInClient(ClientIsolateThread c, ClientHandle<?> callTargetHandle) {
        SubstrateEnterpriseOptimizedCallTarget callTarget = (SubstrateEnterpriseOptimizedCallTarget) IsolatedCompileClient.get().unhand(callTargetHandle);
        Object sig = singleton().specializeTarget(callTarget);
        @SuppressWarnings("unchecked")
        CompilerHandle<SubstrateSignature> withHandle$NativeAPI = (CompilerHandle<SubstrateSignature>) Word.signed((long) sig);
        return withHandle$NativeAPI;
    }

    /**
     * Always keyed with specialized naming, e.g. "c2i_Z_ID" for (target, int, double) -> boolean;
     * the target is used only when installing, for option lookup and trace logging.
     */
    private SubstrateInstalledCode getC2IAdapterCode(OptimizedCallTarget target, SubstrateSignature signature, CompilerHandle<SubstrateSignature> signatureHandle) {
        return installedCodeCache.computeIfAbsent(adapterName("c2i", signature, true),
                        new Function<String, SubstrateInstalledCode>() {

                            @Override
                            public SubstrateInstalledCode apply(String adapterName) {
                                return installC2IAdapter(target, adapterName, signature, signatureHandle);
                            }
                        });
    }

    /**
     * Raw address of interpreterEntryReturnObject as stored at image build time.
     */
    long getUnspecializedEntryAddress() {
        return unspecializedInterpreterEntryAddress.rawValue();
    }

    /**
     * Keyed "i2c_unspecialized" for every unspecialized call target, otherwise by kinds, so one
     * unspecialized adapter serves all such targets.
     */
    private SubstrateInstalledCode getI2CAdapterCode(OptimizedCallTarget target, SubstrateSignature signature, CompilerHandle<SubstrateSignature> signatureHandle, boolean specialized) {
        return installedCodeCache.computeIfAbsent(adapterName("i2c", signature, specialized),
                        new Function<String, SubstrateInstalledCode>() {

                            @Override
                            public SubstrateInstalledCode apply(String adapterName) {
                                return installI2CAdapter(target, adapterName, signature, signatureHandle, specialized);
                            }
                        });
    }

    /**
     * Adds code produced elsewhere under its own name; if that name is already cached, the
     * existing entry is kept.
     */
    void registerInstalledCode(AuxiliaryInstalledCode installedCode) {
        assert installedCode.isValid();
        installedCodeCache.putIfAbsent(installedCode.getName(), installedCode);

    }

    /**
     * In isolates, the adapter method object and an installed-code factory are created in this
     * client isolate, and the compiler isolate builds the graph and installs the code back here;
     * the returned handle is resolved to the client-side object.
     */
    private AuxiliaryInstalledCode installC2IAdapter(final OptimizedCallTarget target, String adapterName, SubstrateSignature signature, CompilerHandle<SubstrateSignature> signatureHandle) {
        if (isCompilingInIsolates()) {
            TypedEntryAdapterMethod adapterMethod = new TypedEntryAdapterMethod(adapterName, signature);
            IsolatedCompileClient client = IsolatedCompileClient.get();
            ClientHandle<SubstrateInstalledCode> resultHandle = compileC2IAdapterInIsolate(client.getCompiler(), client.<TypedEntryAdapterMethod> hand(adapterMethod),
                            client.createStringInCompiler(adapterName), signatureHandle,
                            client.<SubstrateInstalledCode.Factory> hand(() -> new AuxiliaryInstalledCode(adapterName)));
            return (AuxiliaryInstalledCode) client.unhand(resultHandle);

        } else {
            StructuredGraph graph = buildC2IAdapterGraph(new TypedEntryAdapterMethod(adapterName, signature), signature);
            return installAdapter(target, graph);
        }
    }

    /**
     * Compiler-side build of a c2i adapter; the AdapterRequest stands for the client's adapter
     * method while the graph is built and compiled here.
     */
    @CEntryPoint(exceptionHandler = IsolatedCompileContext.WordExceptionHandler.class, include = CEntryPoint.NotIncludedAutomatically.class, publishAs = CEntryPoint.Publish.NotPublished)
    @CEntryPointOptions(callerEpilogue = IsolatedCompileContext.ExceptionRethrowCallerEpilogue.class)
    private static ClientHandle<SubstrateInstalledCode> compileC2IAdapterInIsolate(CompilerIsolateThread sc, ClientHandle<TypedEntryAdapterMethod> adapterMethodHandle, CompilerHandle<String> adapterNameHandle,
                    CompilerHandle<SubstrateSignature> signatureHandle, ClientHandle<? extends SubstrateInstalledCode.Factory> installedCodeFactoryHandle) {
        IsolatedCompileContext context = IsolatedCompileContext.get();
        String adapterName = context.unhand(adapterNameHandle);
        SubstrateSignature signature = context.unhand(signatureHandle);
        AdapterRequest adapterRequest = new AdapterRequest(adapterName, signature, adapterMethodHandle);
        StructuredGraph graph = singleton().buildC2IAdapterGraph(adapterRequest, context.unhand(signatureHandle));
        return installGraphInClient(adapterMethodHandle, graph, installedCodeFactoryHandle);
    }

    /**
     * Compiles the graph in the compiler isolate and installs the machine code into the client
     * isolate, using the client-side factory for the installed code object.
     */
    private static ClientHandle<SubstrateInstalledCode> installGraphInClient(ClientHandle<TypedEntryAdapterMethod> adapterMethodHandle, StructuredGraph graph,
                    ClientHandle<? extends SubstrateInstalledCode.Factory> installedCodeFactoryHandle) {
        TypedEntryAdapterMethod method = (TypedEntryAdapterMethod) graph.method();
        CompilationResult result = SubstrateGraalUtils.compileGraph(method, graph);
        return IsolatedRuntimeCodeInstaller.installInClientIsolate(method, adapterMethodHandle, result, installedCodeFactoryHandle);
    }

    /**
     * The adapter's own signature is the typed one: it boxes typed parameters 1..n into an
     * Object[] and makes a static call to the interpreter entry for the return kind, returning
     * that value. For (target, int, double) -> boolean it boxes an Integer and a Double, calls
     * interpreterEntryReturnBoolean, and returns its boolean; exceptions unwind to the caller.
     */
    private StructuredGraph buildC2IAdapterGraph(TypedEntryAdapterMethod adapterMethod, SubstrateSignature signature) {
        SubstrateGraphKit kit = createGraphKit(adapterMethod);

        List<ValueNode> initialArguments = kit.getInitialArguments();
        ValueNode callTarget = initialArguments.get(0);
        final List<ValueNode> javaArguments = initialArguments.subList(1, initialArguments.size());

        ValueNode boxedArguments = boxArguments(kit, javaArguments, signature);
        JavaKind returnKind = signature.getReturnKind();

        ValueNode result = kit.createJavaCallWithExceptionAndUnwind(CallTargetNode.InvokeKind.Static, interpreterEntryReturns.get(returnKind), callTarget, boxedArguments);
        kit.createReturn(result, returnKind);
        return kit.finalizeGraph();
    }

    /**
     * The adapter method itself always has the i2c signature (target, long, Object[]) -> Object;
     * the typed signature only shapes the indirect call inside the adapter.
     */
    private static AuxiliaryInstalledCode installI2CAdapter(final OptimizedCallTarget target, String adapterName, SubstrateSignature signature, CompilerHandle<SubstrateSignature> signatureHandle,
                    boolean specialized) {
        if (isCompilingInIsolates()) {
            TypedEntryAdapterMethod adapterMethod = new TypedEntryAdapterMethod(adapterName, signature);
            IsolatedCompileClient client = IsolatedCompileClient.get();
            ClientHandle<SubstrateInstalledCode> resultHandle = compileI2CAdapterInIsolateAndInstall(client.getCompiler(), client.<TypedEntryAdapterMethod> hand(adapterMethod),
                            client.createStringInCompiler(adapterName), signatureHandle, specialized,
                            client.<SubstrateInstalledCode.Factory> hand(() -> new AuxiliaryInstalledCode(adapterName)));
            return (AuxiliaryInstalledCode) client.unhand(resultHandle);
        } else {
            StructuredGraph graph = buildI2CAdapterGraph(new TypedEntryAdapterMethod(adapterName, createI2CSignature()), signature, specialized);
            return installAdapter(target, graph);
        }
    }

    /**
     * Compiler-side build of an i2c adapter; the adapter method gets the fixed i2c signature,
     * while the typed signature resolved from the handle drives the unboxing and the inner call.
     */
    @CEntryPoint(exceptionHandler = IsolatedCompileContext.WordExceptionHandler.class, include = CEntryPoint.NotIncludedAutomatically.class, publishAs = CEntryPoint.Publish.NotPublished)
    @CEntryPointOptions(callerEpilogue = IsolatedCompileContext.ExceptionRethrowCallerEpilogue.class)
    private static ClientHandle<SubstrateInstalledCode> compileI2CAdapterInIsolateAndInstall(CompilerIsolateThread sc,
                    ClientHandle<TypedEntryAdapterMethod> adapterMethodHandle, CompilerHandle<String> adapterNameHandle, CompilerHandle<SubstrateSignature> signatureHandle,
                    boolean specialized, ClientHandle<? extends SubstrateInstalledCode.Factory> installedCodeFactoryHandle) {

        IsolatedCompileContext context = IsolatedCompileContext.get();
        SubstrateSignature adapterMethodSignature = createI2CSignature();

        String adapterName = context.unhand(adapterNameHandle);
        AdapterRequest adapterRequest = new AdapterRequest(adapterName, adapterMethodSignature, adapterMethodHandle);
        StructuredGraph graph = buildI2CAdapterGraph(adapterRequest, context.unhand(signatureHandle), specialized);
        return installGraphInClient(adapterMethodHandle, graph, installedCodeFactoryHandle);
    }

    /**
     * (target, long address, Object[] arguments) -> Object; the long argument occupies two local
     * slots, which buildI2CAdapterGraph relies on.
     */
    private static SubstrateSignature createI2CSignature() {
        SubstrateMetaAccess metaAccess = SubstrateMetaAccess.singleton();
        SubstrateType[] parameterTypes = new SubstrateType[]{metaAccess.lookupJavaType(SubstrateEnterpriseOptimizedCallTarget.class),
                        metaAccess.lookupJavaType(long.class),
                        metaAccess.lookupJavaType(Object[].class)};
        SubstrateType returnType = metaAccess.lookupJavaType(Object.class);
        return new SubstrateSignature(parameterTypes, returnType);
    }

    /**
     * Reads the target from local 0, the code address from local 1, and the argument array from
     * local 3, because the long in slot 1 also takes slot 2. If specialized, it unboxes the array
     * into typed arguments, calls the address with the Java calling convention and the typed
     * signature, and boxes a primitive result. For example, an int return comes back as an
     * Integer, and the adapter always returns Object.
     */
    private static StructuredGraph buildI2CAdapterGraph(TypedEntryAdapterMethod adapterMethod, SubstrateSignature signature, boolean specialized) {
        SubstrateGraphKit kit = createGraphKit(adapterMethod);

        ValueNode callTarget = kit.loadLocal(0, JavaKind.Object);
        ValueNode addressToCall = kit.loadLocal(1, JavaKind.Long);
        ValueNode boxedArguments = kit.loadLocal(3, JavaKind.Object);

        List<ValueNode> invokeArguments = new ArrayList<>();
        invokeArguments.add(callTarget);
        if (specialized) {
            unboxArguments(kit, boxedArguments, signature, invokeArguments);
        } else {
            invokeArguments.add(boxedArguments);
        }

        ValueNode runtimeCallNode = kit.createIndirectCall(addressToCall, invokeArguments, signature, SubstrateCallingConventionKind.Java);

        JavaKind returnKind = signature.getReturnKind();
        if (returnKind != JavaKind.Object) {
            ValueNode boxed = BoxNode.create(runtimeCallNode, kit.getMetaAccess().lookupJavaType(returnKind.toBoxedJavaClass()), returnKind);
            runtimeCallNode = kit.append(boxed);
        }

        kit.createReturn(runtimeCallNode, JavaKind.Object);
        return kit.finalizeGraph();
    }

    /**
     * Uses an empty InvocationPlugins, so no calls in adapter graphs are intrinsified, plus a
     * fresh compilation identifier and a debug context built from the runtime options.
     */
    private static SubstrateGraphKit createGraphKit(TypedEntryAdapterMethod adapterMethod) {
        RuntimeConfiguration runtimeConfig = TruffleRuntimeCompilationSupport.getRuntimeConfig();
        GraphBuilderConfiguration.Plugins plugins = new GraphBuilderConfiguration.Plugins(new InvocationPlugins());
        SubstrateCompilationIdentifier compilationIdentifier = new SubstrateCompilationIdentifier();
        RuntimeOptionValues options = RuntimeOptionValues.singleton();
        DebugContext debug = new DebugContext.Builder(options,
                        new GraalDebugHandlersFactory(runtimeConfig.getProviders().getSnippetReflection())).build();
        SubstrateGraphKit kit = new SubstrateGraphKit(debug, adapterMethod, runtimeConfig.getProviders(), plugins, compilationIdentifier, false);
        kit.getGraph().getGraphState().configureExplicitExceptionsNoDeopt();
        return kit;
    }

    /**
     * Only for compilation in the current isolate. The installed code is named after the
     * compilation result, and its entry address is logged in hex when TraceCompilation is enabled
     * for the given target.
     */
    private static AuxiliaryInstalledCode installAdapter(final OptimizedCallTarget target, StructuredGraph graph) {
        assert !isCompilingInIsolates();
        TypedEntryAdapterMethod adapterMethod = (TypedEntryAdapterMethod) graph.method();
        CompilationResult result = SubstrateGraalUtils.compileGraph(adapterMethod, graph);

        AuxiliaryInstalledCode installed = new AuxiliaryInstalledCode(result.getName());
        RuntimeCodeInstaller.install(adapterMethod, result, installed);

        if ((boolean) target.getOptionValue(OptimizedRuntimeOptions.TraceCompilation)) {
            target.log("created adapter " + adapterMethod.getName() + " | CodeAddress 0x" + Long.toHexString(installed.getEntryPoint()));
        }
        return installed;
    }

    /**
     * Allocates an Object[] of count elements and stores argument i at index i. The kind comes
     * from signature parameter i + 1, because parameter 0 is the call target; primitive kinds are
     * boxed first. Each store gets a frame state with no valid bytecode position that is marked as
     * unusable for deoptimization.
     */
    private static ValueNode boxArguments(GraphBuilderTool b, List<ValueNode> arguments, SubstrateSignature targetSignature) {
        final int count = arguments.size();
        assert count == targetSignature.getParameterCount(false) - 1;
        NewArrayNode argumentArray = b.append(new NewArrayNode(b.getMetaAccess().lookupJavaType(Object.class), ConstantNode.forInt(count, b.getGraph()), true));
        for (int index = 0; index < count; index++) {
            ValueNode v = arguments.get(index);
            JavaKind kind = targetSignature.getParameterKind(index + 1);
            if (kind.isPrimitive()) {
                ValueNode box = BoxNode.create(v, b.getMetaAccess().lookupJavaType(kind.toBoxedJavaClass()), kind);
                v = b.append(box);
            }
            StoreIndexedNode element = b.append(new StoreIndexedNode(argumentArray, ConstantNode.forInt(index, b.getGraph()), null, null, JavaKind.Object, v));
            FrameState stateAfter = b.append(new FrameState(BytecodeFrame.INVALID_FRAMESTATE_BCI));
            stateAfter.invalidateForDeoptimization();
            element.setStateAfter(stateAfter);
        }
        return argumentArray;
    }

    /**
     * Appends, after whatever result already holds, one value per typed parameter: element i is
     * loaded from the array as an Object and, for a primitive kind at parameter i + 1, unboxed.
     * For (target, int, Object), element 0 is unboxed to int and element 1 is passed as loaded.
     */
    private static void unboxArguments(GraphBuilderTool b, ValueNode unboxedArguments, SubstrateSignature targetSignature, List<ValueNode> result) {
        int length = targetSignature.getParameterCount(false) - 1;
        for (int index = 0; index < length; index++) {
            JavaKind kind = targetSignature.getParameterKind(index + 1);
            ValueNode indexValue = ConstantNode.forInt(index, b.getGraph());
            LoadIndexedNode loadOp = new LoadIndexedNode(b.getGraph().getAssumptions(), unboxedArguments, indexValue, null, JavaKind.Object);
            ValueNode value = b.append(loadOp);
            if (kind.isPrimitive()) {
                ValueNode unboxedNode = new UnboxNode(value, kind, b.getMetaAccess());
                unboxedNode = b.append(unboxedNode);
                result.add(unboxedNode);
            } else {
                result.add(value);
            }
        }
    }

    /**
     * Encodes the kinds as type characters after the prefix: return kind, then parameter kinds
     * without the leading call target. For example, prefix "c2i" with (target, int, double) -> int
     * gives "c2i_I_ID"; an unspecialized signature gives "<prefix>_unspecialized".
     */
    private static String adapterName(String prefix, Signature signature, boolean specialized) {
        final StringBuilder sb = new StringBuilder(prefix).append('_');
        if (specialized) {
            sb.append(signature.getReturnKind().getTypeChar()).append('_');
            final int parameterCount = signature.getParameterCount(false) - 1;
            for (int j = 0; j < parameterCount; j++) {
                sb.append(signature.getParameterKind(j + 1).getTypeChar());
            }
        } else {
            sb.append("unspecialized");
        }
        return sb.toString();
    }

    /**
     * When specialized is false, argumentTypes and returnType are ignored and may be null; the
     * result is then always (target, Object[]) -> Object.
     */
    private static SubstrateSignature createSignature(Class<?>[] argumentTypes, Class<?> returnType, boolean specialized) {
        if (specialized) {
            return createSignatureFromClasses(SubstrateMetaAccess.singleton(), argumentTypes, returnType);
        } else {
            return createDefaultSignature(SubstrateMetaAccess.singleton());
        }
    }

    /**
     * Puts the call target type first, then one type per class, with boxed classes mapped to
     * primitives; e.g. [Integer, String] with return int gives (target, int, Object) -> int.
     */
    private static SubstrateSignature createSignatureFromTypes(SubstrateMetaAccess metaAccess, Class<?>[] parameterTypes, SubstrateType returnType) {
        List<SubstrateType> argList = new ArrayList<>(parameterTypes.length);
        argList.add(metaAccess.lookupJavaType(SubstrateEnterpriseOptimizedCallTarget.class));
        for (Class<?> argumentType : parameterTypes) {
            argList.add(lookupBoxedType(metaAccess, argumentType));
        }
        SubstrateType[] argTypes = argList.toArray(new SubstrateType[argList.size()]);
        return new SubstrateSignature(argTypes, returnType);
    }

    /**
     * Maps the return class through its unboxed class with Object as the default, so Long gives
     * long and String gives Object.
     */
    private static SubstrateSignature createSignatureFromClasses(SubstrateMetaAccess metaAccess, Class<?>[] parameterTypes, Class<?> returnType) {
        SubstrateType unboxedReturnType;
        unboxedReturnType = metaAccess.lookupJavaType(SubstrateUtil.toUnboxedClassWithDefault(returnType, Object.class));
        return createSignatureFromTypes(metaAccess, parameterTypes, unboxedReturnType);
    }

    /**
     * Signature used by every unspecialized entry, adapter and call: the call target and a boxed
     * Object[], returning Object.
     */
    private static SubstrateSignature createDefaultSignature(SubstrateMetaAccess metaAccess) {
        SubstrateType unspecializedReturnType;
        unspecializedReturnType = metaAccess.lookupJavaType(Object.class);
        SubstrateType[] unspecializedParameterTypes = {metaAccess.lookupJavaType(SubstrateEnterpriseOptimizedCallTarget.class), metaAccess.lookupJavaType(Object[].class)};
        return new SubstrateSignature(unspecializedParameterTypes, unspecializedReturnType);
    }

    /**
     * Returns the class itself when its unboxed kind is specializable, otherwise Object. Integer
     * and String are kept, since String counts as kind Object, while Float and Short become
     * Object.
     */
    private static Class<?> toSupportedKindClass(Class<?> type) {
        Class<?> boxed = SubstrateUtil.toUnboxedClassWithDefault(type, Object.class);
        if (specializableKinds.contains(JavaKind.fromJavaClass(boxed))) {
            return type;
        } else {
            return Object.class;
        }
    }

    /**
     * Maps a boxed class such as Double to the primitive type double, and any other class to
     * Object.
     */
    private static SubstrateType lookupBoxedType(SubstrateMetaAccess metaAccess, Class<?> type) {
        return metaAccess.lookupJavaType(SubstrateUtil.toUnboxedClassWithDefault(type, Object.class));
    }
}
