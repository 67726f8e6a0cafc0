package com.oracle.svm.jnr.nativecall;

import com.oracle.svm.core.SubstrateTargetDescription;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.graal.code.SubstrateCompilationIdentifier;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.core.graal.phases.TrustedInterfaceTypePlugin;
import com.oracle.svm.core.graal.replacements.SubstrateGraphKit;
import com.oracle.svm.core.meta.SharedType;
import com.oracle.svm.graal.GraalSupport;
import com.oracle.svm.jnr.MetaAccessUtil;

import java.util.ArrayList;
import java.util.List;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.PrimitiveConstant;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;
import jdk.vm.ci.meta.Signature;

import jnr.ffi.Pointer;
import jnr.invoke.ResultType;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.nodes.CallTargetNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;
import jdk.graal.compiler.nodes.type.StampTool;
import jdk.graal.compiler.options.OptionValues;
import jdk.graal.compiler.phases.util.Providers;
import jdk.graal.compiler.printer.GraalDebugHandlersFactory;
import org.graalvm.word.PointerBase;

/**
 * Generate the graph of a native call stub, with array arguments wrapped into pinned objects.
 *
 */
public final class CallStubGraphBuilder {

    /**
     * The stub used to generate graph.
     */
    private NativeCallStub stub;

    /**
     * Used to construct the graph.
     */
    private SubstrateGraphKit graphKit;

    /**
     * The pinned objects generated for the arguments.
     */
    private final List<ValueNode> pinnedNodes = new ArrayList<>();

    public CallStubGraphBuilder() {
    }

    public StructuredGraph buildGraph(OptionValues options, ResolvedJavaMethod method, Providers providers) {
        // Only NativeCallStub is accepted, because the pointer and JNR signature are read from it.
        assert method instanceof NativeCallStub : "Unsupported method type: " + method;
        stub = (NativeCallStub) method;
        return buildStubGraph(options, stub.getPointer(), stub.getTargetMethod(), providers);
    }

    private StructuredGraph buildStubGraph(OptionValues options, PointerBase functionPointer, ResolvedJavaMethod targetMethod, Providers providers) {
        GraphBuilderConfiguration.Plugins prePlugins = new GraphBuilderConfiguration.Plugins(new InvocationPlugins());
        // Lets interface-typed values such as Pointer be trusted for their declared type while the
        // graph is built.
        prePlugins.appendTypePlugin(new TrustedInterfaceTypePlugin());

        SubstrateCompilationIdentifier compilationIdentifier = new SubstrateCompilationIdentifier();
        RuntimeConfiguration runtimeConfig = GraalSupport.getRuntimeConfig();
        DebugContext debug = DebugContext.create(options, new GraalDebugHandlersFactory(runtimeConfig.getSnippetReflection()));
        graphKit = new SubstrateGraphKit(debug, stub, providers, runtimeConfig.getWordTypes(), prePlugins, compilationIdentifier);
        final StructuredGraph graph = graphKit.getGraph();

        // 1. load arguments from the Java stub method
        final ValueNode arrayPointer = graphKit.loadLocal(0, JavaKind.Object);
        // The parameter count comes from the native signature, so args must hold at least that
        // many elements or the indexed load fails.
        List<ValueNode> javaArguments = loadArguments(targetMethod.getSignature(), arrayPointer);

        // 2. convert Java arguments to native arguments
        List<ValueNode> nativeArguments = convertArguments(targetMethod.getSignature(), stub.getJnrSignature(), javaArguments);

        // 3. do the actual call
        ValueNode address = addressConstant(functionPointer);
        // A direct call to a constant address; exceptions are not caught because native code does
        // not throw Java exceptions.
        final boolean useDirectCall = true;
        final boolean needCatchException = false;
        ValueNode nativeResult = graphKit.createCFunctionCall(address, nativeArguments, targetMethod.getSignature(), useDirectCall, needCatchException);

        // 4. convert native return value
        ValueNode finalResult = convertReturn(nativeResult, stub.getJnrSignature().getResultType());

        // give the native result the stamp of its storage kind when it differs from its Java kind
        ResolvedJavaType retType = StampTool.typeOrNull(nativeResult.stamp(NodeView.DEFAULT));
        // Word-like types can have a storage kind that differs from their Java kind, and the
        // native result must carry the stamp of the raw value.
        if (retType instanceof SharedType) {
            SharedType metaType = (SharedType) retType;
    
            JavaKind storageKind = metaType.getStorageKind();
            if (metaType.getJavaKind() != storageKind) {
                nativeResult.setStamp(StampFactory.forKind(storageKind));
            }
        }

        // release the pinned array arguments
        releasePinnedObjects();

        // 5. return the final result
        graphKit.createReturn(finalResult, stub.getSignature().getReturnKind());
        assert graph.verify();
        return graph;
    }

    private List<ValueNode> loadArguments(Signature sig, ValueNode arrayNode) {
        int paramCount = sig.getParameterCount(false);
        List<ValueNode> res = new ArrayList<>();
        for (int i = 0; i < paramCount; i++) {
            ValueNode arg = graphKit.createLoadIndexed(arrayNode, i, JavaKind.Object);
            res.add(arg);
        }
        return res;
    }

    /**
     * Convert arguments from Java boxed types into native arguments: primitives are unboxed, arrays
     * are pinned and passed by address, all other values are unwrapped as JNR pointers.
     *
     * @param ciSignature the Graal signature of the native target
     * @param jnrSignature the JNR signature giving the Java parameter types
     * @param javaArguments the values passed into the stub
     * @return the converted argument values
     */
    private List<ValueNode> convertArguments(Signature ciSignature, jnr.invoke.Signature jnrSignature, List<ValueNode> javaArguments) {
        int paramCount = jnrSignature.getParameterCount();
        // The JNR and native signatures must agree in parameter count, and args are indexed by the
        // same positions.
        assert paramCount == javaArguments.size();

        List<ValueNode> nativeArguments = new ArrayList<>();
        for (int i = 0; i < paramCount; i++) {
            ValueNode argument = javaArguments.get(i);
            Class<?> javaClass = jnrSignature.getParameterType(i).javaType();

            if (javaClass.isPrimitive()) {
                // The unboxed kind comes from the JNR Java type, which matches the box of the
                // argument.
                JavaKind nativeKind = JavaKind.fromJavaClass(javaClass);
                final ValueNode argNode = graphKit.createUnboxing(argument, nativeKind);
                nativeArguments.add(argNode);

            } else if (javaClass.isArray()) {
                // Arrays are pinned so the collector cannot move them while native code holds
                // their address.
                ResolvedJavaMethod createPinnedMethod = NativeMethodRegistry.getInstance().getMethod(NativeMethodRegistry.RuntimeHelperMethod.CREATE_PINNED_OBJECT);
                ValueNode pinned = graphKit.createJavaCallWithExceptionAndUnwind(CallTargetNode.InvokeKind.Static, createPinnedMethod, argument);
                // Every pinned object is recorded so each is closed after the call.
                trackPinnedObject(pinned);

                ResolvedJavaMethod addressMethod = NativeMethodRegistry.getInstance().getMethod(NativeMethodRegistry.RuntimeHelperMethod.ADDRESS_OF_ARRAY);
                ValueNode argNode = graphKit.createJavaCallWithExceptionAndUnwind(CallTargetNode.InvokeKind.Static, addressMethod, pinned);
                nativeArguments.add(argNode);

            } else {
                // all other types are treated as JNR pointers
                ResolvedJavaMethod unboxMethod = NativeMethodRegistry.getInstance().getMethod(NativeMethodRegistry.RuntimeHelperMethod.UNBOX_JNR_POINTER);
                ValueNode argNode = graphKit.createJavaCallWithExceptionAndUnwind(CallTargetNode.InvokeKind.Static, unboxMethod, argument);
                nativeArguments.add(argNode);
            }
        }

        assert nativeArguments.size() == paramCount : "Argument size doesn't match!";
        return nativeArguments;
    }

    private void trackPinnedObject(ValueNode pinnedObj) {
        pinnedNodes.add(pinnedObj);
    }

    private void releasePinnedObjects() {
        ResolvedJavaMethod closeMethod = NativeMethodRegistry.getInstance().getMethod(NativeMethodRegistry.RuntimeHelperMethod.CLOSE_PINNED_OBJECT);
        for (ValueNode n : pinnedNodes) {
            graphKit.createJavaCallWithExceptionAndUnwind(CallTargetNode.InvokeKind.Static, closeMethod, n);
        }
    }

    private ValueNode addressConstant(PointerBase ptr) {
        SubstrateTargetDescription targetDescription = ConfigurationValues.getTarget();
        // The pointer is embedded as a constant of the target word kind, for example long on a
        // 64-bit target.
        PrimitiveConstant address = JavaConstant.forIntegerKind(targetDescription.wordJavaKind, ptr.rawValue());
        return graphKit.createConstant(address, targetDescription.wordJavaKind);
    }

    /**
     * Box the result.
     *
     * @param result The result produced by calling the native target.
     * @param resultType The JNR result type of the call
     * @return Java type wrapper for the result
     */
    private ValueNode convertReturn(ValueNode result, ResultType resultType) {
        MetaAccessProvider metaAccess = MetaAccessUtil.metaAccess();

        // A void native call still has to return an Object from the stub, so a boxed 0L is
        // returned.
        if (result.getStackKind() == JavaKind.Void) {
            // a void call returns a boxed long zero
            ResolvedJavaType returnType = metaAccess.lookupJavaType(Long.class);
            return graphKit.createBoxing(graphKit.createLong(0), JavaKind.Long, returnType);
        }

        Class<?> javaClass = resultType.javaType();
        if (javaClass.isPrimitive()) {
            ResolvedJavaType returnType = metaAccess.lookupJavaType(javaClass);
            // For example int.class maps to JavaKind.Int and is boxed as Integer.
            ResolvedJavaType returnBox = metaAccess.lookupJavaType(returnType.getJavaKind().toBoxedJavaClass());
            return graphKit.createBoxing(result, returnType.getJavaKind(), returnBox);

        } else if (javaClass.equals(Pointer.class)) {
            ResolvedJavaMethod wrapMethod = NativeMethodRegistry.getInstance().getMethod(NativeMethodRegistry.RuntimeHelperMethod.BOXE_TO_JNR_POINTER);
            ValueNode retNode = graphKit.createJavaCallWithExceptionAndUnwind(CallTargetNode.InvokeKind.Static, wrapMethod, result);
            return retNode;

        } else if (SubstrateGraphKit.isWord(javaClass)) {
            // word-typed results are returned unchanged
            return result;

        } else {
            // Only primitives, jnr Pointer and word types can be returned; anything else fails
            // while the graph is being built.
            throw new IllegalArgumentException("Return type not supported: " + javaClass);
        }
    }
}
