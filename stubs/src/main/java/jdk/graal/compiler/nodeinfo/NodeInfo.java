// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodeinfo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The cost estimates of a node class. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NodeInfo {
    NodeCycles cycles() default NodeCycles.CYCLES_IGNORED;

    NodeSize size() default NodeSize.SIZE_IGNORED;

    InputType[] allowedUsageTypes() default {};

    String cyclesRationale() default "";
    /** How the node shows in a graph dump, with {@code {p#name}} for a property. */
    String nameTemplate() default "";
}
