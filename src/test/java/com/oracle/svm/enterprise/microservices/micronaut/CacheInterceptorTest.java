package com.oracle.svm.enterprise.microservices.micronaut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.enterprise.microservices.ObjectInliningWrapper;

import io.micronaut.aop.Interceptor;
import io.micronaut.aop.chain.MethodInterceptorChain;
import io.micronaut.cache.AbstractMapBasedSyncCache;
import io.micronaut.cache.SyncCache;
import io.micronaut.cache.annotation.CacheAnnotation;
import io.micronaut.cache.annotation.Cacheable;
import io.micronaut.cache.interceptor.CacheInterceptor;
import io.micronaut.context.AbstractExecutableMethod;
import io.micronaut.context.ApplicationContext;
import io.micronaut.core.annotation.AnnotationMetadata;
import io.micronaut.core.convert.ConversionService;
import io.micronaut.core.type.Argument;
import io.micronaut.inject.ExecutableMethod;
import io.micronaut.inject.annotation.DefaultAnnotationMetadata;

class CacheInterceptorTest {

    record Item(String name) {
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void contextCachesThroughTheReplacementInterceptorWrapped() throws Exception {
        // The build defines the wrapper of the nested return type Item.
        AnalysisType itemType = mock(AnalysisType.class);
        when(itemType.getJavaClass()).thenReturn((Class) Item.class);
        when(itemType.getName()).thenReturn("L" + Item.class.getName().replace('.', '/') + ";");
        when(itemType.getSourceFileName()).thenReturn("CacheInterceptorTest.java");
        Class<?> wrapperClass = MicronautObjectInliningFeature.createWrapperClass(itemType);

        Map<Object, Object> store = new ConcurrentHashMap<>();
        // Naming SyncCache's type argument lets the cache manager's List<SyncCache<C>> take it.
        class Items extends AbstractMapBasedSyncCache<Map<Object, Object>> implements SyncCache<Map<Object, Object>> {
            Items() {
                super(ConversionService.SHARED, store);
            }

            @Override
            public String getName() {
                return "items";
            }
        }
        // @Cacheable("items") as the annotation processor would record it on the method.
        AnnotationMetadata cacheable = new DefaultAnnotationMetadata(
                Map.of(Cacheable.class.getName(), Map.of("cacheNames", new String[]{"items"})), null,
                Map.of(CacheAnnotation.class.getName(), Collections.emptyMap()),
                Map.of(Cacheable.class.getName(), Map.of("cacheNames", new String[]{"items"})),
                Map.of(CacheAnnotation.class.getName(), List.of(Cacheable.class.getName())));
        AtomicInteger calls = new AtomicInteger();
        ExecutableMethod find = new AbstractExecutableMethod(CacheInterceptorTest.class, "find", Argument.of(Item.class), Argument.of(String.class, "name")) {
            @Override
            protected Object invokeInternal(Object target, Object[] arguments) {
                calls.incrementAndGet();
                return new Item((String) arguments[0]);
            }

            @Override
            protected AnnotationMetadata resolveAnnotationMetadata() {
                return cacheable;
            }
        };

        try (ApplicationContext context = ApplicationContext.builder().singletons(new Items()).start()) {
            CacheInterceptor interceptor = context.getBean(CacheInterceptor.class);
            assertEquals(c.class, interceptor.getClass());

            Object first = new MethodInterceptorChain(new Interceptor[]{interceptor}, this, find, "a").proceed();
            Object stored = store.values().iterator().next();
            assertEquals(wrapperClass, stored.getClass());
            assertSame(first, ((ObjectInliningWrapper) stored).unwrap(stored));
            assertEquals(new Item("a"), first);
            // The second call is answered from the cache, unwrapped.
            assertSame(first, new MethodInterceptorChain(new Interceptor[]{interceptor}, this, find, "a").proceed());
            assertEquals(1, calls.get());
        }
    }
}
