// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.Function;

/** Marks a class of the builder as written after a JDK class, named by class, name or provider. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(BasedOnJDKClass.List.class)
public @interface BasedOnJDKClass {

    Class<?> value() default BasedOnJDKClass.class;

    String className() default "";

    Class<? extends Function<BasedOnJDKClass, String>> classNameProvider() default NoClassNameProvider.class;

    String[] innerClass() default {};

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface List {
        BasedOnJDKClass[] value();
    }

    /** No provider: the class is named by {@link #value()} or {@link #className()}. */
    final class NoClassNameProvider implements Function<BasedOnJDKClass, String> {
        @Override
        public String apply(BasedOnJDKClass annotation) {
            throw new UnsupportedOperationException();
        }
    }
}
