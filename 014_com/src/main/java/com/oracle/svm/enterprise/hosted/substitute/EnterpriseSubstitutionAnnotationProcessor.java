/*
 * Walks the classes carrying BasedOnJDKClass or its List container, after the base substitution
 * setup has run. When checksum collection is enabled, it resolves the JDK class that each one
 * stands in for and passes the pair to a SubstitutionCheckSumProcessor. The static entry point
 * processSubstitutionCheckSums builds a processor around a newly created collector, calls init
 * once, and closes the collector on leaving its try block, which is when the results are written.
 * In handleClass, a class with a TargetClass annotation is resolved through that annotation;
 * otherwise it is resolved through each of its BasedOnJDKClass entries. The collector calls back
 * into hasSubstitutions to decide whether to record each pair.
 */
package com.oracle.svm.enterprise.hosted.substitute;

import com.oracle.svm.core.annotate.AnnotateOriginal;
import com.oracle.svm.core.annotate.Delete;
import com.oracle.svm.core.annotate.InjectAccessors;
import com.oracle.svm.core.annotate.RecomputeFieldValue;
import com.oracle.svm.core.annotate.Substitute;
import com.oracle.svm.core.annotate.TargetClass;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.hosted.FeatureImpl;
import com.oracle.svm.hosted.ImageClassLoader;
import com.oracle.svm.hosted.NativeImageGenerator;
import com.oracle.svm.hosted.NativeImageGeneratorRunner;
import com.oracle.svm.hosted.ameta.FieldValueInterceptionSupport;
import com.oracle.svm.hosted.classinitialization.ClassInitializationSupport;
import com.oracle.svm.hosted.substitute.AnnotationSubstitutionProcessor;
import com.oracle.svm.shared.util.BasedOnJDKClass;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import jdk.vm.ci.meta.MetaAccessProvider;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.impl.RuntimeClassInitializationSupport;

/**
 * Substitution processor that discovers classes annotated with {@link BasedOnJDKClass} or
 * {@link BasedOnJDKClass.List} as well as {@link TargetClass} substitutions, and reports their
 * original classes to a {@link SubstitutionCheckSumProcessor}. Builds on
 * {@link AnnotationSubstitutionProcessor}.
 */
public class EnterpriseSubstitutionAnnotationProcessor extends AnnotationSubstitutionProcessor {

    /**
     * Receives every resolved original and annotated class pair; its lifetime belongs to the
     * caller, which must close it so the collected data is written.
     */
    private final SubstitutionCheckSumProcessor changeDetector;

    public EnterpriseSubstitutionAnnotationProcessor(ImageClassLoader imageClassLoader, MetaAccessProvider metaAccess,
                    ClassInitializationSupport classInitializationSupport, SubstitutionCheckSumProcessor changeDetector) {
        super(imageClassLoader, metaAccess, classInitializationSupport);
        this.changeDetector = changeDetector;
    }

    /**
     * Does nothing unless the SubstitutionChecksumMetadata option has a value. The
     * try-with-resources runs close after init has dispatched every class, and also when init
     * throws.
     */
    public static void processSubstitutionCheckSums(FeatureImpl.AfterRegistrationAccessImpl access) {
        if (SubstitutionCheckSumProcessor.isEnabled()) {
            // The runtime class-initialization singleton is cast to the hosted
            // ClassInitializationSupport type that the superclass constructor takes.
            var classInitializationSupport = (RuntimeClassInitializationSupport) ImageSingletons.lookup(RuntimeClassInitializationSupport.class);
            try (SubstitutionCheckSumProcessor changeDetector = SubstitutionCheckSumProcessor.create(access.getMetaAccess())) {
                // init is given null, so no field-value interception support is passed to the
                // superclass initialization.
                new EnterpriseSubstitutionAnnotationProcessor(access.getImageClassLoader(), access.getMetaAccess(),
                                (ClassInitializationSupport) classInitializationSupport, changeDetector).init(null);
            }
        }
    }

    @Override
    public void init(FieldValueInterceptionSupport newFieldValueInterceptionSupport) {
        super.init(newFieldValueInterceptionSupport);

        // Make ordering of annotated classes deterministic.
        List<Class<?>> annotatedClasses = findJDKSourceClasses();
        // The collector appends entries in the order it is called, so this sort by class name
        // fixes the order of the JSON output across builds.
        annotatedClasses.sort(Comparator.comparing(Class::getName));

        // Looked up once and handed unchanged to every handleClass call.
        Set<Module> builderModules = NativeImageGeneratorRunner.getNativeImageBuilderModules();
        for (Class<?> annotatedClass : annotatedClasses) {
            handleClass(annotatedClass, builderModules);
        }
    }

    /**
     * Find all classes annotated with {@link BasedOnJDKClass} or {@link BasedOnJDKClass.List}.
     *
     * @return list of annotated classes.
     */
    protected List<Class<?>> findJDKSourceClasses() {
        List<Class<?>> annotatedClasses = imageClassLoader.findAnnotatedClasses(BasedOnJDKClass.class, false);
        annotatedClasses.addAll(imageClassLoader.findAnnotatedClasses(BasedOnJDKClass.List.class, false));
        return annotatedClasses;
    }

    /**
     * Dispatch processing according to the annotated class.
     *
     * @param annotatedClass class annotated with {@link BasedOnJDKClass} directly or indirectly
     *            (via {@link BasedOnJDKClass.List}).
     * @param builderModules modules that the NativeImageGeneratorRunner was loaded in.
     */
    protected void handleClass(Class<?> annotatedClass, Set<Module> builderModules) {

        // A Platforms annotation that excludes the platform of the current image skips the class
        // before any target lookup.
        if (!NativeImageGenerator.includedIn(ImageSingletons.lookup(Platform.class),
                        lookupAnnotation(annotatedClass, Platforms.class))) {
            return;
        }

        // Without checksum collection there is nothing to report, so the class returns before its
        // target is resolved.
        if (!SubstitutionCheckSumProcessor.isEnabled()) {
            return;
        }

        // A TargetClass annotation takes precedence: when it is present, any BasedOnJDKClass
        // entries on the same class are not consulted.
        TargetClass targetClassAnnotation = lookupAnnotation(annotatedClass, TargetClass.class);
        if (targetClassAnnotation != null) {
            Class<?> originalClass = getOriginalClass(targetClassAnnotation, annotatedClass);
            if (originalClass != null) {
                changeDetector.processSubstitutedClass(this, originalClass, annotatedClass);
            }
        } else {
            // Merges a direct BasedOnJDKClass with the entries of a BasedOnJDKClass.List, and
            // ofNullable makes an absent annotation add nothing. For example, one direct
            // annotation plus a List of two gives three lookups, and the collector may be called
            // up to three times for this class.
            Stream<BasedOnJDKClass> s = Stream.concat(Stream.ofNullable(lookupAnnotation(annotatedClass, BasedOnJDKClass.class)),
                            Stream.ofNullable(lookupAnnotation(annotatedClass, BasedOnJDKClass.List.class))
                                            .flatMap(sources -> Arrays.stream(sources.value()))
            );

            s.forEach(jdkSourceClass -> {
                // Each entry is resolved by the inherited findTargetClass from its value,
                // className, classNameProvider and innerClass. Entries that yield null are
                // skipped, so one unresolved entry does not stop the others.
                Class<?> originalClass = findTargetClass(
                                BasedOnJDKClass.class, BasedOnJDKClass.NoClassNameProvider.class,
                                annotatedClass, jdkSourceClass, jdkSourceClass.value(), jdkSourceClass.className(),
                                jdkSourceClass.classNameProvider(), jdkSourceClass.innerClass(), null);
                if (originalClass != null) {
                    changeDetector.processSubstitutedClass(this, originalClass, annotatedClass);
                }
            });
        }
    }

    /**
     * Turns a lookup failure reported as UserException into null, so handleClass skips a target
     * that cannot be resolved instead of aborting the build.
     */
    private Class<?> getOriginalClass(TargetClass targetClassAnnotation, Class<?> annotatedClass) {
        Class<?> originalClass;
        try {
            originalClass = findTargetClass(annotatedClass, targetClassAnnotation, false);
        } catch (UserError.UserException e) {
            return null;
        }
        assert originalClass != null;
        return originalClass;
    }

    /**
     * @return true if the annotatedClass contains a substitution at all (either class or member)
     */
    public boolean hasSubstitutions(Class<?> annotatedClass) {
        // A BasedOnJDKClass or List annotation counts as a substitution by itself, and this check
        // runs before Delete is looked at.
        if (lookupAnnotation(annotatedClass, BasedOnJDKClass.class) != null || lookupAnnotation(annotatedClass, BasedOnJDKClass.List.class) != null) {
            return true;
        }
        // A Delete annotation on the class returns false even when its members carry substitution
        // annotations, because the members are only scanned after this check.
        if (lookupAnnotation(annotatedClass, Delete.class) != null) {
            return false;
        }
        if (lookupAnnotation(annotatedClass, Substitute.class) != null) {
            return true;
        }
        // Methods, then constructors, then fields are checked; the first substituted member found
        // ends the search with true.
        for (Method annotatedMethod : annotatedClass.getDeclaredMethods()) {
            if (isMethodSubstituted(annotatedMethod)) {
                return true;
            }
        }
        for (Constructor<?> annotatedMethod : annotatedClass.getDeclaredConstructors()) {
            if (isMethodSubstituted(annotatedMethod)) {
                return true;
            }
        }
        for (Field annotatedField : annotatedClass.getDeclaredFields()) {
            if (isFieldSubstituted(annotatedField)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A method or constructor counts as substituted when it has Substitute or AnnotateOriginal.
     */
    private boolean isMethodSubstituted(Executable annotatedMethod) {
        Substitute substituteAnnotation = lookupAnnotation(annotatedMethod, Substitute.class);
        AnnotateOriginal annotateOriginalAnnotation = lookupAnnotation(annotatedMethod, AnnotateOriginal.class);
        return substituteAnnotation != null || annotateOriginalAnnotation != null;
    }

    /**
     * A field counts as substituted when it has Substitute, RecomputeFieldValue or
     * InjectAccessors.
     */
    private boolean isFieldSubstituted(Field annotatedField) {
        Substitute substituteAnnotation = lookupAnnotation(annotatedField, Substitute.class);
        RecomputeFieldValue recomputeFieldValueAnnotation = lookupAnnotation(annotatedField, RecomputeFieldValue.class);
        InjectAccessors injectAccessorsAnnotation = lookupAnnotation(annotatedField, InjectAccessors.class);
        return substituteAnnotation != null || recomputeFieldValueAnnotation != null || injectAccessorsAnnotation != null;
    }
}
