// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.image;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.collections.Pair;

import com.oracle.svm.hosted.meta.HostedMethod;

import jdk.graal.compiler.code.CompilationResult;

public class NativeImageCodeCache {

    /** The compilations in the order the code section holds them. */
    protected final List<Pair<HostedMethod, CompilationResult>> orderedCompilations = new ArrayList<>();

    /** Lays the code section out: the compilations in the order layoutCompilations gives, each method's code after the one before. */
    public void layoutMethods() {
        int offset = 0;
        for (Pair<HostedMethod, CompilationResult> pair : layoutCompilations()) {
            pair.getLeft().setCodeAddressOffset(offset);
            // No alignment in this stub, whereas the builder's cache starts each method on the
            // code alignment.
            offset += pair.getRight().getTargetCodeSize();
            orderedCompilations.add(pair);
        }
    }

    /** The compilations in the order of the code section; this cache holds none of its own. */
    protected List<Pair<HostedMethod, CompilationResult>> layoutCompilations() {
        return List.of();
    }

    public List<Pair<HostedMethod, CompilationResult>> getOrderedCompilations() {
        return orderedCompilations;
    }

    /** The compilation of each compiled method, in the order of the code section. */
    public java.util.Map<HostedMethod, CompilationResult> getCompilations() {
        java.util.Map<HostedMethod, CompilationResult> compilations = new java.util.LinkedHashMap<>();
        orderedCompilations.forEach(pair -> compilations.put(pair.getLeft(), pair.getRight()));
        return compilations;
    }
}
