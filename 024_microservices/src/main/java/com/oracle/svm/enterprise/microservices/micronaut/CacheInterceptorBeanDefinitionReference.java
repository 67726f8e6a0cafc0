/*
 * Describes to Micronaut a bean of type c, built by definition a, that replaces CacheInterceptor.
 * The static annotationMetadata is shared: getAnnotationMetadata here and
 * resolveAnnotationMetadata in a both return the same instance, so the reference and the loaded
 * definition report the same Replaces, Singleton, Indexed and interceptor binding entries. The
 * static block runs once during class initialization, so its registrations are in place before any
 * caller can read annotationMetadata. load builds a new a on each call, while getBeanType and
 * getBeanDefinitionType name the classes without loading the definition.
 */
package com.oracle.svm.enterprise.microservices.micronaut;

import io.micronaut.aop.Interceptor;
import io.micronaut.cache.interceptor.CacheInterceptor;
import io.micronaut.context.AbstractBeanDefinitionReference;
import io.micronaut.context.annotation.Replaces;
import io.micronaut.core.annotation.AnnotationClassValue;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.AnnotationUtil;
import io.micronaut.core.annotation.AnnotationValue;
import io.micronaut.core.annotation.Indexed;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import java.util.Collections;

/**
 * Unchecked warnings are suppressed for the raw Map casts applied to the interned maps handed to
 * DefaultAnnotationMetadata.
 */
@SuppressWarnings("unchecked")
public final class CacheInterceptorBeanDefinitionReference extends AbstractBeanDefinitionReference {
    /**
     * Declared metadata carries Replaces of CacheInterceptor; the full metadata adds Singleton, an
     * Indexed entry for Interceptor so the bean is found as an interceptor, and the interceptor
     * binding of the cache annotations that binds it to {@code @Cacheable} methods. It holds no
     * property expressions, so the bean's metadata is this one, where the binding is read by name.
     */
    public static final AnnotationMetadata annotationMetadata = new DefaultAnnotationMetadata(
            (java.util.Map) AnnotationUtil.internMapOf(
                    "io.micronaut.context.annotation.Replaces",
                    AnnotationUtil.internMapOf("bean", cacheInterceptorClassValue(),
                            AnnotationMetadata.VALUE_MEMBER,
                            cacheInterceptorClassValue())),
            null,
            (java.util.Map) AnnotationUtil.internMapOf("javax.inject.Scope", Collections.EMPTY_MAP),
            (java.util.Map) AnnotationUtil.internMapOf(
                    "javax.inject.Singleton", Collections.EMPTY_MAP,
                    "io.micronaut.aop.InterceptorBindingDefinitions",
                    AnnotationUtil.internMapOf(AnnotationMetadata.VALUE_MEMBER, new AnnotationValue[]{new AnnotationValue("io.micronaut.aop.InterceptorBinding",
                            AnnotationUtil.internMapOf(AnnotationMetadata.VALUE_MEMBER, new AnnotationClassValue("io.micronaut.cache.annotation.CacheAnnotation")))}),
                    "io.micronaut.core.annotation.Indexes",
                    AnnotationUtil.internMapOf(AnnotationMetadata.VALUE_MEMBER,
                            new AnnotationValue[]{new AnnotationValue("io.micronaut.core.annotation.Indexed",
                                    AnnotationUtil.internMapOf(
                                            AnnotationMetadata.VALUE_MEMBER,
                                    interceptorClassValue()))}),
                    "io.micronaut.context.annotation.Replaces",
                    AnnotationUtil.internMapOf("bean", cacheInterceptorClassValue(),
                            AnnotationMetadata.VALUE_MEMBER, cacheInterceptorClassValue())
            ),
            (java.util.Map) AnnotationUtil.internMapOf(
                    "javax.inject.Scope",
                    AnnotationUtil.internListOf("javax.inject.Singleton")
            ),
            false
    );
    static {
        // Registers an empty qualifier array as the default member of Replaces. Both Replaces
        // entries above set only bean and value, so a qualifier lookup falls back to this default.
        DefaultAnnotationMetadata.registerAnnotationDefaults(
                replacesClassValue(),
                AnnotationUtil.internMapOf("qualifier", new Object[0])
        );
        // Registers Indexed as a known annotation type, matching the Indexes entry in the full
        // metadata.
        DefaultAnnotationMetadata.registerAnnotationType(indexedClassValue());
    }

    // Each class value falls back to the class name when the class cannot be loaded
    static AnnotationClassValue cacheInterceptorClassValue() {
        try {
            // Throwable is caught, not just Exception, so a class that fails to load with an Error
            // such as NoClassDefFoundError still yields the name-based value.
            return new AnnotationClassValue(CacheInterceptor.class);
        } catch (Throwable e) {
            return new AnnotationClassValue("io.micronaut.cache.interceptor.CacheInterceptor");
        }
    }

    static AnnotationClassValue interceptorClassValue() {
        try {
            return new AnnotationClassValue(Interceptor.class);
        } catch (Throwable e) {
            return new AnnotationClassValue("io.micronaut.aop.Interceptor");
        }
    }

    static AnnotationClassValue replacesClassValue() {
        try {
            return new AnnotationClassValue(Replaces.class);
        } catch (Throwable e) {
            return new AnnotationClassValue("io.micronaut.context.annotation.Replaces");
        }
    }

    static AnnotationClassValue indexedClassValue() {
        try {
            return new AnnotationClassValue(Indexed.class);
        } catch (Throwable e) {
            return new AnnotationClassValue("io.micronaut.core.annotation.Indexed");
        }
    }

    public CacheInterceptorBeanDefinitionReference() {
        // The first name is the bean type c and the second the definition class a. These match
        // getBeanType and getBeanDefinitionType, so the context can identify the bean before load
        // is called.
        super("com.oracle.svm.enterprise.microservices.micronaut.c",
                "com.oracle.svm.enterprise.microservices.micronaut.a");
    }

    public BeanDefinition load() {
        // Each call returns a new definition instance, and that instance resolves its metadata
        // from the shared annotationMetadata above.
        return new com.oracle.svm.enterprise.microservices.micronaut.a();
    }

    public Class getBeanDefinitionType() {
        return com.oracle.svm.enterprise.microservices.micronaut.a.class;
    }

    public Class getBeanType() {
        return c.class;
    }

    public AnnotationMetadata getAnnotationMetadata() {
        return CacheInterceptorBeanDefinitionReference.annotationMetadata;
    }

    @Override
    public boolean isSingleton() {
        // Agrees with a.isSingleton, which also returns false.
        return false;
    }

    @Override
    public boolean isConfigurationProperties() {
        return false;
    }
}
