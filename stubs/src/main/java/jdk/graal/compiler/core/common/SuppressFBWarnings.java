// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SuppressFBWarnings {
    String value() default "";
    String justification() default "";
}
