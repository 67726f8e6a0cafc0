/*
 * Bean definition that builds c by resolving its five constructor arguments from the bean context,
 * in the order declared by the public constructor. build passes each resolved bean by index to c's
 * constructor, then runs injectBean on the new instance before returning it. Its annotation
 * metadata is the shared instance from CacheInterceptorBeanDefinitionReference, whose load creates
 * this definition. getTypeArgumentsMap supplies the generic arguments for the MethodInterceptor,
 * Interceptor and Ordered types.
 */
package com.oracle.svm.enterprise.microservices.micronaut;

import io.micronaut.cache.AsyncCacheErrorHandler;
import io.micronaut.cache.CacheErrorHandler;
import io.micronaut.cache.CacheManager;
import io.micronaut.context.AbstractBeanDefinition;
import io.micronaut.context.BeanContext;
import io.micronaut.context.BeanResolutionContext;
import io.micronaut.context.DefaultBeanContext;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.annotation.AnnotationUtil;
import io.micronaut.core.type.Argument;
import io.micronaut.core.util.CollectionUtils;
import io.micronaut.inject.BeanDefinition;
import io.micronaut.inject.BeanFactory;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

class a extends AbstractBeanDefinition<c> implements BeanFactory<c> {

    private static final Map IO_NAMED = AnnotationUtil.internMapOf("javax.inject.Named", AnnotationUtil.internMapOf(AnnotationMetadata.VALUE_MEMBER, "io"));

    protected a(Class beanType, AnnotationMetadata annotationMetadata, boolean isAbstract, Argument[] constructorWithArgumentsArg) {
        super(beanType, annotationMetadata, isAbstract, constructorWithArgumentsArg);
    }

    public a() {
        // The order of the Argument array must match c's constructor parameters, because build
        // fetches each bean by its index: 0 is cacheManager, 1 errorHandler, 2
        // asyncCacheErrorHandler, 3 ioExecutor and 4 beanContext. CacheManager carries one type
        // argument, C, bound to Object.
        this(c.class, null, false, new Argument[]{
                Argument.of(CacheManager.class, "cacheManager", (AnnotationMetadata) null, new Argument[]{Argument.of(Object.class, "C")}),
                Argument.of(CacheErrorHandler.class, "errorHandler", (AnnotationMetadata) null, (Argument[]) null),
                Argument.of(AsyncCacheErrorHandler.class, "asyncCacheErrorHandler", (AnnotationMetadata) null, (Argument[]) null),
                // The parent's executor parameter is qualified @Named("io"): without it several executors match.
                Argument.of(ExecutorService.class, "ioExecutor", new DefaultAnnotationMetadata(IO_NAMED, null, null, IO_NAMED,
                        (Map) AnnotationUtil.internMapOf("javax.inject.Qualifier", AnnotationUtil.internListOf("javax.inject.Named"))), (Argument[]) null),
                Argument.of(BeanContext.class, "beanContext", (AnnotationMetadata) null, (Argument[]) null)});
    }

    public c build(BeanResolutionContext beanResolutionContext, BeanContext beanContext, BeanDefinition<c> beanDefinition) {
        // Each index resolves the Argument at that position declared above, so index 3 yields the
        // ExecutorService qualified as io.
        c cacheInterceptor = new c((CacheManager) super.getBeanForConstructorArgument(beanResolutionContext, beanContext, 0),
                (CacheErrorHandler) super.getBeanForConstructorArgument(beanResolutionContext, beanContext, 1),
                (AsyncCacheErrorHandler) super.getBeanForConstructorArgument(beanResolutionContext, beanContext, 2),
                (ExecutorService) super.getBeanForConstructorArgument(beanResolutionContext, beanContext, 3),
                (BeanContext) super.getBeanForConstructorArgument(beanResolutionContext, beanContext, 4));
        // Injection runs after construction. The cast is needed because injectBean returns Object.
        return (c) this.injectBean(beanResolutionContext, beanContext, cacheInterceptor);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object injectBean(BeanResolutionContext resolutionContext, BeanContext context, Object bean) {
        c beanInstance = (c) bean;
        // The context is cast to DefaultBeanContext before delegating, so a context of any other
        // type throws ClassCastException here.
        return super.injectBean(resolutionContext, (DefaultBeanContext) context, bean);
    }

    @SuppressWarnings("unchecked")
    protected AnnotationMetadata resolveAnnotationMetadata() {
        // Same instance that CacheInterceptorBeanDefinitionReference.getAnnotationMetadata
        // returns.
        return com.oracle.svm.enterprise.microservices.micronaut.CacheInterceptorBeanDefinitionReference.annotationMetadata;
    }

    @Override
    public boolean isSingleton() {
        return false;
    }

    public boolean isIterable() {
        return false;
    }

    public boolean isPrimary() {
        return false;
    }

    public boolean isProvided() {
        return false;
    }

    public Optional getScope() {
        return Optional.empty();
    }

    @SuppressWarnings("unchecked")
    public Map getTypeArgumentsMap() {
        // Maps each generic supertype name to its type arguments: T and R, both Object, for
        // MethodInterceptor and Interceptor, and null for Ordered.
        return CollectionUtils.mapOf("io.micronaut.aop.MethodInterceptor",
                new Argument[]{Argument.of(Object.class, "T"), Argument.of(Object.class, "R")}, "io.micronaut.aop.Interceptor",
                new Argument[]{Argument.of(Object.class, "T"), Argument.of(Object.class, "R")}, "io.micronaut.core.order.Ordered",
                null);
    }
}
