// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.meta;

public class CompressedNullConstant {

    public static CompressedNullConstant COMPRESSED_NULL;
}
