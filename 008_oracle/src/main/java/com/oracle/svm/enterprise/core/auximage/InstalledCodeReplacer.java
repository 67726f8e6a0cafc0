/*
 * Collects, while objects are replaced for an auxiliary image, a handle for each
 * SubstrateInstalledCode and each AuxiliaryImageCodeObserver it sees, and returns each object
 * unchanged. Once the replace calls are done, epilogue orders the handles and hands both lists to
 * replaceLate together with the arrays from the ReplacerConfig.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.graal.pointsto.constraints.UnsupportedFeatureException;
import com.oracle.svm.core.deopt.SubstrateInstalledCode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jdk.vm.ci.code.InstalledCode;

import jdk.graal.compiler.truffle.common.OptimizedAssumptionDependency;

final class InstalledCodeReplacer implements AuxiliaryImageObjectReplacer {

    private final InstalledCodeBase[] codeHandles;
    private final List<InstalledCodeBase> handleList = new ArrayList<>();

    private final AuxiliaryImageCodeObserver[] codeObservers;
    private final List<AuxiliaryImageCodeObserver> observerList = new ArrayList<>();

    InstalledCodeReplacer(ReplacerConfig replacerConfig) {
        codeHandles = replacerConfig.codeHandles;
        codeObservers = replacerConfig.codeObservers;
    }

    @Override
    public Object replace(Object object, Access access) {
        // SubstrateInstalledCode is tested first, so the else branch rejects only InstalledCode
        // objects that do not implement it.
        if (object instanceof SubstrateInstalledCode) {
            if (!InstalledCodeBase.isSupportedInCurrentImage()) {
                throw new UnsupportedFeatureException("Installed code not supported: runtime compilation not available");
            }
            SubstrateInstalledCode installedCode = (SubstrateInstalledCode) object;
            InstalledCodeBase codeHandle = InstalledCodeSnapshot.create(installedCode, access);
            ((ObjectReplacerSupport.ReplacerAccess) access).registerReplacement(codeHandle, installedCode, false);
            // Handles are kept in the order their objects arrive; epilogue reorders them later.
            handleList.add(codeHandle);
        } else if (object instanceof InstalledCode) {
            throw new UnsupportedFeatureException("Not supported: object subclassing InstalledCode, but not implementing SubstrateInstalledCode");
        }
        // This is not an else branch, so one object can be recorded both as code and as an
        // observer.
        if (object instanceof AuxiliaryImageCodeObserver) {
            observerList.add((AuxiliaryImageCodeObserver) object);
        }
        return object;
    }

    @Override
    public void epilogue(EpilogueAccess epilogueAccess) {
        /*
         * Handles whose installed code is an OptimizedAssumptionDependency are sorted after all
         * other handles.
         */
        handleList.sort(Comparator.comparing(handle -> handle.installedCode instanceof OptimizedAssumptionDependency ? 1 : 0));
        // The sort is stable, so order within each group is kept: handles A (dependency), B, C
        // (dependency), D end up as B, D, A, C.
        epilogueAccess.replaceLate(codeHandles, handleList.toArray(new InstalledCodeBase[0]));

        epilogueAccess.replaceLate(codeObservers, observerList.toArray(new AuxiliaryImageCodeObserver[0]));
    }
}
