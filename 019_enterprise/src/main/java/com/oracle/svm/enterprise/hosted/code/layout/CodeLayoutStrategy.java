/*
 * Common interface through which CodeSectionLayoutCache asks a strategy for the final method
 * order.
 */
package com.oracle.svm.enterprise.hosted.code.layout;

import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.List;

public interface CodeLayoutStrategy {
    List<HostedMethod> computeOrder();
}
