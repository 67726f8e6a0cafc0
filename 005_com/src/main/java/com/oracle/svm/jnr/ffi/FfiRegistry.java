/*
 * Collects ffi interfaces during the image build. Before analysis, it creates for each one a
 * dynamic proxy class that implements the interface plus NativeBindings, together with the
 * MethodNameIndex of that proxy. At run time SubstrateLibraryLoader asks the single registry
 * instance for a proxy object and its index. registerClass must be called before onBeforeAnalysis,
 * because only classes already in the set get a proxy.
 */
package com.oracle.svm.jnr.ffi;

import com.oracle.svm.core.jdk.proxy.DynamicProxyRegistry;
import com.oracle.svm.core.util.VMError;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jdk.graal.compiler.serviceprovider.GraalUnsafeAccess;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

import sun.misc.Unsafe;

public final class FfiRegistry {
    private static final Unsafe UNSAFE = GraalUnsafeAccess.getUnsafe();

    private final Set<Class<?>> ffiClasses = new HashSet<>();
    private final Map<Class<?>, MethodNameIndex> metadataByClass = new HashMap<>();
    private final Map<Class<?>, Class<?>> proxyClassByClass = new HashMap<>();

    public void registerClass(Class<?> ffiClass) {
        assert ffiClass != null : "Class for ffi must not be null.";
        ffiClasses.add(ffiClass);
    }

    /**
     * Creates the object with Unsafe, so no constructor runs. This works at run time because
     * onBeforeAnalysis registered the proxy class as unsafe-allocated, and it requires that call
     * to have covered ffiClass.
     */
    @SuppressWarnings("unchecked")
    <T> T allocateProxy(Class<T> ffiClass) {
        assert proxyClassByClass.containsKey(ffiClass);
        Class<?> proxyClass = proxyClassByClass.get(ffiClass);
        assert ffiClass.isAssignableFrom(proxyClass);
        try {
            Object instance = UNSAFE.allocateInstance(proxyClass);
            assert ffiClass.isInstance(instance);
            return (T) instance;
        } catch (InstantiationException e) {
            throw VMError.shouldNotReachHere();
        }
    }

    MethodNameIndex getMetadata(Class<?> ffiClass) {
        return metadataByClass.get(ffiClass);
    }

    public void onBeforeAnalysis(Feature.BeforeAnalysisAccess access) {
        for (Class<?> ffiClass : ffiClasses) {
            Class<?> proxyClass = DynamicProxyRegistry.getProxyClass(ffiClass.getClassLoader(), new Class<?>[]{ffiClass, NativeBindings.class});
            access.registerAsInHeap(proxyClass);
            access.registerAsUnsafeAllocated(proxyClass);
            proxyClassByClass.put(ffiClass, proxyClass);
            metadataByClass.put(ffiClass, new MethodNameIndex(proxyClass));
        }
    }

    public static FfiRegistry getInstance() {
        return ImageSingletons.lookup(FfiRegistry.class);
    }
}
