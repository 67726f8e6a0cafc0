/*
 * Object replacer that watches the objects written into an auxiliary image. It wraps each
 * SubstrateInstalledCode in a handle and collects code observers. In the epilogue it fills the
 * state's heap-root and observer arrays from what it gathered. Every object has to pass through
 * replace before epilogue runs, because the arrays are filled only once, from the lists.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.graal.pointsto.constraints.UnsupportedFeatureException;
import com.oracle.svm.core.deopt.SubstrateInstalledCode;
import com.oracle.truffle.compiler.OptimizedAssumptionDependency;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jdk.vm.ci.code.InstalledCode;

final class AuxiliaryImageCodeReplacer implements AuxiliaryImageObjectReplacer {
    /**
     * Arrays owned by the state; epilogue asks the access to replace them late with the contents
     * of the matching list.
     */
    private final ImageSupport[] handles;
    private final List<ImageSupport> handleList = new ArrayList<>();
    private final AuxiliaryImageCodeObserver[] observers;
    private final List<AuxiliaryImageCodeObserver> observerList = new ArrayList<>();

    AuxiliaryImageCodeReplacer(AuxiliaryImageState state) {
        handles = state.heapRoots;
        observers = state.codeObservers;
    }

    @Override
    public Object replace(Object source, Access access) {
        // Other InstalledCode subclasses are rejected, because only SubstrateInstalledCode can be
        // wrapped in a handle.
        if (source instanceof SubstrateInstalledCode) {
            if (!ImageSupport.isSupportedInCurrentImage()) {
                throw new UnsupportedFeatureException("Installed code not supported: runtime compilation not available");
            }
            SubstrateInstalledCode code = (SubstrateInstalledCode) source;
            ImageSupport handle = AuxiliaryInstalledCode.createFor(code, access);
            ((RuntimeCodeCompilationSupport.AccessImpl) access).registerHandle(handle, code, false);
            handleList.add(handle);
        } else if (source instanceof InstalledCode) {
            throw new UnsupportedFeatureException("Not supported: object subclassing InstalledCode, but not implementing SubstrateInstalledCode");
        }

        // An object that is both installed code and an observer ends up in both lists. Every
        // object that gets past the checks is returned as is, so the objects are recorded but
        // never substituted.
        if (source instanceof AuxiliaryImageCodeObserver) {
            observerList.add((AuxiliaryImageCodeObserver) source);
        }

        return source;
    }

    @Override
    public void epilogue(EpilogueAccess access) {
        // Handles whose code is an OptimizedAssumptionDependency are placed last
        handleList.sort(Comparator.comparing(c -> c.installedCode instanceof OptimizedAssumptionDependency ? 1 : 0));
        // List.sort is stable, so handles keep their relative order within each group. For
        // example, [A(dependency), B, C(dependency)] becomes [B, A, C].
        access.replaceLate(handles, handleList.toArray(new ImageSupport[0]));
        access.replaceLate(observers, observerList.toArray(new AuxiliaryImageCodeObserver[0]));
    }
}
