// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.webimage.platform;

/** The JavaScript back end. */
public class WebImageJSPlatform extends WebImagePlatform {
}
