// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common.type;

public class ObjectStamp extends AbstractObjectStamp {
}
