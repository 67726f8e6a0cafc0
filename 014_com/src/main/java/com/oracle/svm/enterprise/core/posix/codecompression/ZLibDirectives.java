/*
 * C context for the zlib bindings. It is active only when code compression is enabled and resolves
 * declarations from the system zlib.h header.
 */
package com.oracle.svm.enterprise.core.posix.codecompression;

import com.oracle.svm.enterprise.core.codecompression.CodeCompressionOptions;

import java.util.List;

import org.graalvm.nativeimage.c.CContext;

public class ZLibDirectives implements CContext.Directives {
    @Override
    public boolean isInConfiguration() {
        return CodeCompressionOptions.isCodeCompressionEnabled();
    }

    @Override
    public List<String> getHeaderFiles() {
        return List.of("<zlib.h>");
    }
}
