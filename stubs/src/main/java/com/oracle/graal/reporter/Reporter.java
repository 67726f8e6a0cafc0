// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.reporter;

import java.nio.file.Path;

public class Reporter {

    public static void generate(Report arg0, Path arg1) throws ReportGenerationError {
    }

    public static class ReportGenerationError extends Exception {
    }
}
