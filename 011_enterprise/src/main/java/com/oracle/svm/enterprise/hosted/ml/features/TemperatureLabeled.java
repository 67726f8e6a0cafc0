/*
 * Defines a three-level temperature label and how the levels compare. Values 0 to 2 follow the
 * declaration order from HOT to COLD.
 */
package com.oracle.svm.enterprise.hosted.ml.features;

public interface TemperatureLabeled {
    enum Temperature {
        HOT(0),
        REGULAR(1),
        COLD(2);

        private final int value;

        Temperature(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Compares by declaration order, so HOT is hotter than REGULAR and COLD is hotter than
         * nothing.
         */
        public boolean isHotterThan(Temperature temperature) {
            return compareTo(temperature) < 0;
        }

        /**
         * Needs the exact constant name, such as "COLD". Any other string makes Enum.valueOf throw
         * IllegalArgumentException.
         */
        public static Temperature parse(String name) {
            return Enum.valueOf(Temperature.class, name);
        }
    }

    void setLabel(Temperature temperature, long temperatureCount);
}
