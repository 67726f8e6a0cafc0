// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.handles;

public interface PrimitiveArrayViewSupport {

    default PrimitiveArrayView createForReading(Object object) {
        return null;
    }

    default PrimitiveArrayView createForReadingAndWriting(Object object) {
        return null;
    }
}
