// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core;

/** A service that applies only on one architecture, named as the target's architecture is. */
public interface ArchitectureSpecific {
    String getArchitecture();
}
