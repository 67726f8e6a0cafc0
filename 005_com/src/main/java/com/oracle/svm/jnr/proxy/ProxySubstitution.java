/*
 * Replaces jnr-ffi proxy classes that implement NativeBindings with substitute types at build
 * time, and supplies graphs for their methods. The lookup methods map an original type, method or
 * field to its substitute, creating and caching the ProxyType on first request, and resolve maps
 * back. Native function names are sorted; each name gets one pointer-sized field fp_<i>, and every
 * overload of that name becomes a NativeCallMethod that calls through that field.
 * setFunctionPointers is replaced by a graph that copies pointers[i] into fp_i, so the array it
 * receives must be ordered by sorted name. equals, hashCode and toString also get graphs built
 * here.
 */
package com.oracle.svm.jnr.proxy;

import com.oracle.graal.pointsto.infrastructure.GraphProvider;
import com.oracle.graal.pointsto.infrastructure.WrappedMetaAccess;
import com.oracle.graal.pointsto.meta.HostedProviders;
import com.oracle.svm.core.graal.replacements.SubstrateGraphKit;
import com.oracle.svm.core.heap.PinnedBuffer;
import com.oracle.svm.core.meta.SubstrateObjectConstant;
import com.oracle.svm.hosted.annotation.CustomSubstitution;
import com.oracle.svm.hosted.phases.HostedGraphKit;
import com.oracle.svm.jnr.NativeAddress;
import com.oracle.svm.jnr.NativeMemoryUtil;
import com.oracle.svm.jnr.PointerSignature;
import com.oracle.svm.jnr.ffi.MethodNameIndex;
import com.oracle.svm.jnr.ffi.NativeBindings;
import com.oracle.svm.jnr.ffi.SubstratePointer;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.JavaType;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

import jnr.ffi.Pointer;
import jnr.ffi.Struct;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.core.common.type.TypeReference;
import jdk.graal.compiler.debug.DebugContext;
import jdk.graal.compiler.java.FrameStateBuilder;
import jdk.graal.compiler.nodes.CallTargetNode.InvokeKind;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.FixedNode;
import jdk.graal.compiler.nodes.InvokeWithExceptionNode;
import jdk.graal.compiler.nodes.LogicNode;
import jdk.graal.compiler.nodes.ReturnNode;
import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.FloatingNode;
import jdk.graal.compiler.nodes.calc.IntegerEqualsNode;
import jdk.graal.compiler.nodes.calc.ObjectEqualsNode;
import jdk.graal.compiler.nodes.java.InstanceOfNode;
import jdk.graal.compiler.nodes.java.LoadFieldNode;
import jdk.graal.compiler.nodes.java.LoadIndexedNode;
import jdk.graal.compiler.nodes.java.StoreFieldNode;
import jdk.graal.compiler.replacements.GraphKit;
import org.graalvm.nativeimage.PinnedObject;
import org.graalvm.nativeimage.c.type.CTypeConversion;
import org.graalvm.word.PointerBase;

/**
 * Substitutes the jnr-ffi proxy types that implement a native interface with build-time types. The
 * substituted type has a field for every native function name in the interface, which holds the
 * function pointer that the native methods call.
 */
public class ProxySubstitution extends CustomSubstitution<ProxyType> {

    /**
     * NativeCallMethod and FunctionPointerSetter find fields by this prefix plus an index, such as
     * fp_0, so field creation and both lookups must use the same format.
     */
    private static final String FUNCTION_POINTER_PREFIX = "fp_";

    /**
     * These types are resolved once from the unwrapped meta access, and isProxyType compares every
     * candidate type against them.
     */
    private final ResolvedJavaType annotationType;
    private final ResolvedJavaType proxyBase;
    private final ResolvedJavaType nativeInterface;

    public ProxySubstitution(MetaAccessProvider originalMetaAccess) {
        super(originalMetaAccess);
        // The types looked up here must be the host's original types, because isProxyType tests
        // original proxy classes against them.
        assert !(originalMetaAccess instanceof WrappedMetaAccess);

        annotationType = originalMetaAccess.lookupJavaType(Annotation.class);
        proxyBase = originalMetaAccess.lookupJavaType(Proxy.class);
        nativeInterface = originalMetaAccess.lookupJavaType(NativeBindings.class);
    }

    /**
     * A proxy type is one that extends Proxy, is not an annotation, and implements NativeBindings.
     * Annotation instances are also Proxy subclasses, so they are excluded.
     */
    private boolean isProxyType(ResolvedJavaType type) {
        return proxyBase.isAssignableFrom(type) && !annotationType.isAssignableFrom(type) && nativeInterface.isAssignableFrom(type);
    }

    /**
     * An original proxy type maps to its substitute, which is created on first use; any other type
     * is returned unchanged.
     */
    public ResolvedJavaType lookup(ResolvedJavaType type) {
        if (isProxyType(type)) {
            return createSubstitutionType(type);
        }
        return type;
    }

    /**
     * This is the inverse of lookup: a substitute yields the proxy class it was created from, and
     * anything else passes through.
     */
    public ResolvedJavaType resolve(ResolvedJavaType substitute) {
        if (substitute instanceof ProxyType) {
            return ((ProxyType) substitute).getOriginal();
        }
        return substitute;
    }

    public ResolvedJavaMethod lookup(ResolvedJavaMethod method) {
        // Static methods of a proxy type are not substituted and fall through to the unchanged
        // return.
        if (isProxyType(method.getDeclaringClass()) && !method.isStatic()) {
            // Every declared instance method of a proxy type gets a substitution entry during
            // creation, so the lookup is expected to find one for the same original.
            ProxyMethod delegate = (ProxyMethod) createSubstitutionType(method.getDeclaringClass()).getSubstitutionMethod(method);
            assert delegate != null && delegate.getOriginal().equals(method);
            return delegate;
        }
        return method;
    }

    public ResolvedJavaMethod resolve(ResolvedJavaMethod substitute) {
        if (substitute instanceof ProxyMethod) {
            return ((ProxyMethod) substitute).getOriginal();
        }
        return substitute;
    }

    public ResolvedJavaField lookup(ResolvedJavaField field) {
        // Unlike methods, fields are substituted for proxy types whether or not they are static; a
        // missing substitute trips the assertion.
        if (isProxyType(field.getDeclaringClass())) {
            ProxyField delegate = (ProxyField) createSubstitutionType(field.getDeclaringClass()).getSubstitutionField(field);
            assert delegate != null;
            return delegate;
        }
        return field;
    }

    /*
     * Creates the substitution type for a proxy type once and caches it in the type substitutions.
     */
    private synchronized ProxyType createSubstitutionType(ResolvedJavaType original) {
        // The method is synchronized so that the check here and the put at the end run under one
        // lock; without it, two threads could each build a ProxyType for the same class and one
        // would be lost.
        ProxyType proxyType = (ProxyType) getSubstitutionType(original);
        if (proxyType == null) {
            proxyType = new ProxyType(metaAccess, original);

            /*
             * Collect all declared methods and check which ones are native functions. The method
             * name is our key into the set of native function table entries.
             */
            Map<String, List<ResolvedJavaMethod>> nativeMethods = new TreeMap<>();
            // The setter is only remembered during the scan and registered after the loop, once
            // the number of native names is known.
            ResolvedJavaMethod functionPointerSetter = null;
            for (ResolvedJavaMethod method : original.getDeclaredMethods()) {
                ProxyMethod result = null;

                String methodName = canonicalMethodName(method);
                if (methodName.equals("equals")) {
                    result = new EqualsMethod(method);
                } else if (methodName.equals("hashCode")) {
                    result = new HashCodeMethod(method);
                } else if (methodName.equals("toString")) {
                    result = new ToStringMethod(method);
                } else if (methodName.equals("setFunctionPointers")) {
                    functionPointerSetter = method;
                } else if (MethodNameIndex.isNativeFunction(method)) {
                    // Overloads are grouped by name in a TreeMap, so names come out in sorted
                    // order and the index each name gets does not depend on the order
                    // getDeclaredMethods returns.
                    List<ResolvedJavaMethod> overloads = nativeMethods.computeIfAbsent(methodName, key -> new ArrayList<>());
                    overloads.add(method);
                }

                // result is null for native functions and for every method not matched above;
                // native functions are registered again with a NativeCallMethod in the loop below.
                proxyType.addSubstitutionMethod(method, result);
            }

            // The setter receives the count of distinct native names, not of overloads: with
            // read(int), read(long) and open it gets 2.
            proxyType.addSubstitutionMethod(functionPointerSetter, new FunctionPointerSetter(functionPointerSetter, nativeMethods.size()));

            /*
             * Each native function name gets its own function pointer field; all overloads with
             * the same name call through that field.
             */
            List<String> methodNames = new ArrayList<>(nativeMethods.keySet());
            // i is the name's position in sorted order; for the names close, open and read, every
            // overload of read calls through fp_2.
            for (int i = 0; i < methodNames.size(); i++) {
                for (ResolvedJavaMethod overload : nativeMethods.get(methodNames.get(i))) {
                    proxyType.addSubstitutionMethod(overload, new NativeCallMethod(overload, i));
                }
                // The field is typed as the word type PointerBase, so it holds a native address
                // rather than an object reference.
                proxyType.addSubstitutionField(new ProxyField(proxyType, FUNCTION_POINTER_PREFIX + i, metaAccess.lookupJavaType(PointerBase.class)));
            }
            // The type is cached only after all its methods and fields are registered, so later
            // getSubstitutionType calls find a complete type.
            typeSubstitutions.put(original, proxyType);
        }
        return proxyType;
    }

    /**
     * Builds the graph for one native overload: it loads the function pointer from its fp_ field,
     * turns object arguments into addresses, makes the C call, closes the intermediate objects and
     * converts the result.
     */
    static class NativeCallMethod extends ProxyMethod {
        /**
         * Sorted index of the native name, which selects the fp_ field this overload calls
         * through.
         */
        private final int fieldIndex;

        NativeCallMethod(ResolvedJavaMethod original, int fieldIndex) {
            super(original);
            this.fieldIndex = fieldIndex;
        }

        public StructuredGraph buildGraph(DebugContext debug, ResolvedJavaMethod method, HostedProviders providers, GraphProvider.Purpose purpose) {
            assert !Modifier.isStatic(method.getModifiers());

            ResolvedJavaType proxyType = method.getDeclaringClass();
            SubstrateGraphKit kit = new HostedGraphKit(debug, providers, method);
            StructuredGraph graph = kit.getGraph();

            // Local 0 is the receiver, and the function pointer is read from it on every call, so
            // values stored later by the setter are the ones used.
            LoadFieldNode pointerTable = kit.createLoadField(kit.loadLocal(0, JavaKind.Object), findField(proxyType, FUNCTION_POINTER_PREFIX + fieldIndex));

            // For an instance method, toParameterTypes includes the receiver at index 0, so both
            // the types and the loaded values drop their first entry to leave only the native
            // arguments.
            JavaType[] paramTypes = method.toParameterTypes();
            List<ValueNode> params = kit.loadArguments(paramTypes);
            // ignore this pointer
            JavaType[] nativeParamTypes = Arrays.copyOfRange(paramTypes, 1, paramTypes.length);
            // Removing the receiver keeps params the same length as nativeParamTypes, which
            // wrapArguments asserts.
            params.remove(0);

            // Object arguments in params are replaced with addresses, and the objects that must be
            // closed after the call are returned.
            List<ValueNode> pinnedArrays = wrapArguments(kit, nativeParamTypes, params);
            // The C signature is derived from the Java signature of the method.
            ValueNode retVal = kit.createCFunctionCall(pointerTable, params, PointerSignature.fromSignature(providers.getMetaAccess(), method.getSignature()), true, false);
            // Closing only after the call keeps pinned arrays and buffers and converted strings
            // alive and in place while native code reads them.
            closeArguments(kit, pinnedArrays);

            // getReturnType(null) is cast to ResolvedJavaType, so the return type must already be
            // resolved.
            ResolvedJavaType originalReturnType = (ResolvedJavaType) method.getSignature().getReturnType(null);
            kit.createReturn(wrapReturnValue(kit, originalReturnType, retVal), method.getSignature().getReturnKind());

            // Joins the exception edges of all the invokes created with unwind handling into one
            // unwind path.
            kit.mergeUnwinds();

            assert graph.verify();
            return graph;
        }

        /**
         * Rewrites params in place, index by index: arrays and Pointer, CharSequence, Struct and
         * Buffer arguments become addresses, while any other type, such as a primitive, is left as
         * it is. The returned list holds the intermediate objects in argument order.
         */
        private static List<ValueNode> wrapArguments(SubstrateGraphKit kit, JavaType[] nativeParamTypes, List<ValueNode> params) {
            /*
             * Handle Java arrays: pin the array and pass the address of its elements.
             */
            assert nativeParamTypes.length == params.size();
            // The checks use isAssignableFrom on the declared parameter type, so subclasses of
            // Pointer, Struct and Buffer, and any CharSequence implementation, are matched as
            // well.
            ResolvedJavaType pointerType = kit.getMetaAccess().lookupJavaType(Pointer.class);
            ResolvedJavaType charSequenceType = kit.getMetaAccess().lookupJavaType(CharSequence.class);
            ResolvedJavaType structType = kit.getMetaAccess().lookupJavaType(Struct.class);
            ResolvedJavaType bufferType = kit.getMetaAccess().lookupJavaType(Buffer.class);

            List<ValueNode> pinnedArrays = new ArrayList<>();
            for (int index = 0; index < nativeParamTypes.length; index++) {
                ResolvedJavaType type = (ResolvedJavaType) nativeParamTypes[index];
                ValueNode value = params.get(index);
                if (type.isArray()) {
                    // PinnedObject.create keeps the array from moving while the address of its
                    // first element is in use.
                    ValueNode pinnedArray = kit.createInvokeWithExceptionAndUnwind(PinnedObject.class, "create", InvokeKind.Static, value);
                    pinnedArrays.add(pinnedArray);
                    params.set(index, kit.createInvokeWithExceptionAndUnwind(NativeMemoryUtil.class, "firstElementAddress", InvokeKind.Static, pinnedArray));
                    /*
                     * Handle instances of Pointer: wrap them with NativeAddress.fromPointer and pass
                     * the address it returns.
                     */
                } else if (pointerType.isAssignableFrom(type)) {
                    // The NativeAddress returned by fromPointer is kept for closing, and pointerOf
                    // yields the raw address passed to C.
                    ValueNode pinnedArray = kit.createInvokeWithExceptionAndUnwind(NativeAddress.class, "fromPointer", InvokeKind.Static, value);
                    pinnedArrays.add(pinnedArray);
                    params.set(index, kit.createInvokeWithExceptionAndUnwind(NativeAddress.class, "pointerOf", InvokeKind.Static, pinnedArray));
                    /*
                     * Handle Strings: convert from Java to C representation, and unwrap the result
                     * of CTypeConversion.toCString to get a zero-terminated C char array.
                     */
                } else if (charSequenceType.isAssignableFrom(type)) {
                    // The holder returned by toCString owns the C copy of the characters and is
                    // closed after the call.
                    ResolvedJavaMethod toCString = kit.findMethod(CTypeConversion.class, "toCString", CharSequence.class);
                    ValueNode pinnedArray = kit.createInvokeWithExceptionAndUnwind(toCString, InvokeKind.Static, kit.getFrameState(),
                                    kit.bci(), kit.bci(), value);
                    pinnedArrays.add(pinnedArray);
                    params.set(index, kit.createInvokeWithExceptionAndUnwind(NativeMemoryUtil.class, "charPointerAddress", InvokeKind.Static, pinnedArray));
                    /*
                     * Handle instances of Struct: invoke the Struct.getMemory method to get a
                     * Pointer for the memory backing the struct, then pass it like a Pointer.
                     */
                } else if (structType.isAssignableFrom(type)) {
                    // getMemory is looked up with a Struct parameter and called statically. Only
                    // the NativeAddress wrapper is kept for closing, not the Pointer that
                    // getMemory returns.
                    ResolvedJavaMethod getMemory = kit.findMethod(Struct.class, "getMemory", Struct.class);
                    ValueNode pointer = kit.createJavaCallWithExceptionAndUnwind(InvokeKind.Static, getMemory, value);
                    pointer = kit.createInvokeWithExceptionAndUnwind(NativeAddress.class, "fromPointer", InvokeKind.Static, pointer);
                    pinnedArrays.add(pointer);
                    params.set(index, kit.createInvokeWithExceptionAndUnwind(NativeAddress.class, "pointerOf", InvokeKind.Static, pointer));
                } else if (bufferType.isAssignableFrom(type)) {
                    // The PinnedBuffer from open is what gets closed after the call, and
                    // addressOfBuffer derives the address passed to C from it.
                    ValueNode pinnedBuffer = kit.createInvokeWithExceptionAndUnwind(PinnedBuffer.class, "open", InvokeKind.Static, value);
                    pinnedArrays.add(pinnedBuffer);
                    params.set(index, kit.createInvokeWithExceptionAndUnwind(NativeMemoryUtil.class, "addressOfBuffer", InvokeKind.Static, pinnedBuffer));
                }
            }
            return pinnedArrays;
        }

        private static void closeArguments(SubstrateGraphKit kit, List<ValueNode> pinnedArrays) {
            /*
             * Close every object that was created to pass an argument.
             */
            for (ValueNode pinnedArray : pinnedArrays) {
                // close is invoked through AutoCloseable, so every object that wrapArguments
                // collects must implement it; the objects are closed in argument order.
                kit.createInvokeWithExceptionAndUnwind(AutoCloseable.class, "close", InvokeKind.Interface, pinnedArray);
            }
        }

        /**
         * Converts the raw C result back to the declared Java return type; only a Pointer return
         * gets a new object.
         */
        private static ValueNode wrapReturnValue(SubstrateGraphKit kit, ResolvedJavaType returnType, ValueNode retVal) {
            ResolvedJavaType pointerType = kit.getMetaAccess().lookupJavaType(Pointer.class);
            if (returnType.isPrimitive()) {
                /* Primitive values are returned as they are. */
                return retVal;
            } else if (returnType.isArray()) {
                /* Arrays are returned as they are. */
                return retVal;
            } else if (pointerType.isAssignableFrom(returnType)) {
                /* If the return type is Pointer, wrap the returned Word into a Pointer object. */
                return kit.createInvokeWithExceptionAndUnwind(SubstratePointer.class, "fromWord", InvokeKind.Static, retVal);
            } else {
                /* Some other object type: stamp the value with the declared return type. */
                retVal.setStamp(StampFactory.object(TypeReference.createTrustedWithoutAssumptions(returnType)));
                return retVal;
            }
        }
    }

    /**
     * Builds the graph for setFunctionPointers, which stores array entries into the fp_ fields one
     * by one. With fieldCount 3, pointers[0], pointers[1] and pointers[2] land in fp_0, fp_1 and
     * fp_2.
     */
    static class FunctionPointerSetter extends ProxyMethod {

        /**
         * Number of distinct native names, which equals the number of fp_ fields created for the
         * type.
         */
        private final int fieldCount;

        FunctionPointerSetter(ResolvedJavaMethod original, int fieldCount) {
            super(original);
            this.fieldCount = fieldCount;
        }

        public StructuredGraph buildGraph(DebugContext debug, ResolvedJavaMethod method, HostedProviders providers, GraphProvider.Purpose purpose) {
            assert !Modifier.isStatic(method.getModifiers()) && method.getSignature().getParameterCount(false) == 1;

            ResolvedJavaType proxyType = method.getDeclaringClass();
            GraphKit kit = new HostedGraphKit(debug, providers, method);
            StructuredGraph graph = kit.getGraph();

            // A frame state for the method start is attached to the start node, and the locals
            // read below come from this builder.
            FrameStateBuilder frameState = new FrameStateBuilder(null, method, graph);
            frameState.initializeForMethodStart(null, true, providers.getGraphBuilderPlugins());
            int bci = 0;
            graph.start().setStateAfter(frameState.create(bci++, graph.start()));

            ValueNode thisValue = frameState.loadLocal(0, JavaKind.Object);
            // Local 1 is the array argument, and its elements are loaded with the word kind, so
            // each entry is a raw pointer-sized value.
            ValueNode pointers = frameState.loadLocal(1, JavaKind.Object);
            for (int i = 0; i < fieldCount; i++) {
                ValueNode value = LoadIndexedNode.create(null, pointers, ConstantNode.forInt(i, kit.getGraph()), null, providers.getWordTypes().getWordKind(), providers.getMetaAccess(),
                                providers.getConstantReflection());
                // LoadIndexedNode.create may return a canonicalized node: a fixed node must be
                // appended to the control flow, while a floating one is only added to the graph.
                if (value instanceof FixedNode) {
                    value = kit.append((FixedNode) value);
                } else {
                    value = kit.unique((FloatingNode) value);
                }
                // The field is found by the same name createSubstitutionType gave it, so index i
                // here matches the index i of NativeCallMethod.
                ResolvedJavaField field = findField(proxyType, FUNCTION_POINTER_PREFIX + i);
                kit.append(new StoreFieldNode(thisValue, field, value));
            }
            // With fieldCount 0, no loads or stores are made and the graph only returns.
            kit.append(new ReturnNode(null));
            assert graph.verify();
            return graph;
        }
    }

    /**
     * Builds the graph for equals: an identity check first, then a type check against the proxy's
     * first interface, then the result of Object.equals on the receiver.
     */
    static class EqualsMethod extends ProxyMethod {

        EqualsMethod(ResolvedJavaMethod original) {
            super(original);
        }

        public StructuredGraph buildGraph(DebugContext debug, ResolvedJavaMethod method, HostedProviders providers, GraphProvider.Purpose purpose) {
            assert !Modifier.isStatic(method.getModifiers()) && method.getSignature().getParameterCount(false) == 1;
            /*
             * The other object must implement the first interface of the proxy type.
             */
            ResolvedJavaType proxyTypeArg = method.getDeclaringClass().getInterfaces()[0];

            GraphKit kit = new HostedGraphKit(debug, providers, method);
            StructuredGraph graph = kit.getGraph();

            FrameStateBuilder frameState = new FrameStateBuilder(null, method, graph);
            frameState.initializeForMethodStart(null, true, providers.getGraphBuilderPlugins());
            int bci = 0;
            graph.start().setStateAfter(frameState.create(bci++, graph.start()));

            ValueNode thisValue = frameState.loadLocal(0, JavaKind.Object);
            ValueNode otherValue = frameState.loadLocal(1, JavaKind.Object);

            ConstantNode trueNode = ConstantNode.forBoolean(true, graph);
            ConstantNode falseNode = ConstantNode.forBoolean(false, graph);

            // if (this == other) return true;
            kit.startIf((LogicNode) graph.unique(new ObjectEqualsNode(thisValue, otherValue)), 0.6);
            // Only the then branch is filled, so when the two objects differ, control falls
            // through to the type check.
            kit.thenPart();
            kit.append(new ReturnNode(trueNode));
            kit.endIf();

            // if (!(other instanceof proxyTypeArg)) return false;
            kit.startIf((LogicNode) graph.unique(InstanceOfNode.create(TypeReference.createTrustedWithoutAssumptions(proxyTypeArg), otherValue)), 0.4);
            // Only the else branch returns, so an instance of the interface continues to the
            // equals call, while a null argument fails instanceof and returns false.
            kit.elsePart();
            kit.append(new ReturnNode(falseNode));
            kit.endIf();

            // return this.equals(other);
            InvokeWithExceptionNode receiverResult = kit.createInvokeWithExceptionAndUnwind(kit.findMethod(Object.class, "equals", false), InvokeKind.Special, frameState, bci++, bci++, thisValue,
                            otherValue);
            // The Special invoke binds to Object.equals itself instead of dispatching to this
            // substituted equals, so the graph cannot call back into itself; its int result is
            // compared with true to drive the branch.
            kit.startIf((LogicNode) graph.unique(new IntegerEqualsNode(receiverResult, trueNode)), 0.6);
            kit.elsePart();
            kit.append(new ReturnNode(falseNode));
            kit.endIf();
            // This is reached only when Object.equals returned true.
            kit.append(new ReturnNode(trueNode));

            assert graph.verify();
            return graph;
        }
    }

    /**
     * Replaces hashCode with a direct call to Object.hashCode on the receiver.
     */
    static class HashCodeMethod extends ProxyMethod {

        HashCodeMethod(ResolvedJavaMethod original) {
            super(original);
        }

        public StructuredGraph buildGraph(DebugContext debug, ResolvedJavaMethod method, HostedProviders providers, GraphProvider.Purpose purpose) {
            assert !Modifier.isStatic(method.getModifiers()) && method.getSignature().getParameterCount(false) == 0;

            GraphKit kit = new HostedGraphKit(debug, providers, method);
            StructuredGraph graph = kit.getGraph();

            FrameStateBuilder frameState = new FrameStateBuilder(null, method, graph);
            frameState.initializeForMethodStart(null, true, providers.getGraphBuilderPlugins());
            int bci = 0;
            graph.start().setStateAfter(frameState.create(bci++, graph.start()));

            // return this.hashCode();
            ValueNode thisValue = frameState.loadLocal(0, JavaKind.Object);
            // InvokeKind.Special calls Object.hashCode without virtual dispatch; a virtual call on
            // the receiver would resolve to this same substituted hashCode and recurse.
            InvokeWithExceptionNode receiverResult = kit.createInvokeWithExceptionAndUnwind(kit.findMethod(Object.class, "hashCode", false), InvokeKind.Special, frameState, bci++, bci++, thisValue);
            kit.append(new ReturnNode(receiverResult));

            assert graph.verify();
            return graph;
        }
    }

    /**
     * Builds the graph for toString, which returns one string constant fixed at build time and
     * shared by every instance of the proxy type.
     */
    static class ToStringMethod extends ProxyMethod {

        ToStringMethod(ResolvedJavaMethod original) {
            super(original);
        }

        public StructuredGraph buildGraph(DebugContext debug, ResolvedJavaMethod method, HostedProviders providers, GraphProvider.Purpose purpose) {
            assert !Modifier.isStatic(method.getModifiers()) && method.getSignature().getParameterCount(false) == 0;
            // Only interfaces[0] is used, so the proxy type must implement at least one interface.
            ResolvedJavaType[] interfaces = method.getDeclaringClass().getInterfaces();
            GraphKit kit = new HostedGraphKit(debug, providers, method);
            StructuredGraph graph = kit.getGraph();

            FrameStateBuilder frameState = new FrameStateBuilder(null, method, graph);
            frameState.initializeForMethodStart(null, true, providers.getGraphBuilderPlugins());
            graph.start().setStateAfter(frameState.create(0, graph.start()));

            // return "Proxy$" + <anInterface>.toJavaName(true);
            FloatingNode proxyName = kit.unique(ConstantNode.forConstant(SubstrateObjectConstant.forObject("Proxy$" + interfaces[0].toJavaName(true)), providers.getMetaAccess()));
            // For a first interface com.x.LibC the constant is "Proxy$com.x.LibC", and the
            // receiver is never read.
            kit.append(new ReturnNode(proxyName));

            return graph;
        }
    }
}
