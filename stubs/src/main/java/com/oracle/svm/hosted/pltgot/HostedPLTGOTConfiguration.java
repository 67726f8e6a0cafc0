// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.pltgot;

import com.oracle.svm.core.meta.SharedMethod;

public class HostedPLTGOTConfiguration {
    private final GOTEntryAllocator gotEntryAllocator = new GOTEntryAllocator();
    private MethodAddressResolutionSupport methodAddressResolutionSupport;

    public GOTEntryAllocator getGOTEntryAllocator() {
        return gotEntryAllocator;
    }

    /** The support that decides how methods are called and resolved through the GOT. */
    public void initializeMethodAddressResolutionSupport(MethodAddressResolutionSupport support) {
        this.methodAddressResolutionSupport = support;
    }

    public MethodAddressResolutionSupport getMethodAddressResolutionSupport() {
        return methodAddressResolutionSupport;
    }

    public static HostedPLTGOTConfiguration singleton() {
        return org.graalvm.nativeimage.ImageSingletons.lookup(HostedPLTGOTConfiguration.class);
    }

    /** Whether the call from the caller to the callee goes through the PLT and GOT. */
    public boolean shouldCallViaPLTGOT(SharedMethod caller, SharedMethod callee) {
        // Always false here; the builder asks the resolution support.
        return canBeCalledViaPLTGOT(callee);
    }

    public static boolean canBeCalledViaPLTGOT(SharedMethod arg0) {
        return false;
    }
}
