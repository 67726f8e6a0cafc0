// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.option;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface APIOption {
    String customHelp() default "";
    String[] defaultValue() default {};
    Class<?> group() default Object.class;
    APIOption.APIOptionKind kind() default APIOption.APIOptionKind.Default;
    String name() default "";
    char[] valueSeparator() default {'='};

    enum APIOptionKind {
        Default,
        Paths
    }
}
