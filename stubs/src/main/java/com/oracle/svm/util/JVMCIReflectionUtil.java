// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.util;

import com.oracle.graal.pointsto.meta.AnalysisType;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import jdk.graal.compiler.vmaccess.ResolvedJavaModule;

public class JVMCIReflectionUtil {

    /**
     * The host's API modules, named as their packages, that a build loads from the run-time image
     * of the JDK it runs on; here their stand-ins are on the builder's class path.
     */
    private static final List<String> HOST_MODULES = List.of("org.graalvm.nativeimage", "org.graalvm.word", "org.graalvm.collections", "jdk.graal.compiler");

    /** The host API module the class belongs to, or null. */
    private static String hostModule(Class<?> c) {
        return HOST_MODULES.stream().filter(module -> (c.getPackageName() + ".").startsWith(module + ".")).findFirst().orElse(null);
    }

    /** Where the class of the type was loaded from, if known: for a class of a host API module, that module in the run-time image. */
    public static URL getOrigin(AnalysisType type) {
        String module = hostModule(type.getJavaClass());
        try {
            var source = type.getJavaClass().getProtectionDomain().getCodeSource();
            return module != null ? URI.create("jrt:/" + module).toURL() : source == null ? null : source.getLocation();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ResolvedJavaModule getModule(AnalysisType type) {
        String module = hostModule(type.getJavaClass());
        return new ResolvedJavaModule(module != null ? module : type.getJavaClass().getModule().getName());
    }

    public static String getPackageName(AnalysisType type) {
        return type.getJavaClass().getPackageName();
    }
}
