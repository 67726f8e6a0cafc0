/*
 * Produces a JavaScript snippet that fetches the binary image heap from config.image_heap_path, or
 * else from the current file's path plus ".bin", into data.binaryImageHeap.
 */
package com.oracle.svm.enterprise.hosted.webimage.snippets;

import com.oracle.svm.hosted.webimage.snippets.JSSnippet;

public class ImageHeapSnippets {

    private static final String imageHeapLoadScript = "    const blobPath = config.image_heap_path || runtime.getCurrentFile() + \".bin\";%n    const file = await runtime.fetchData(blobPath);%n    data.binaryImageHeap = file%n;";

    public static JSSnippet fetchImageHeapSnippet() {
        return new JSSnippet(String.format(imageHeapLoadScript));
    }
}
