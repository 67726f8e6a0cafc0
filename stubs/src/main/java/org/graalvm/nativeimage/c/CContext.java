// Stand-in for the image builder's API: only the members this project calls.
package org.graalvm.nativeimage.c;

import java.util.List;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CContext {
    Class<?> value() default Object.class;

    /**
     * Defaults here: false and null; the library's are true and empty lists.
     */
    public static interface Directives {

        default boolean isInConfiguration() {
            return false;
        }

        default List<String> getHeaderFiles() {
            return null;
        }

        default List<String> getOptions() {
            return null;
        }

        default List<String> getLibraries() {
            return null;
        }

        default List<String> getLibraryPaths() {
            return null;
        }
    }
}
