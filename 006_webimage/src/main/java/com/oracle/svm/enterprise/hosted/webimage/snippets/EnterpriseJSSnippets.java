package com.oracle.svm.enterprise.hosted.webimage.snippets;

import com.oracle.svm.hosted.webimage.snippets.JSSnippet;

public class EnterpriseJSSnippets {

    /**
     * The %n sequences become line separators in String.format; the last one sits before the
     * semicolon.
     */
    private static final String binaryFileEntryFunctionPreCall = "    const blobPath = config.image_heap_path || runtime.getCurrentFile() + \".bin\";%n    const file = await runtime.fetchData(blobPath);%n    data.binaryImageHeap = file%n;";

    /**
     * The generated code loads the binary image heap from the path in the {@code image_heap_path}
     * field, or, if that is not set, from the current file name with a {@code .bin} suffix.
     */
    public static JSSnippet instantiateEnterpriseEntryFunctionCall() {
        // The template has no format arguments, so String.format only expands the %n sequences.
        return new JSSnippet(String.format(binaryFileEntryFunctionPreCall));
    }
}
