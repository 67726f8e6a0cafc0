package com.oracle.svm.enterprise.gc.g1;

import com.oracle.svm.core.heap.FillerObject;
import com.oracle.svm.core.hub.DynamicHub;
import com.oracle.svm.hosted.FeatureImpl;

/**
 * What the native G1 library needs of the image beyond the fields FieldRegistry lists: the classes
 * whose hubs AllocationState hands it when the heap is created.
 */
public final class G1Registrations {
    private G1Registrations() {
    }

    /**
     * These classes are registered as used so that the analysis keeps them, since the library
     * receives their hubs even when no Java code reaches them.
     */
    public static void registerForAnalysis(FeatureImpl.BeforeAnalysisAccessImpl access) {
        for (Class<?> c : new Class<?>[]{DynamicHub.class, FillerObject.class, int[].class, String.class, System.class}) {
            access.registerAsUsed(c);
        }
    }
}
