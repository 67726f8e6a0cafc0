// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.spi;

/** What the platform's barriers and layout need; the compiler implements it. */
public interface PlatformConfigurationProvider {
}
