// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.truffle.host;

import com.oracle.svm.hosted.meta.HostedMethod;
import jdk.graal.compiler.truffle.HostMethodInfo;

public class TruffleHostEnvironment {

    public static TruffleHostEnvironment get(HostedMethod arg0) {
        return null;
    }

    public HostMethodInfo getHostMethodInfo(HostedMethod arg0) {
        return null;
    }
}
