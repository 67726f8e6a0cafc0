/*
 * Replaces Micronaut's CacheInterceptor so that the parent's cache logic receives wrapped values
 * for return types that have a generated Wrapper class, while callers get plain values.
 * interceptSync tells the parent to expect the wrapper type, doContextProceed wraps the value the
 * method computes, and interceptSync unwraps whatever the parent returns. findWrapper resolves
 * each return class once, to its Wrapper or to NopObjectInliningWrapper, and keeps the choice in
 * wrapperCache.
 */
package com.oracle.svm.enterprise.microservices.micronaut;

import com.oracle.svm.enterprise.microservices.ObjectInliningWrapper;

import io.micronaut.aop.MethodInvocationContext;
import io.micronaut.cache.AsyncCacheErrorHandler;
import io.micronaut.cache.CacheErrorHandler;
import io.micronaut.cache.CacheManager;
import io.micronaut.cache.interceptor.CacheInterceptor;
import io.micronaut.context.BeanContext;
import io.micronaut.context.annotation.Replaces;
import io.micronaut.core.type.ReturnType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Substitute the Micronaut cache interceptor to support the objects inlined in the ${@code @Cacheable} cache.
 */

@Replaces(CacheInterceptor.class)
public class c extends CacheInterceptor {

    /**
     * A ConcurrentHashMap allows lookups from concurrent intercepted calls. If two threads miss on
     * the same class, both resolve it and the later put replaces an equivalent wrapper.
     */
    private final Map<Class, ObjectInliningWrapper> wrapperCache = new ConcurrentHashMap<>();

    public c(CacheManager cacheManager, CacheErrorHandler errorHandler, AsyncCacheErrorHandler asyncCacheErrorHandler, ExecutorService ioExecutor, BeanContext beanContext) {
        super(cacheManager, errorHandler, asyncCacheErrorHandler, ioExecutor, beanContext);
    }

    private ObjectInliningWrapper findWrapper(Class objectClass) {

        ObjectInliningWrapper wrapper = wrapperCache.get(objectClass);

        if (wrapper == null) {
            try {
                // The one-argument Class.forName uses this class's loader. The generated wrapper's
                // no-arg constructor is invoked reflectively, and any failure, including a missing
                // class, caches a NopObjectInliningWrapper so the lookup is not retried.
                wrapper = (ObjectInliningWrapper) Class.forName(objectClass.getName() + "Wrapper").getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                wrapper = new NopObjectInliningWrapper();
            }
            wrapperCache.put(objectClass, wrapper);
        }

        return wrapper;
    }

    @Override
    protected Object interceptSync(MethodInvocationContext context, ReturnType returnType) {

        ReturnType resolvedReturnType = returnType;
        ObjectInliningWrapper wrapper = findWrapper(returnType.getType());
        // Only a generated wrapper changes the return type handed to the parent, so Foo becomes
        // FooWrapper, with the method's arguments passed as type arguments.
        if (wrapper != null && !(wrapper instanceof NopObjectInliningWrapper)) {
            resolvedReturnType = ReturnType.of(wrapper.getClass(), context.getArguments());
        }

        Object result = super.interceptSync(context, resolvedReturnType);

        // A wrapper returned by the parent is unwrapped to its plain value; results of any other
        // type pass through unchanged.
        if (result != null && result instanceof ObjectInliningWrapper) {
            return ((ObjectInliningWrapper) result).unwrap(result);
        }
        return result;
    }

    @Override
    protected Object doContextProceed(MethodInvocationContext context) {
        // Async and reactive returns go straight to the parent; only synchronous results are
        // wrapped.
        if (context.getReturnType().isAsyncOrReactive()) {
            return super.doContextProceed(context);
        }

        Object result = context.proceed();

        if (result != null) {
            // Uses the declared return type, so the value matches the wrapper type the parent was
            // told to expect, even when the result is a subtype.
            ObjectInliningWrapper wrapper = findWrapper(context.getReturnType().getType());
            if (wrapper != null) {
                return wrapper.wrap(result);
            }
        }

        return result;
    }
}
