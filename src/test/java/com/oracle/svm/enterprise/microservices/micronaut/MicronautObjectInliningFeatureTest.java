/*
 * Generates wrapper class bytes for the Point record with MicronautObjectInliningFeature and
 * defines them in the test's own package. It checks that the wrapper boxes a Point in a new
 * instance with a public wrapped field and unboxes it again, while other values pass through.
 */
package com.oracle.svm.enterprise.microservices.micronaut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.invoke.MethodHandles;

import org.junit.jupiter.api.Test;

import com.oracle.svm.enterprise.microservices.ObjectInliningWrapper;

class MicronautObjectInliningFeatureTest {

    record Point(int x, int y) {
    }

    @Test
    void generatedWrapperWrapsAndUnwrapsItsType() throws Exception {
        String pointName = Point.class.getName().replace('.', '/');
        // The arguments are the wrapper's internal name, its source file name, Point's type
        // descriptor and Point's internal name.
        byte[] code = MicronautObjectInliningFeature.generateWrapperClass(pointName + "Wrapper", "PointWrapper.java", "L" + pointName + ";", pointName);
        // Lookup.defineClass defines a class only in the lookup class's package; the wrapper name
        // extends Point's nested name, so it lands in that package.
        Class<?> wrapperClass = MethodHandles.lookup().defineClass(code);
        ObjectInliningWrapper wrapper = (ObjectInliningWrapper) wrapperClass.getDeclaredConstructor().newInstance();

        Point point = new Point(1, 2);
        Object wrapped = wrapper.wrap(point);
        assertEquals(wrapperClass, wrapped.getClass());
        // The wrapped object is reachable through a public field named wrapped.
        assertSame(point, wrapperClass.getField("wrapped").get(wrapped));
        assertSame(point, wrapper.unwrap(wrapped));
        // Other values pass through both ways unchanged.
        assertSame("text", wrapper.wrap("text"));
        assertSame(point, wrapper.unwrap(point));
    }
}
