// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.webimage.wasm.codegen;

import com.oracle.svm.hosted.webimage.codegen.WebImageEntryFunctionLowerer;

/** The entry function of both Wasm back ends. */
public class WebImageWasmEntryFunctionLowerer extends WebImageEntryFunctionLowerer {
}
