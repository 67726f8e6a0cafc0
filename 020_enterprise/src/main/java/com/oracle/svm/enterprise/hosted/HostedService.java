package com.oracle.svm.enterprise.hosted;

/**
 * A service that the image builder loads with {@link java.util.ServiceLoader}. In a module-path
 * build, {@link ModuleExportPostProcessing} exports the package of every implementation to the
 * builder's module so that the builder can reach it.
 */
public interface HostedService {
}
