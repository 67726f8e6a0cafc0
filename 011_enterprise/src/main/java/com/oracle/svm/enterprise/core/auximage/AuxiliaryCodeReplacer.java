/*
 * Acts as a replacer while objects are walked for an auxiliary image. `replace` collects a handle
 * for each `SubstrateInstalledCode` it meets and each code observer it sees, and returns every
 * object unchanged. `epilogue` then fills the state's handle and observer arrays with what was
 * collected. Every `replace` call must come before `epilogue`, because `epilogue` copies the two
 * lists at that moment and later additions are lost.
 */
package com.oracle.svm.enterprise.core.auximage;

import com.oracle.graal.pointsto.constraints.UnsupportedFeatureException;
import com.oracle.svm.core.deopt.SubstrateInstalledCode;
import com.oracle.truffle.compiler.OptimizedAssumptionDependency;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import jdk.vm.ci.code.InstalledCode;

final class AuxiliaryCodeReplacer implements AuxiliaryImageObjectReplacer {

    /**
     * Arrays owned by the state; `epilogue` swaps in their contents late, through `replaceLate`,
     * from the collected lists.
     */
    private final AuxiliaryCodeHandle[] codeHandles;
    private final List<AuxiliaryCodeHandle> installedHandles = new ArrayList<>();
    private final AuxiliaryImageCodeObserver[] codeObservers;
    private final List<AuxiliaryImageCodeObserver> observerList = new ArrayList<>();

    AuxiliaryCodeReplacer(AuxiliaryImageState state) {
        this.codeHandles = state.codes;
        this.codeObservers = state.codeObservers;
    }

    @Override
    public Object replace(Object o, AuxiliaryImageObjectReplacer.Access access) {
        if (o instanceof SubstrateInstalledCode) {
            if (!AuxiliaryCodeHandle.isSupportedInCurrentImage()) {
                throw new UnsupportedFeatureException("Installed code not supported: runtime compilation not available");
            }
            SubstrateInstalledCode code = (SubstrateInstalledCode) o;
            // `select` is the static factory declared on `AuxiliaryCodeHandle`, reached here
            // through its subtype.
            AuxiliaryCodeHandle handle = InstalledAuxiliaryCode.select(code, access);
            ((AuxiliaryImageBuilder.ReferenceAccess2) access).recordReplacement(handle, code, false);
            installedHandles.add(handle);
        } else if (o instanceof InstalledCode) {
            // Only `SubstrateInstalledCode` can be turned into a handle, so any other
            // `InstalledCode` kind stops the build here.
            throw new UnsupportedFeatureException("Not supported: object subclassing InstalledCode, but not implementing SubstrateInstalledCode");
        }
        // This is deliberately not an else branch: an object that is both installed code and an
        // observer is recorded in both lists.
        if (o instanceof AuxiliaryImageCodeObserver) {
            observerList.add((AuxiliaryImageCodeObserver) o);
        }
        return o;
    }

    @Override
    public void epilogue(EpilogueAccess access) {
        // `List.sort` is stable, so this moves handles whose code is an
        // `OptimizedAssumptionDependency` after all others and keeps the encounter order within
        // each group; for example, [dep, plain, dep] becomes [plain, dep, dep].
        installedHandles.sort(Comparator.comparing(handle -> handle.installedCode instanceof OptimizedAssumptionDependency ? 1 : 0));
        access.replaceLate(codeHandles, installedHandles.toArray(new AuxiliaryCodeHandle[0]));
        access.replaceLate(codeObservers, observerList.toArray(new AuxiliaryImageCodeObserver[0]));
    }
}
