/*
 * Adds polyglot host-isolate embedding to a native image when Truffle base support, JNI and
 * isolate spawning are all on and the enterprise marker class loads. In that case
 * afterRegistration publishes a PolyglotIsolateHostFeatureEnabled singleton. beforeAnalysis then
 * gathers JNIEntryPoint-annotated methods from two named helper classes, plus those the image
 * class loader finds, and registers them and their declaring classes for runtime JNI access.
 * isHostFeatureSupported is evaluated separately in each phase, so both phases act only when the
 * same options and classes are present.
 */
package com.oracle.svm.enterprise.truffle;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.ImageClassLoader;
import com.oracle.svm.truffle.TruffleBaseFeature;
import com.oracle.truffle.polyglot.enterprise.PolyglotIsolateHostFeatureEnabled;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.graalvm.jniutils.JNIEntryPoint;
import org.graalvm.nativeimage.AnnotationAccess;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.RuntimeJNIAccess;

@AutomaticallyRegisteredFeature
public final class PolyglotIsolateHostFeature implements InternalFeature {

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        if (isHostFeatureSupported()) {
            ImageSingletons.add(PolyglotIsolateHostFeatureEnabled.class, new PolyglotIsolateHostFeatureEnabled());
        }
    }

    @Override
    public String getDescription() {
        return "Provides polyglot host isolate embedding support";
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access) {
        if (!isHostFeatureSupported()) {
            return;
        }
        // The cast relies on the builder passing its own access implementation, which exposes the
        // image class loader.
        FeatureImpl.BeforeAnalysisAccessImpl accessImpl = (FeatureImpl.BeforeAnalysisAccessImpl) access;
        registerJniEntryPoints(accessImpl);
    }

    /**
     * Returns null instead of throwing, so a missing class counts as unsupported.
     */
    private static Class<?> findEnabledClass() {
        try {
            return Class.forName("com.oracle.truffle.polyglot.enterprise.PolyglotIsolateHostFeatureEnabled");
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static boolean isHostFeatureSupported() {
        // Because && short-circuits, the class lookup runs only when the first three conditions
        // hold.
        return ImageSingletons.contains(TruffleBaseFeature.class) && SubstrateOptions.JNI.getValue() && SubstrateOptions.SpawnIsolates.getValue() && findEnabledClass() != null;
    }

    private static void registerJniEntryPoints(FeatureImpl.BeforeAnalysisAccessImpl access) {
        try {
            ImageClassLoader loader = access.getImageClassLoader();
            List<Method> jniMethods = new ArrayList<>();
            // Both helper classes are loaded by name. If either is missing, the
            // ClassNotFoundException reaches the catch below and aborts the build.
            jniMethods.addAll(collectAnnotatedMethods("org.graalvm.jniutils.JNIExceptionWrapperEntryPoints", JNIEntryPoint.class));
            jniMethods.addAll(collectAnnotatedMethods("org.graalvm.nativebridge.ForeignExceptionEndPoints", JNIEntryPoint.class));
            // Adds every JNIEntryPoint method the image class loader finds, beyond the two named
            // classes.
            jniMethods.addAll(loader.findAnnotatedMethods(JNIEntryPoint.class));

            /*
             * Register the declaring classes and the entry point methods for JNI access.
             */
            jniMethods.stream().map(Method::getDeclaringClass).distinct().forEach(RuntimeJNIAccess::register);
            // Registers each collected method for JNI lookup after the declaring-class pass.
            jniMethods.forEach(RuntimeJNIAccess::register);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure stops the image build with a user error that carries the
            // cause.
            UserError.abort(e, "Failed to register JNI entry points.");
        }
    }

    private static Collection<Method> collectAnnotatedMethods(String className,
                    Class<? extends Annotation> entryPointAnnotation) throws ReflectiveOperationException {
        // getDeclaredMethods covers methods of any visibility declared in this class, but not
        // inherited ones.
        Class<?> entryPointsClass = Class.forName(className);
        List<Method> methods = new ArrayList<>();
        for (Method method : entryPointsClass.getDeclaredMethods()) {
            if (AnnotationAccess.getAnnotation(method, entryPointAnnotation) != null) {
                methods.add(method);
            }
        }
        return methods;
    }
}
