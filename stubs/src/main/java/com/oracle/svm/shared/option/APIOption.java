// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.shared.option;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface APIOption {
    String name() default "";
    char[] valueSeparator() default {'='};
    String defaultValue() default "";
    Class<?> group() default Object.class;
    String customHelp() default "";
}
