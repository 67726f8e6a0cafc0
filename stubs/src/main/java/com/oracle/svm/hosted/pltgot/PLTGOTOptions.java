// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.pltgot;

import jdk.graal.compiler.options.OptionKey;
import org.graalvm.collections.EconomicMap;

public class PLTGOTOptions {

    public static class EnablePLTGOT {

        /**
         * Ignored here, so getValue stays false; the builder's option takes the value.
         */
        public static void update(EconomicMap arg0, boolean arg1) {
        }

        public static boolean getValue() {
            return false;
        }
    }
}
