// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.codegen;

import com.oracle.svm.hosted.webimage.snippets.JSSnippet;

/** Writes the function that starts the image. */
public class WebImageEntryFunctionLowerer {

    /** What runs before the main entry point is called; the base runs nothing. */
    protected JSSnippet preCallSnippet(JSCodeGenTool jsCodeGenTool) {
        return new JSSnippet("");
    }

}
