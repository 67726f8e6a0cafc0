/*
 * Builds short text descriptions of compiler graphs, methods and fields for messages. A graph's
 * text embeds its method's text.
 */
package com.oracle.svm.enterprise.hosted.ml.features.provider;

import com.oracle.graal.pointsto.meta.AnalysisField;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Formats graphs, methods and fields for log and error messages.
 */
public class DebugFormat {

    public static String describeGraph(StructuredGraph graph) {
        return "id:%s method:%s".formatted(graph.graphId(), describeMethod(graph.method()));
    }

    public static String describeMethod(ResolvedJavaMethod method) {
        // Joins holder class, return type, name and parameter types with dashes, so that
        // overloaded methods stay distinct.
        return method.format("%H-%R-%n-%P");
    }

    public static String describeField(AnalysisField field) {
        return field.format("%H-%n");
    }
}
