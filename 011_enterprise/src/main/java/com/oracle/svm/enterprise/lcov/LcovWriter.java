package com.oracle.svm.enterprise.lcov;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Utility class for writing a LCOV trace file.
 */
public class LcovWriter implements AutoCloseable {
    private static final String TN_PREFIX = "TN:";
    private static final String SF_PREFIX = "SF:";
    private static final String VER_PREFIX = "VER:";
    private static final String FN_PREFIX = "FN:";
    private static final String FNDA_PREFIX = "FNDA:";
    private static final String FNF_PREFIX = "FNF:";
    private static final String FNH_PREFIX = "FNH:";
    private static final String BRDA_PREFIX = "BRDA:";
    private static final String BRF_PREFIX = "BRF:";
    private static final String BRH_PREFIX = "BRH:";
    private static final String DA_PREFIX = "DA:";
    private static final String LF_PREFIX = "LF:";
    private static final String LH_PREFIX = "LH:";
    private static final String END_OF_RECORD = "end_of_record";
    private static final String COMMA = ",";
    /**
     * Lines end with the platform separator, so the same trace written on Windows uses CRLF.
     */
    private static final String NEWLINE = System.lineSeparator();

    private final Writer writer;

    public LcovWriter(Path path, OpenOption... options) throws IOException {
        // Output is always UTF-8 and buffered; nothing reaches the file until flush or close.
        writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8, options);
    }

    /**
     * {@code TN} (Test Name) stands for name of the test. If none is set, an empty label is used.
     */
    public void writeTestName(String name) throws IOException {
        writer.append(TN_PREFIX);
        // A null name still writes the "TN:" line, with an empty label.
        if (name != null) {
            writer.append(name);
        }
        writer.append(NEWLINE);
    }

    /**
     * {@code SF} (Source File) stands for full path to the source file.
     */
    public void writeSourceFile(String path) throws IOException {
        Objects.requireNonNull(path);
        writer.append(SF_PREFIX).append(path).append(NEWLINE);
    }

    /**
     * {@code VER} (Version) contains the version of the source code file.
     */
    public void writeVersion(String version) throws IOException {
        Objects.requireNonNull(version);
        writer.append(VER_PREFIX).append(version).append(NEWLINE);
    }

    /**
     * {@code FN} (Function) configures the name of the function named {@code name} that starts at
     * the line {@code line}.
     */
    public void writeFunction(int line, String name) throws IOException {
        Objects.requireNonNull(name);
        writer.append(FN_PREFIX).append(Integer.toString(line)).append(COMMA).append(name).append(NEWLINE);
    }

    /**
     * Writes the FN form that gives both the start and the end line, for example "FN:10,20,foo".
     */
    public void writeFunctionWithLines(int start, int end, String name) throws IOException {
        Objects.requireNonNull(name);
        writer.append(FN_PREFIX).append(Integer.toString(start)).append(COMMA).append(Integer.toString(end)).append(COMMA).append(name).append(NEWLINE);
    }

    /**
     * {@code FNDA} (Function Data) configures the call count {@code count} of the function with the
     * given name {@code funcName}.
     */
    public void writeFunctionCount(long count, String funcName) throws IOException {
        Objects.requireNonNull(funcName);
        writer.append(FNDA_PREFIX).append(Long.toString(count)).append(COMMA).append(funcName).append(NEWLINE);
    }

    /**
     * {@code FNF} (Functions Found) is the total number of instrumented functions found.
     */
    public void writeFunctionsFound(int functionsFound) throws IOException {
        writer.append(FNF_PREFIX).append(Integer.toString(functionsFound)).append(NEWLINE);
    }

    /**
     * {@code FNH} (Functions Hit) is the total number of instrumented functions that were hit
     * during the test.
     */
    public void writeFunctionsHit(int functionsHit) throws IOException {
        writer.append(FNH_PREFIX).append(Integer.toString(functionsHit)).append(NEWLINE);
    }

    /**
     * {@code BRDA} (Branch Data) reports a branch by its line, block and branch number, followed by
     * the number of times the branch was taken. A count of zero or less is written as a dash.
     */
    public void writeBranch(int line, int block, int branch, int taken) throws IOException {
        // Produces for example "BRDA:12,0,1,3", or "BRDA:12,0,1,-" when taken is 0.
        writer.append(BRDA_PREFIX)
                .append(Integer.toString(line)).append(COMMA)
                .append(Integer.toString(block)).append(COMMA)
                .append(Integer.toString(branch)).append(COMMA)
                .append(taken > 0 ? Integer.toString(taken) : "-")
                .append(NEWLINE);
    }

    /**
     * Puts an exception marker, "e" or nothing, directly before the block number, for example
     * "BRDA:12,e0,1,-".
     */
    public void writeBranchWithTaken(boolean exception, int line, int block, int branch, int taken) throws IOException {
        writer.append(BRDA_PREFIX)
                .append(Integer.toString(line)).append(COMMA)
                .append(exception ? "e" : "")
                .append(Integer.toString(block)).append(COMMA)
                .append(Integer.toString(branch)).append(COMMA)
                .append(taken > 0 ? Integer.toString(taken) : "-")
                .append(NEWLINE);
    }

    /**
     * {@code BRF} (Branches Found) is the total number of conditional branches found.
     */
    public void writeBranchesFound(int branchesFound) throws IOException {
        writer.append(BRF_PREFIX).append(Integer.toString(branchesFound)).append(NEWLINE);
    }

    /**
     * {@code BRH} (Branches Hit) is the total number of conditional branches found that were hit
     * during the test.
     */
    public void writeBranchesHit(int branchesHit) throws IOException {
        writer.append(BRH_PREFIX).append(Integer.toString(branchesHit)).append(NEWLINE);
    }

    /**
     * {@code DA} (Line Data) contains the line number and the number of times the line has been
     * executed (count). Optionally, a checksum of the line can be added.
     */
    public void writeLineCount(int line, long count) throws IOException {
        writer.append(DA_PREFIX).append(Integer.toString(line)).append(COMMA).append(Long.toString(count)).append(NEWLINE);
    }

    public void writeLineCountWithChecksum(int line, long count, String checksum) throws IOException {
        // With a null checksum the line is the same as writeLineCount produces.
        writer.append(DA_PREFIX).append(Integer.toString(line)).append(COMMA).append(Long.toString(count));
        if (checksum != null) {
            writer.append(COMMA).append(checksum);
        }
        writer.append(NEWLINE);
    }

    /**
     * {@code LF} (Lines Found) specifies the number of instrumented lines found in the file.
     */
    public void writeLinesFound(int linesFound) throws IOException {
        writer.append(LF_PREFIX).append(Integer.toString(linesFound)).append(NEWLINE);
    }

    /**
     * {@code LH} (Lines Hit) is the total number of instrumented code lines hit during the test.
     */
    public void writeLinesHit(int linesHit) throws IOException {
        writer.append(LH_PREFIX).append(Integer.toString(linesHit)).append(NEWLINE);
    }

    /**
     * {@code END_OF_RECORD} (end of record) ends the tracefile information for one source file.
     */
    public void endRecord() throws IOException {
        // Each source file record must end with this line, after its SF and data lines.
        writer.append(END_OF_RECORD).append(NEWLINE);
    }

    public void flush() throws IOException {
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        // Closing the writer also flushes what is still buffered.
        writer.close();
    }
}
