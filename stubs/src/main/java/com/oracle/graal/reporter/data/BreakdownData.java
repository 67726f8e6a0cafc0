// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.reporter.data;

import java.util.List;

public class BreakdownData {
    public BreakdownData(String arg0, String arg1, String arg2, List arg3, String arg4, List arg5, List arg6, int arg7) {
    }


    public static class BreakdownType {
        public BreakdownType() {
        }

        public BreakdownType(String arg0, String arg1) {
        }

    }

    public static class ExpertBreakdownType extends BreakdownType {
        public ExpertBreakdownType() {
        }

        public ExpertBreakdownType(String arg0, String arg1) {
        }

    }
}
