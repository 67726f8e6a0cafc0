// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

/** The profiles an image was built with or collects; the image singleton of this type is the active one. */
public interface ImageProfiles {
}
