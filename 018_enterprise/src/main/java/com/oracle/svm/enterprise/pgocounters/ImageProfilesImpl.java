package com.oracle.svm.enterprise.pgocounters;

import com.oracle.svm.core.ImageProfiles;

/**
 * The image profiles of an instrumented image: the profiles are those it collects into its PGO
 * counters.
 */
public final class ImageProfilesImpl implements ImageProfiles {
}
