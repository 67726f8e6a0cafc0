/*
 * Hotness categories ordered hottest first, plus the callback that attaches one with its call
 * count.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

public interface AnalysisMethodLabel {
    enum MethodHotnessCategory {
        HOT(0),
        REGULAR(1),
        COLD(2);

        private final int value;

        MethodHotnessCategory(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Compares declaration order, not value: HOT is hotter than REGULAR and COLD, and
         * reordering the constants changes this result.
         */
        public boolean hotterThan(MethodHotnessCategory otherLabel) {
            return this.compareTo(otherLabel) < 0;
        }
    }

    void setLabel(MethodHotnessCategory label, long callCount);
}
