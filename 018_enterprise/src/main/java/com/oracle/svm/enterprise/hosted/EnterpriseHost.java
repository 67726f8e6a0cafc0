/*
 * Extends the host VM so that graph building asks for full infopoints only for methods whose
 * declaring class passes the source-level debug filter while source-level debugging is enabled.
 * EnterpriseHostedConfiguration creates it in place of the base host.
 */
package com.oracle.svm.enterprise.hosted;

import com.oracle.graal.pointsto.meta.AnalysisMethod;
import com.oracle.svm.enterprise.core.DebugOptions;
import com.oracle.svm.hosted.SVMHost;
import com.oracle.svm.hosted.classinitialization.ClassInitializationSupport;
import com.oracle.svm.hosted.substitute.UnsafeAutomaticSubstitutionProcessor;

import java.util.concurrent.ForkJoinPool;

import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderConfiguration;
import jdk.graal.compiler.options.OptionValues;
import org.graalvm.nativeimage.Platform;

public class EnterpriseHost extends SVMHost {
    public EnterpriseHost(OptionValues options, ForkJoinPool executor, ClassLoader classLoader, ClassInitializationSupport classInitializationSupport,
                    UnsafeAutomaticSubstitutionProcessor automaticSubstitutions, Platform platform) {
        super(options, executor, classLoader, classInitializationSupport, automaticSubstitutions, platform);
    }

    @Override
    public GraphBuilderConfiguration updateGraphBuilderConfiguration(GraphBuilderConfiguration config, AnalysisMethod method) {
        // The flag is true only when source-level debugging is on and the filter accepts the
        // declaring class's Java name. Because && short-circuits, the filter is tested only when
        // debugging is on.
        return super.updateGraphBuilderConfiguration(config, method).withFullInfopoints(DebugOptions.getSourceLevelDebug() &&
                        DebugOptions.getSourceLevelDebugFilter().test(method.getDeclaringClass().toJavaName()));
    }
}
