/*
 * Sorts methods into hot, regular and cold sets and reports them through LogUtils. Each onDecide
 * callback asserts the method is in neither of the other two sets, adds it to its own set, and
 * logs one line when details is on and the add succeeded. afterCompile then logs the total and
 * each share, computed from the set sizes.
 */
package com.oracle.svm.enterprise.hosted.cai;

import com.oracle.svm.hosted.meta.HostedMethod;
import com.oracle.svm.hosted.meta.HostedUniverse;
import com.oracle.svm.shared.util.LogUtils;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Compile queue policy that reports the distribution of hot/regular/cold methods in the compile
 * queue.
 */
public class CompilationDistributionReporter extends CAICompileQueue.Policy {

    private static final String HEADER = "[CompileQueue]: ";

    /**
     * When false, only the afterCompile summary is logged.
     */
    private final boolean details;

    public CompilationDistributionReporter(HostedUniverse universe, boolean details) {
        super(universe);
        this.details = details;
    }

    /**
     * The sets are backed by ConcurrentHashMap so decisions can arrive from several threads; add
     * returning false skips a second log line for a repeat.
     */
    Set<HostedMethod> hot = Collections.newSetFromMap(new ConcurrentHashMap<>());
    Set<HostedMethod> regular = Collections.newSetFromMap(new ConcurrentHashMap<>());
    Set<HostedMethod> cold = Collections.newSetFromMap(new ConcurrentHashMap<>());

    @Override
    public void onDecideHot(HostedMethod method) {
        // A method may be reported again in the same bucket but never in two buckets; this check
        // runs only when assertions are enabled.
        assert !regular.contains(method) && !cold.contains(method);
        if (hot.add(method)) {
            printMethod(method, "hot");
        }
    }

    @Override
    public void onDecideRegular(HostedMethod method) {
        assert !hot.contains(method) && !cold.contains(method);
        if (regular.add(method)) {
            printMethod(method, "regular");
        }
    }

    @Override
    public void onDecideCold(HostedMethod method) {
        assert !hot.contains(method) && !regular.contains(method);
        if (cold.add(method)) {
            printMethod(method, "cold");
        }
    }

    public void afterCompile() {
        // The total is the sum of the three set sizes, which counts each method once while the
        // asserts hold.
        int total = hot.size() + regular.size() + cold.size();
        // For example, 2 hot, 3 regular and 5 cold give 10 total and 20.00%, 30.00% and 50.00%.
        // With no units the total is 0, and the float division prints NaN.
        LogUtils.info("%s Compiled a total of %d compilation units. Hot %d[%.2f%%], regular %d[%.2f%%], cold %d[%.2f%%].", HEADER, total,
                        hot.size(), 100.0f * hot.size() / total,
                        regular.size(), 100.0f * regular.size() / total,
                        cold.size(), 100.0f * cold.size() / total);
    }

    private void printMethod(HostedMethod method, String type) {
        if (details) {
            // %-8s pads the label to eight characters so the method names line up; "hot:" gets
            // four trailing spaces and "regular:" gets none.
            LogUtils.info("%s Compiling method as %-8s %s", HEADER, type + ":", method.format("%H.%n"));
        }
    }
}
