// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.amd64;

public class AMD64MoveFactoryBase implements jdk.graal.compiler.lir.gen.MoveFactory {
}
