/*
 * Starts a Micronaut application context with a map-backed cache named items. It checks that a
 * bean's @Cacheable results are stored wrapped in classes generated by
 * MicronautObjectInliningFeature and handed back unwrapped. Wrapper classes are first created from
 * mocked AnalysisType objects for the declared return types Item and Part. The test then reads the
 * backing map directly to see the stored wrapper. It counts real method invocations to tell cache
 * hits from misses.
 */
package com.oracle.svm.enterprise.microservices.micronaut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.enterprise.microservices.ObjectInliningWrapper;

import io.micronaut.cache.AbstractMapBasedSyncCache;
import io.micronaut.cache.SyncCache;
import io.micronaut.cache.annotation.Cacheable;
import io.micronaut.cache.interceptor.CacheInterceptor;
import io.micronaut.context.ApplicationContext;
import io.micronaut.core.convert.ConversionService;
import jakarta.inject.Singleton;

class CacheInterceptorTest {

    /**
     * The declared return type of find; the test creates a wrapper class for it.
     */
    record Item(String name) {
    }

    static class Part {
    }

    /**
     * part declares Part as its return type but returns this subtype.
     */
    static class Bolt extends Part {
    }

    /** A bean of the application whose lookups are cached. */
    @Singleton
    static class Catalog {
        /**
         * Counts real invocations; cache hits leave it unchanged.
         */
        final AtomicInteger calls = new AtomicInteger();

        @Cacheable("items")
        public Item find(String name) {
            calls.incrementAndGet();
            return new Item(name);
        }

        @Cacheable("items")
        public Part part(String name) {
            calls.incrementAndGet();
            return new Bolt();
        }
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void contextCachesThroughTheReplacementInterceptorWrapped() throws Exception {
        // The build defines the wrapper of the nested return type Item.
        AnalysisType itemType = mock(AnalysisType.class);
        when(itemType.getJavaClass()).thenReturn((Class) Item.class);
        // The name is given as a type descriptor, L then the binary name with slashes and a
        // closing semicolon, and the nested class keeps its $ separator.
        when(itemType.getName()).thenReturn("L" + Item.class.getName().replace('.', '/') + ";");
        when(itemType.getSourceFileName()).thenReturn("CacheInterceptorTest.java");
        // Only this wrapper class is kept, to compare it with the class of the stored cache value.
        Class<?> wrapperClass = MicronautObjectInliningFeature.createWrapperClass(itemType);
        AnalysisType partType = mock(AnalysisType.class);
        when(partType.getJavaClass()).thenReturn((Class) Part.class);
        when(partType.getName()).thenReturn("L" + Part.class.getName().replace('.', '/') + ";");
        when(partType.getSourceFileName()).thenReturn("CacheInterceptorTest.java");
        MicronautObjectInliningFeature.createWrapperClass(partType);

        // Backing map shared with the Items cache, so the test can inspect what was stored.
        Map<Object, Object> store = new ConcurrentHashMap<>();
        // Naming SyncCache's type argument lets the cache manager's List<SyncCache<C>> take it.
        class Items extends AbstractMapBasedSyncCache<Map<Object, Object>> implements SyncCache<Map<Object, Object>> {
            Items() {
                super(ConversionService.SHARED, store);
            }

            @Override
            public String getName() {
                // Matches the name in @Cacheable, which is how Micronaut routes the annotated
                // calls to this cache.
                return "items";
            }
        }

        // The cache instance is registered as a singleton bean, and try-with-resources stops the
        // context at the end.
        try (ApplicationContext context = ApplicationContext.builder().singletons(new Items()).start()) {
            assertEquals(c.class, context.getBean(CacheInterceptor.class).getClass());
            Catalog catalog = context.getBean(Catalog.class);
            Item first = catalog.find("a");
            // Only one entry exists after the first call, so the first value in the map is the one
            // it stored.
            Object stored = store.values().iterator().next();
            assertEquals(wrapperClass, stored.getClass());
            // unwrap receives the stored object and must return the very instance that find
            // returned.
            assertSame(first, ((ObjectInliningWrapper) stored).unwrap(stored));
            assertEquals(new Item("a"), first);
            // The second call is answered from the cache, unwrapped.
            assertSame(first, catalog.find("a"));
            assertEquals(1, catalog.calls.get());
            // A subtype of the declared return type Part is cached in Part's wrapper.
            Part bolt = catalog.part("b");
            assertSame(bolt, catalog.part("b"));
            // Two misses in total, one for find and one for part.
            assertEquals(2, catalog.calls.get());
        }
    }
}
