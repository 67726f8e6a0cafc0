package com.oracle.svm.enterprise.core.heapdump;

/** Where the bytes of a heap dump go. */
public interface OutputTarget {
}
