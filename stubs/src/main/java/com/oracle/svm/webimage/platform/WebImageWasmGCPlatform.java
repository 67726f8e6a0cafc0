// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.webimage.platform;

/** The Wasm with its garbage-collected objects back end. */
public class WebImageWasmGCPlatform extends WebImagePlatform {
}
