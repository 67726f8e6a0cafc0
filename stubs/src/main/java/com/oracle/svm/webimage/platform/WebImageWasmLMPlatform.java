// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.webimage.platform;

/** The Wasm with linear memory back end. */
public class WebImageWasmLMPlatform extends WebImagePlatform {
}
