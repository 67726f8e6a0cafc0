/*
 * Keeps one ResolvedJavaMethod for each runtime helper that generated native call stubs invoke:
 * pinning an array, taking its first element address, closing the pin, and wrapping or unwrapping
 * JNR pointers. Each enum constant resolves its reflective Method when the enum class initializes.
 * registerMethods then marks each helper as compiled, prepares it for runtime compilation and
 * stores the result in a slot indexed by the constant's ordinal. getMethod reads that slot back,
 * so registerMethods must run before any stub graph asks for a helper.
 */
package com.oracle.svm.jnr.nativecall;

import com.oracle.svm.graal.hosted.GraalFeature;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.jnr.NativeMemoryUtil;
import com.oracle.svm.jnr.ffi.SubstratePointer;

import java.lang.reflect.Method;

import jdk.vm.ci.meta.ResolvedJavaMethod;

import jnr.ffi.Pointer;

import org.graalvm.nativeimage.PinnedObject;
import org.graalvm.nativeimage.hosted.Feature;
import org.graalvm.word.PointerBase;

/**
 * Registers and stores the runtime helper methods called by the generated stubs
 *
 */
public class NativeMethodRegistry {
    /**
     * Created lazily on the first getInstance call.
     */
    private static NativeMethodRegistry instance;
    /** accessible RuntimeHelper method arrays */
    private final ResolvedJavaMethod[] methods = new ResolvedJavaMethod[RuntimeHelperMethod.values().length];

    /**
     * Supported RuntimeHelper methods
     */
    public static enum RuntimeHelperMethod {
        /** pins an object */
        CREATE_PINNED_OBJECT(PinnedObject.class, "create", Object.class),

        /** returns the address of a pinned array */
        ADDRESS_OF_ARRAY(NativeMemoryUtil.class, "firstElementAddress", PinnedObject.class),

        /** closes a pinned object */
        CLOSE_PINNED_OBJECT(NativeMemoryUtil.class, "closePinned", PinnedObject.class),

        /** wraps a pointer value into the jnr pointer type */
        BOXE_TO_JNR_POINTER(SubstratePointer.class, "fromWord", PointerBase.class),

        /** unwraps the jnr pointer type */
        UNBOX_JNR_POINTER(SubstratePointer.class, "toWord", Pointer.class);

        /**
         * Enum.valueOf throws IllegalArgumentException for a name that matches no constant.
         */
        public static RuntimeHelperMethod fromName(String name) {
            return Enum.valueOf(RuntimeHelperMethod.class, name);
        }

        private final Method method;

        /**
         * The lookup uses Class.getMethod, so the helper must be public. A missing helper makes
         * enum initialization fail with a RuntimeException.
         */
        RuntimeHelperMethod(Class<?> clazz, String methodName, Class<?>... argTypes) {
            try {
                this.method = clazz.getMethod(methodName, argTypes);
            } catch (NoSuchMethodException | SecurityException e) {
                throw new RuntimeException("can't find method" + e.getMessage());
            }
        }

        protected Method getJavaMethod() {
            return method;
        }
    }

    public static NativeMethodRegistry getInstance() {
        if (instance == null) {
            instance = new NativeMethodRegistry();
        }
        return instance;
    }

    NativeMethodRegistry() {
    }

    public void registerMethods(Feature.BeforeAnalysisAccess access, GraalFeature graalFeature) {

        registerMethod(access, graalFeature, RuntimeHelperMethod.CREATE_PINNED_OBJECT);
        registerMethod(access, graalFeature, RuntimeHelperMethod.ADDRESS_OF_ARRAY);
        registerMethod(access, graalFeature, RuntimeHelperMethod.CLOSE_PINNED_OBJECT);
        registerMethod(access, graalFeature, RuntimeHelperMethod.BOXE_TO_JNR_POINTER);
        registerMethod(access, graalFeature, RuntimeHelperMethod.UNBOX_JNR_POINTER);
    }

    private void registerMethod(Feature.BeforeAnalysisAccess access, GraalFeature graalFeature, RuntimeHelperMethod helperMethod) {
        FeatureImpl.BeforeAnalysisAccessImpl accessImpl = (FeatureImpl.BeforeAnalysisAccessImpl) access;
        Method javaMethod = helperMethod.getJavaMethod();
        // registerAsCompiled keeps the hosted method compiled into the image, and
        // prepareMethodForRuntimeCompilation yields the method object that stub graphs later use
        // as their call target.
        accessImpl.registerAsCompiled(accessImpl.getMetaAccess().lookupJavaMethod(javaMethod));
        ResolvedJavaMethod rjm = graalFeature.prepareMethodForRuntimeCompilation(javaMethod, accessImpl);
        storeMethod(rjm, helperMethod);
    }

    private void storeMethod(ResolvedJavaMethod rjm, RuntimeHelperMethod method) {
        int idx = method.ordinal();
        methods[idx] = rjm;
    }

    /** retrieve a ResolvedJavaMethod by RuntimeHelperMethod signature */
    public ResolvedJavaMethod getMethod(RuntimeHelperMethod signature) {
        int idx = signature.ordinal();
        // A null slot means this helper was never registered; with assertions disabled, null is
        // returned.
        assert methods[idx] != null;
        return methods[idx];
    }
}
