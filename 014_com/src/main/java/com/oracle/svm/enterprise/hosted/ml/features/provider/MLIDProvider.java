package com.oracle.svm.enterprise.hosted.ml.features.provider;

import com.oracle.graal.pointsto.meta.AnalysisField;

import jdk.graal.compiler.nodes.StructuredGraph;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Builds the string keys used to match graphs, methods and fields across feature and label data,
 * so changing a format breaks matching against data produced with the old one.
 */
public class MLIDProvider {
    /**
     * Provide the unique graph ID in the form of {@code "id:<graph id> method:<resolved java method>"}.
     * <p>
     * The graph ID includes the unique graph number and its method ID. This is useful for distinguishing different
     * {@link StructuredGraph} instances that encode the same method (with the different compilation strategies).
     *
     * @param graph for which the id is constructed
     * @return the identifier
     */
    public static String getGraphID(StructuredGraph graph) {
        // The graph number tells apart graphs of the same method, whose method part alone would be
        // identical.
        return "id:%s method:%s".formatted(graph.graphId(), getMethodID(graph.method()));
    }

    /**
     * The unique format to decode the method <b>metaData</b> to unique <b>method identifier</b>.
     *
     * @param method to decode
     * @return the <b>method identifier</b> in the format: "%H-%R-%n-%P"
     * <pre>
     *     Identifier fields:
     *      %H - fully qualified form of the holder (declaring class name)
     *      %R - fully qualified return type
     *      %n - simple name (method name)
     *      %P - fully qualified parameters list
     * </pre>
     */
    public static String getMethodID(ResolvedJavaMethod method) {
        // The return type and parameter list tell overloads apart, which the holder and name alone
        // cannot.
        return method.format("%H-%R-%n-%P");
    }

    /**
     * The unique format to decode the field <b>metaData</b> to unique <b>field identifier</b>.
     *
     * @param f to decode
     * @return the <b>field identifier</b> in the format: "%H-%n"
     * <pre>
     *     Identifier fields:
     *      %H - fully qualified form of the holder (declaring class name)
     *      %n - the name of the field
     * </pre>
     */
    public static String getFieldID(AnalysisField f) {
        return f.format("%H-%n");
    }
}
