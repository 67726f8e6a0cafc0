// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.api.replacements;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A method whose graph the compiler inserts in place of a node it lowers. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Snippet {
    boolean allowMissingProbabilities() default false;

    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    public @interface ConstantParameter {
    }

    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    public @interface NonNullParameter {
    }

    /** A parameter whose array elements are passed one by one, so loops over it can be unrolled. */
    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    public @interface VarargsParameter {
    }
}
