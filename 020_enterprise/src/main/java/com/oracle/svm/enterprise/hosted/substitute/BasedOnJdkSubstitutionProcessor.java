/*
 * Collects classes annotated with BasedOnJDKClass, singly or in list form, and registers each with
 * its corresponding JDK class in a SubstitutionChecksumRegistry. processAfterRegistration builds a
 * registry and a processor only when checksums are enabled, then runs init. init finds the
 * annotated classes, sorts them by name and hands each to handleClass. The target is taken from a
 * TargetClass annotation when one is present, otherwise from each BasedOnJDKClass annotation.
 * hasSubstitutions separately reports whether a class carries any substitution annotation.
 */
package com.oracle.svm.enterprise.hosted.substitute;

import com.oracle.svm.core.annotate.AnnotateOriginal;
import com.oracle.svm.core.annotate.Delete;
import com.oracle.svm.core.annotate.InjectAccessors;
import com.oracle.svm.core.annotate.RecomputeFieldValue;
import com.oracle.svm.core.annotate.Substitute;
import com.oracle.svm.core.annotate.TargetClass;
import com.oracle.svm.shared.util.BasedOnJDKClass;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.ImageClassLoader;
import com.oracle.svm.hosted.NativeImageGenerator;
import com.oracle.svm.hosted.ameta.FieldValueInterceptionSupport;
import com.oracle.svm.hosted.classinitialization.ClassInitializationSupport;
import com.oracle.svm.hosted.substitute.AnnotationSubstitutionProcessor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import jdk.vm.ci.meta.MetaAccessProvider;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.impl.RuntimeClassInitializationSupport;

/**
 * Substitution processor that registers substitution classes and the classes they are based on
 * with a {@link SubstitutionChecksumRegistry}.
 */
public class BasedOnJdkSubstitutionProcessor extends AnnotationSubstitutionProcessor {

    /**
     * The checksum registry that {@link BasedOnJdkSubstitutionProcessor#handleClass} registers the
     * checksums with.
     */
    private final SubstitutionChecksumRegistry registry;

    public BasedOnJdkSubstitutionProcessor(ImageClassLoader imageClassLoader, MetaAccessProvider metaAccess, ClassInitializationSupport classInitializationSupport,
                    SubstitutionChecksumRegistry registry) {
        super(imageClassLoader, metaAccess, classInitializationSupport);
        this.registry = registry;
    }

    /**
     * The registry is opened in try-with-resources, so it is closed as soon as init has registered
     * every class; init receives null for the field value interception support.
     */
    public static void processAfterRegistration(FeatureImpl.AfterRegistrationAccessImpl config) {
        if (SubstitutionChecksumRegistry.isEnabled()) {
            // The runtime class initialization singleton is cast to ClassInitializationSupport
            // because the constructor takes that type.
            RuntimeClassInitializationSupport runtime = (RuntimeClassInitializationSupport) ImageSingletons.lookup(RuntimeClassInitializationSupport.class);
            try (SubstitutionChecksumRegistry registry = SubstitutionChecksumRegistry.create(config.getMetaAccess())) {
                var processor = new BasedOnJdkSubstitutionProcessor(config.getImageClassLoader(), config.getMetaAccess(), (ClassInitializationSupport) runtime, registry);
                processor.init(null);
            }
        }
    }

    @Override
    public void init(FieldValueInterceptionSupport fieldValueInterceptionSupport) {
        super.init(fieldValueInterceptionSupport);

        // Sorting by name makes the registration order independent of the order in which the class
        // loader reports classes.
        List<Class<?>> classes = findBasedOnJdkClasses();
        classes.sort(Comparator.comparing(Class::getName));
        for (Class<?> annotatedClass : classes) {
            handleClass(annotatedClass);
        }
    }

    /**
     * The returned list must be mutable, since addAll here and sort in init both change it.
     */
    protected List<Class<?>> findBasedOnJdkClasses() {
        /* Collect all classes annotated with BasedOnJDKClass or its list annotation. */
        List<Class<?>> annotatedClasses = imageClassLoader.findAnnotatedClasses(BasedOnJDKClass.class, false);
        annotatedClasses.addAll(imageClassLoader.findAnnotatedClasses(BasedOnJDKClass.List.class, false));
        return annotatedClasses;
    }

    protected void handleClass(Class<?> annotatedClass) {
        // Classes whose Platforms annotation excludes the current platform are skipped, and so is
        // every class while checksums are disabled.
        if (!NativeImageGenerator.includedIn(ImageSingletons.lookup(Platform.class), lookupAnnotation(annotatedClass, Platforms.class))) {
            return;
        } else if (!SubstitutionChecksumRegistry.isEnabled()) {
            // Only proceed if substitution checksums are enabled
            return;
        }

        TargetClass targetClassAnnotation = lookupAnnotation(annotatedClass, TargetClass.class);
        Class<?> targetClass;
        // A TargetClass annotation takes precedence: only its target is registered, and any
        // BasedOnJDKClass annotations on the class are not read.
        if (targetClassAnnotation != null) {
            targetClass = resolveTargetClass(targetClassAnnotation, annotatedClass);
            if (targetClass != null) {
                registry.register(this, targetClass, annotatedClass);
            }
        } else {
            // Merges a single BasedOnJDKClass with the entries of a BasedOnJDKClass.List, either
            // of which may be absent, so that each annotation registers its own target. Example: a
            // list of two annotations naming two JDK classes yields two register calls for the
            // same annotated class.
            Stream.concat(Stream.ofNullable(lookupAnnotation(annotatedClass, BasedOnJDKClass.class)),
                            Stream.ofNullable(lookupAnnotation(annotatedClass, BasedOnJDKClass.List.class)).flatMap(valueAnnotation -> Arrays.stream(valueAnnotation.value())))
                            .forEach(basedOnJdkAnnotation -> {
                                // Resolves the JDK class from the annotation's value, className,
                                // classNameProvider and innerClass; a null result registers
                                // nothing.
                                Class<?> jdkTargetClass = findTargetClass(BasedOnJDKClass.class,
                                                BasedOnJDKClass.NoClassNameProvider.class,
                                                annotatedClass,
                                                basedOnJdkAnnotation,
                                                basedOnJdkAnnotation.value(),
                                                basedOnJdkAnnotation.className(),
                                                basedOnJdkAnnotation.classNameProvider(),
                                                basedOnJdkAnnotation.innerClass(),
                                                TargetClass.NoClassLoaderProvider.class,
                                                null);
                                if (jdkTargetClass != null) {
                                    registry.register(this, jdkTargetClass, annotatedClass);
                                }
                            });
        }
    }

    /**
     * Turns a UserException from target lookup into null, so an unresolvable TargetClass skips the
     * class instead of propagating the error.
     */
    private Class<?> resolveTargetClass(TargetClass targetClassAnnotation, Class<?> annotatedClass) {
        try {
            Class<?> resolvedClass = findTargetClass(annotatedClass, targetClassAnnotation, false);
            assert resolvedClass != null;
            return resolvedClass;
        } catch (UserError.UserException e) {
            // Target class not found; skip it
            return null;
        }
    }

    @Override
    protected void reinitializeField(Field reinitField) {
        // Intentionally does nothing
    }

    /**
     * Checks in a fixed order: BasedOnJDKClass annotations, then Delete, then a class-level
     * Substitute, then declared methods, constructors and fields. Because Delete comes before the
     * members, a deleted class reports false even if one of its methods has Substitute. A class
     * with BasedOnJDKClass reports true even if it is also deleted.
     */
    public boolean hasSubstitutions(Class<?> clazz) {
        if (lookupAnnotation(clazz, BasedOnJDKClass.class) != null || lookupAnnotation(clazz, BasedOnJDKClass.List.class) != null) {
            return true;
        } else if (lookupAnnotation(clazz, Delete.class) != null) {
            return false;
        } else if (lookupAnnotation(clazz, Substitute.class) != null) {
            return true;
        } else {
            // Only declared members are scanned, so annotations on inherited members do not count.
            for (Method m : clazz.getDeclaredMethods()) {
                if (hasSubstitutionAnnotation(m)) {
                    return true;
                }
            }

            for (Constructor<?> c : clazz.getDeclaredConstructors()) {
                if (hasSubstitutionAnnotation(c)) {
                    return true;
                }
            }

            for (Field f : clazz.getDeclaredFields()) {
                if (isFieldSubstituted(f)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * A method or constructor counts when it has Substitute or AnnotateOriginal.
     */
    private boolean hasSubstitutionAnnotation(Executable method) {
        Substitute substAnnotation = lookupAnnotation(method, Substitute.class);
        AnnotateOriginal annotateOriginal = lookupAnnotation(method, AnnotateOriginal.class);
        return substAnnotation != null || annotateOriginal != null;
    }

    /**
     * A field counts when it has Substitute, RecomputeFieldValue or InjectAccessors.
     */
    private boolean isFieldSubstituted(Field field) {
        Substitute substAnnotation = lookupAnnotation(field, Substitute.class);
        RecomputeFieldValue recomputeAnnotation = lookupAnnotation(field, RecomputeFieldValue.class);
        InjectAccessors accessorsAnnotation = lookupAnnotation(field, InjectAccessors.class);
        return substAnnotation != null || recomputeAnnotation != null || accessorsAnnotation != null;
    }
}
