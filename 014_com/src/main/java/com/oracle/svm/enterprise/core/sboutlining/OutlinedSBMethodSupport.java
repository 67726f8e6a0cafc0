package com.oracle.svm.enterprise.core.sboutlining;

import com.oracle.graal.pointsto.meta.AnalysisMetaAccess;
import com.oracle.svm.shared.util.VMError;

import java.lang.invoke.MethodType;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.graalvm.nativeimage.ImageSingletons;

/** The outlined StringBuilder methods of the build: one for each method type. */
public final class OutlinedSBMethodSupport {
    private final ConcurrentMap<MethodType, OutlinedSBMethod> methods = new ConcurrentHashMap<>();

    public static OutlinedSBMethodSupport singleton() {
        return ImageSingletons.lookup(OutlinedSBMethodSupport.class);
    }

    /** The outlined method of that method type, created on the first lookup. */
    public OutlinedSBMethod lookup(AnalysisMetaAccess metaAccess, MethodType methodType) {
        // computeIfAbsent on a ConcurrentHashMap runs the factory at most once per method type, so
        // concurrent lookups of one type share one instance. Every entry wraps the same holder
        // constructor; only the method type differs.
        return methods.computeIfAbsent(methodType, type -> {
            try {
                return new OutlinedSBMethod(metaAccess.getWrapped().lookupJavaMethod(OutlinedSBMethodHolder.class.getDeclaredConstructor()), type);
            } catch (NoSuchMethodException e) {
                // Thrown only if the holder class declares no no-argument constructor.
                throw VMError.shouldNotReachHere("no declaration on " + OutlinedSBMethodHolder.class.getName(), e);
            }
        });
    }
}
