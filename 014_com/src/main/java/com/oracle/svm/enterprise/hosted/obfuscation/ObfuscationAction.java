/*
 * Encoding choices for a name: keep it, encode the simple class name, or encode everything.
 */
package com.oracle.svm.enterprise.hosted.obfuscation;

enum ObfuscationAction {
    NONE, CLASS_SIMPLE_NAME, FULL
}
