package com.oracle.svm.enterprise.hosted.pgo;

import com.oracle.svm.core.sampler.CallStackFrameMethodData;

/**
 * The sampler's method data of a build that collects profiles for profile-guided optimization.
 */
public class PgoCallStackFrameMethodData extends CallStackFrameMethodData {
}
