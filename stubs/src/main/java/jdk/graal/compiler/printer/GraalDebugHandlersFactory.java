// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.printer;

import jdk.graal.compiler.api.replacements.SnippetReflectionProvider;
import jdk.graal.compiler.debug.DebugHandlersFactory;

public class GraalDebugHandlersFactory implements DebugHandlersFactory {
    public GraalDebugHandlersFactory(SnippetReflectionProvider snippetReflection) {
    }
}
