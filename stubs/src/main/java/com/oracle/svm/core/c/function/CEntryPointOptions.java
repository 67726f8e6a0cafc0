// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.c.function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.BooleanSupplier;

/** How an entry point enters and leaves the isolate, and whether the image holds it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CEntryPointOptions {

    /** The class whose static method enter runs before the entry point's body. */
    Class<?> prologue() default Object.class;

    /** The class whose static method leave runs after the entry point's body. */
    Class<?> epilogue() default Object.class;

    /** Run by the caller after the call returns. */
    Class<?> callerEpilogue() default Object.class;

    Class<? extends BooleanSupplier> include() default AlwaysIncluded.class;

    /** Turns the entry point's name into the symbol name. */
    Class<?> nameTransformation() default Object.class;

    /** A class whose static method runs before the entry point's body. */
    interface Prologue {
    }

    /** A class whose static method runs after the entry point's body. */
    interface Epilogue {
    }

    /** The entry point is part of the image. */
    final class AlwaysIncluded implements BooleanSupplier {
        @Override
        public boolean getAsBoolean() {
            return true;
        }
    }

    /** The entry point is part of the image only where code calls it. */
    final class NotIncludedAutomatically implements BooleanSupplier {
        @Override
        public boolean getAsBoolean() {
            return false;
        }
    }
}
