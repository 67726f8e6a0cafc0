// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.replacements;

public class DefaultJavaLoweringProvider {

    public Object getMetaAccess() {
        return null;
    }
}
