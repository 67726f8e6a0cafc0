// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.snippets;

public class TypeCheckFeature implements com.oracle.svm.core.feature.InternalFeature {
}
