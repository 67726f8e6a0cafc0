// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes.spi;

public class CoreProvidersDelegate {
    public CoreProvidersDelegate(CoreProviders arg0) {
    }

}
