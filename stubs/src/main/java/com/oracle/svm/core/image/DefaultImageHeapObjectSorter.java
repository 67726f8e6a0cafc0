// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.image;

public class DefaultImageHeapObjectSorter extends ImageHeapObjectSorter {
}
