// Stand-in for the compiler's API: only the members this project calls.
package com.oracle.graal.compiler.enterprise;

import com.oracle.graal.vector.architecture.VectorArchitecture;
import jdk.graal.compiler.replacements.DefaultJavaLoweringProvider;

public class DelegatingLoweringProvider {
    public DelegatingLoweringProvider(DefaultJavaLoweringProvider arg0, VectorArchitecture arg1, boolean arg2) { }
    public Object delegate;
    public Object vectorArchitecture;
    public Object snippetTemplates;
}
