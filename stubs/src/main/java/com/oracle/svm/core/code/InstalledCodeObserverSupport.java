// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.code;

import com.oracle.svm.core.c.NonmovableArray;
import com.oracle.svm.core.meta.SharedMethod;

import java.util.ArrayList;
import java.util.List;

import jdk.graal.compiler.code.CompilationResult;
import jdk.graal.compiler.debug.DebugContext;

import org.graalvm.word.Pointer;

public class InstalledCodeObserverSupport {

    private final List<InstalledCodeObserver.Factory> factories = new ArrayList<>();

    public void addObserverFactory(Object arg0) {
        factories.add((InstalledCodeObserver.Factory) arg0);
    }

    /** One observer of the installed code from each factory added. */
    public InstalledCodeObserver[] createObservers(DebugContext debug, SharedMethod method, CompilationResult compilation, Pointer code, int codeSize) {
        InstalledCodeObserver[] observers = new InstalledCodeObserver[factories.size()];
        for (int i = 0; i < observers.length; i++) {
            observers[i] = factories.get(i).create(debug, method, compilation, code, codeSize);
        }
        return observers;
    }

    /** Installs the observers and hands back their handles, kept where the collector does not move them. */
    public static NonmovableArray<?> installObservers(InstalledCodeObserver[] observers) {
        throw new UnsupportedOperationException("nonmovable arrays exist only in a built image");
    }
}
