package com.oracle.svm.enterprise.hosted.code.layout;

import java.util.List;

import com.oracle.svm.hosted.meta.HostedMethod;

/** An order of the compiled methods in the code section. */
public interface CodeLayoutOrder {
    List<HostedMethod> orderMethods();
}
