// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.analysis;

/** The builder's points-to analysis. */
public class Inflation extends com.oracle.graal.pointsto.PointsToAnalysis {
}
