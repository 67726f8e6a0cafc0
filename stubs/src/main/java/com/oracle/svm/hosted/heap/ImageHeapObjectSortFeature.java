// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.heap;

import com.oracle.svm.core.image.ImageHeapObjectSorter;

public class ImageHeapObjectSortFeature implements com.oracle.svm.core.feature.InternalFeature {

    protected ImageHeapObjectSorter createImageHeapObjectSorter() {
        return null;
    }
}
