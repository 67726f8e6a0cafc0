// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.c.function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.BooleanSupplier;

/** A method that native code can call, entering an isolate. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CEntryPoint {

    /** The symbol name of the entry point; empty for a name made from the method's. */
    String name() default "";

    /**
     * Defaults to Object here; the builder's API defaults to a handler that ends the process.
     */
    Class<?> exceptionHandler() default Object.class;

    Class<? extends BooleanSupplier> include() default AlwaysIncluded.class;

    Publish publishAs() default Publish.SymbolAndHeader;

    /** Whether and how the entry point is visible to native code. */
    enum Publish {
        NotPublished,
        SymbolOnly,
        SymbolAndHeader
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

    /** The parameter that gives the isolate thread to enter. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    @interface IsolateThreadContext {
    }
}
