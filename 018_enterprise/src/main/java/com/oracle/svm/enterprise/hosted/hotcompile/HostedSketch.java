/*
 * Specializes Sketch for hosted images: keys are MethodKey values, and methods resolve through the
 * HostedUniverse. Both constructors pass the universe to the superclass as the context object, and
 * wrap builds copies that share the same size function and universe.
 */
package com.oracle.svm.enterprise.hosted.hotcompile;

import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;

import java.util.List;
import java.util.function.ToIntFunction;

import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.collections.Pair;

import com.oracle.svm.enterprise.hosted.MethodKey;

public class HostedSketch extends Sketch {
    private HostedUniverse universe;

    public HostedSketch(Pair<List<MethodKey>, Long> clazz, ToIntFunction<ResolvedJavaMethod> sizeFunction,
                        HostedUniverse universe) {
        super(clazz, sizeFunction, universe);
    }

    public HostedSketch(SketchNode subtree, ToIntFunction<ResolvedJavaMethod> sizeFunction,
                        HostedUniverse universe) {
        super(subtree, sizeFunction, universe);
    }

    @Override
    protected void preInit(Object context) {
        // The cast expects the context to be a HostedUniverse, which is what both constructors
        // pass upward.
        this.universe = (HostedUniverse) context;
    }

    public HostedMethod lookupHostedMethod(MethodKey key) {
        return universe.lookup(key.getMethod());
    }

    public int getWeight(MethodKey key) {
        return key.getIndex();
    }

    public HostedSketch copyWith(SketchNode root) {
        return new HostedSketch(root, sizeFunction, universe);
    }

    @Override
    public Object  wrap(SketchNode root) {
        return copyWith(root);
    }

    /**
     * The bci reported for a key is its index, read through getWeight, so a key with index 7
     * yields 7.
     */
    @Override
    public int getBci(Object key) {
        return getWeight((MethodKey)key);
    }

    @Override
    public ResolvedJavaMethod resolveMethod(Object key) {
        return lookupHostedMethod((MethodKey)key);
    }
}
