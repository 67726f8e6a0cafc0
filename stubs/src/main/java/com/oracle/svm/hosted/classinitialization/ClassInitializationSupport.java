// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.classinitialization;

public class ClassInitializationSupport extends org.graalvm.nativeimage.impl.RuntimeClassInitializationSupport {
}
