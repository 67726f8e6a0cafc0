// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.serviceprovider;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceProvider {
    Class<?> value() default Object.class;
}
