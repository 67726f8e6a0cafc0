/*
 * Marks an image as a polyglot isolate host and prepares JNI access for it, but only when the
 * Truffle base feature is present and JNI is enabled. After registration it adds a
 * PolyglotIsolateHostFeatureEnabled marker singleton. Before analysis it gathers JNI entry-point
 * methods from two named classes and from every method the image class loader finds with
 * JNIEntryPoint. It then registers those methods and their declaring classes for runtime JNI
 * lookup.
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
        if (isIsolateSupportEnabled()) {
            ImageSingletons.add(PolyglotIsolateHostFeatureEnabled.class, new PolyglotIsolateHostFeatureEnabled());
        }
    }

    @Override
    public void beforeAnalysis(BeforeAnalysisAccess access) {
        if (isIsolateSupportEnabled()) {
            registerJniEntryPoints((FeatureImpl.BeforeAnalysisAccessImpl) access);
        }
    }

    /**
     * Both conditions are required, so a build without the Truffle base feature or with JNI off
     * gets neither the marker nor any JNI registration.
     */
    private static boolean isIsolateSupportEnabled() {
        return ImageSingletons.contains(TruffleBaseFeature.class) && ((boolean) SubstrateOptions.JNI.getValue());
    }

    private static void registerJniEntryPoints(FeatureImpl.BeforeAnalysisAccessImpl access) {
        try {
            ImageClassLoader imageClassLoader = access.getImageClassLoader();
            List<Method> entryPoints = new ArrayList<>();
            entryPoints.addAll(findJniEntryPoints("org.graalvm.jniutils.JNIExceptionWrapperEntryPoints", JNIEntryPoint.class));
            entryPoints.addAll(findJniEntryPoints("org.graalvm.nativebridge.ForeignExceptionEndPoints", JNIEntryPoint.class));
            entryPoints.addAll(imageClassLoader.findAnnotatedMethods(JNIEntryPoint.class));
            // Each declaring class is registered once via distinct(), ahead of the methods
            // themselves.
            entryPoints.stream() //
                            .map(Method::getDeclaringClass) //
                            .distinct() //
                            .forEach((c) -> RuntimeJNIAccess.register(c));
            entryPoints.forEach((m) -> RuntimeJNIAccess.register(m));
        } catch (ReflectiveOperationException e) {
            // A named class that cannot be loaded surfaces here as ClassNotFoundException and
            // stops the build with a user error.
            UserError.abort(e, "Failed to register JNI entry points.");
        }
    }

    /**
     * Only methods declared directly on the class are checked, private ones included and inherited
     * ones not, so a class with no annotated methods yields an empty list.
     */
    private static Collection<Method> findJniEntryPoints(String declaringClassName, Class<? extends Annotation> annotationClass) throws ReflectiveOperationException {
        List<Method> result = new ArrayList<>();
        Class<?> declaringClass = Class.forName(declaringClassName);
        for (Method m : declaringClass.getDeclaredMethods()) {
            if (AnnotationAccess.getAnnotation(m, annotationClass) != null) {
                result.add(m);
            }
        }
        return result;
    }
}
