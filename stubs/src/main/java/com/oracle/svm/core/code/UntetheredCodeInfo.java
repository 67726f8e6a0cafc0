// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.code;

import org.graalvm.word.PointerBase;

public interface UntetheredCodeInfo extends PointerBase {
}
