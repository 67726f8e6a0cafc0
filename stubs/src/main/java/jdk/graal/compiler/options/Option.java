// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.options;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Option {
    String help() default "";
    OptionType type() default OptionType.Debug;
    OptionStability stability() default OptionStability.EXPERIMENTAL;
    boolean deprecated() default false;
    String deprecationMessage() default "";
}
