package com.oracle.svm.enterprise.truffle;

import java.util.function.BooleanSupplier;

/**
 * Conditions of the substitutions of Truffle's object layout.
 */
final class TruffleLayoutFilters {

    /** Holds when the enterprise object layout of Truffle is on the image's class path. */
    static final class EnterpriseLayoutCondition implements BooleanSupplier {
        @Override
        public boolean getAsBoolean() {
            try {
                // false: the class is only looked up, not initialized, so its static initializers
                // do not run here.
                Class.forName("com.oracle.truffle.object.enterprise.EnterpriseLayout", false, Thread.currentThread().getContextClassLoader());
                return true;
            } catch (ClassNotFoundException e) {
                // A missing class only means that the condition does not hold.
                return false;
            }
        }
    }
}
