// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.api.replacements;

import jdk.vm.ci.meta.JavaConstant;

/** Turns objects of the builder into constants of the compiler and back; the compiler implements it. */
public interface SnippetReflectionProvider {
    JavaConstant forObject(Object object);

    <T> T asObject(Class<T> type, JavaConstant constant);
}
