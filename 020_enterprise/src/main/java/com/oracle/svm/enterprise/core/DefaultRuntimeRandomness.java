package com.oracle.svm.enterprise.core;

/**
 * The runtime randomness that images use unless another one is registered.
 */
public class DefaultRuntimeRandomness implements RuntimeRandomness {
}
