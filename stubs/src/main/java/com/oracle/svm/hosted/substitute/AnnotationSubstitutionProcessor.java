// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.substitute;

import com.oracle.svm.hosted.ImageClassLoader;
import com.oracle.svm.hosted.classinitialization.ClassInitializationSupport;
import jdk.vm.ci.meta.MetaAccessProvider;

import com.oracle.svm.hosted.ameta.FieldValueInterceptionSupport;

public class AnnotationSubstitutionProcessor {
    protected final ImageClassLoader imageClassLoader;
    protected final MetaAccessProvider metaAccess;
    protected final ClassInitializationSupport classInitializationSupport;

    public AnnotationSubstitutionProcessor(ImageClassLoader arg0, MetaAccessProvider arg1, ClassInitializationSupport arg2) {
        this.imageClassLoader = arg0;
        this.metaAccess = arg1;
        this.classInitializationSupport = arg2;
    }

    /** The annotation of that type on the element, or null. */
    protected <T extends java.lang.annotation.Annotation> T lookupAnnotation(java.lang.reflect.AnnotatedElement element, Class<T> annotationClass) {
        return element.getAnnotation(annotationClass);
    }

    /** The class a {@link com.oracle.svm.core.annotate.TargetClass} names; a user error when it is not there. */
    protected Class<?> findTargetClass(Class<?> annotatedBaseClass, com.oracle.svm.core.annotate.TargetClass target, boolean autoload) {
        Class<?> result = findTargetClass(com.oracle.svm.core.annotate.TargetClass.class, Object.class, annotatedBaseClass, target, target.value(), target.className(), Object.class,
                        target.innerClass().isEmpty() ? new String[0] : new String[]{target.innerClass()}, com.oracle.svm.core.annotate.TargetClass.NoClassLoaderProvider.class, null);
        if (result == null) {
            throw com.oracle.svm.core.util.UserError.abort("Target class of substitution %s not found", annotatedBaseClass.getName());
        }
        return result;
    }

    /**
     * The class an annotation names: by its class name provider, else its class name, else its
     * class, then its inner classes in turn; null when one of them is not there.
     */
    @SuppressWarnings("unchecked")
    protected <T extends java.lang.annotation.Annotation> Class<?> findTargetClass(Class<T> annotationClass, Class<?> noClassNameProviderClass, Class<?> annotatedBaseClass, T annotation,
                    Class<?> value, String className, Class<?> classNameProvider, String[] innerClass, Class<?> classLoaderProvider, Class<?>[] onlyWith) {
        Class<?> holder;
        if (classNameProvider != noClassNameProviderClass && java.util.function.Function.class.isAssignableFrom(classNameProvider)) {
            try {
                var provider = (java.util.function.Function<T, String>) classNameProvider.getDeclaredConstructor().newInstance();
                holder = imageClassLoader.findClassByName(provider.apply(annotation));
            } catch (ReflectiveOperationException e) {
                throw com.oracle.svm.core.util.UserError.abort(e, "Cannot create the class name provider of %s", annotatedBaseClass.getName());
            }
        } else if (!className.isEmpty()) {
            holder = imageClassLoader.findClassByName(className);
        } else {
            holder = value;
        }
        for (String inner : innerClass) {
            holder = holder == null ? null : imageClassLoader.findClassByName(holder.getName() + "$" + inner);
        }
        return holder;
    }

    /** Makes the field's value be computed again at run time. */
    protected void reinitializeField(java.lang.reflect.Field reinitField) {
    }


    public void init(FieldValueInterceptionSupport newFieldValueInterceptionSupport) {
    }
}
