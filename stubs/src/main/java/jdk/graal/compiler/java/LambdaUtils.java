// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.java;

import com.oracle.graal.pointsto.meta.AnalysisType;
import com.oracle.svm.hosted.meta.HostedType;

/**
 * Each test gives false here; the compiler's is true for lambda classes.
 */
public class LambdaUtils {

    public static boolean isLambdaType(AnalysisType arg0) {
        return false;
    }

    public static boolean isLambdaType(HostedType arg0) {
        return false;
    }

    public static boolean isLambdaClass(Object arg0) {
        return false;
    }

    public static boolean isLambdaClassName(String arg0) {
        return false;
    }
}
