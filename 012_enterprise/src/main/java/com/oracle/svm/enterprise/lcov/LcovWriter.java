/*
 * Emits an LCOV tracefile line by line. Each write method appends one tag-prefixed line ending in
 * the platform line separator, and endRecord closes a record. The class holds no state besides the
 * buffered UTF-8 writer and checks no call order. Callers must therefore issue lines in the
 * sequence the LCOV format expects: a source file line, then function, branch and line data with
 * their totals, then end_of_record. Output stays in the buffer until flush or close, so use
 * try-with-resources to let close flush and release the file.
 */
package com.oracle.svm.enterprise.lcov;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Writes LCOV coverage records.
 */
public class LcovWriter implements AutoCloseable {

    private static final String TEST_NAME_PREFIX = "TN:";
    private static final String SOURCE_FILE_PREFIX = "SF:";
    private static final String VERSION_PREFIX = "VER:";
    private static final String FUNCTION_PREFIX = "FN:";
    private static final String FUNCTION_DATA_PREFIX = "FNDA:";
    private static final String FUNCTIONS_FOUND_PREFIX = "FNF:";
    private static final String FUNCTIONS_HIT_PREFIX = "FNH:";
    private static final String BRANCH_PREFIX = "BRDA:";
    private static final String BRANCHES_FOUND_PREFIX = "BRF:";
    private static final String BRANCHES_HIT_PREFIX = "BRH:";
    private static final String LINE_DATA_PREFIX = "DA:";
    private static final String LINES_FOUND_PREFIX = "LF:";
    private static final String LINES_HIT_PREFIX = "LH:";
    private static final String END_OF_RECORD = "end_of_record";
    private static final String SEPARATOR = ",";
    /**
     * Taken from the host, so the file gets \r\n on Windows and \n elsewhere.
     */
    private static final String LINE_SEPARATOR = System.lineSeparator();

    private final Writer writer;

    /**
     * With no options, Files.newBufferedWriter creates the file or truncates an existing one; pass
     * options such as APPEND to change that.
     */
    public LcovWriter(Path outputFile, OpenOption... options) throws IOException {
        writer = Files.newBufferedWriter(outputFile, StandardCharsets.UTF_8, options);
    }

    /**
     * A null name still writes the bare TN: line.
     */
    public void writeTestName(String name) throws IOException {
        writer.append(TEST_NAME_PREFIX);
        if (name != null) {
            writer.append(name);
        }
        writer.append(LINE_SEPARATOR);
    }

    public void writeSourceFile(String path) throws IOException {
        // The null check runs before anything is appended, so a null path throws without leaving a
        // partial line.
        Objects.requireNonNull(path);
        writer.append(SOURCE_FILE_PREFIX).append(path).append(LINE_SEPARATOR);
    }

    public void writeVersion(String version) throws IOException {
        Objects.requireNonNull(version);
        writer.append(VERSION_PREFIX).append(version).append(LINE_SEPARATOR);
    }

    public void writeFunction(int lineNumber, String name) throws IOException {
        Objects.requireNonNull(name);
        writer.append(FUNCTION_PREFIX).append(Integer.toString(lineNumber)).append(SEPARATOR).append(name).append(LINE_SEPARATOR);
    }

    /**
     * Example: writeFunctionWithEnd(10, 24, "run") writes FN:10,24,run.
     */
    public void writeFunctionWithEnd(int startLine, int endLine, String name) throws IOException {
        Objects.requireNonNull(name);
        writer.append(FUNCTION_PREFIX).append(Integer.toString(startLine)).append(SEPARATOR)
                        .append(Integer.toString(endLine)).append(SEPARATOR).append(name).append(LINE_SEPARATOR);
    }

    public void writeFunctionData(long executionCount, String name) throws IOException {
        Objects.requireNonNull(name);
        writer.append(FUNCTION_DATA_PREFIX).append(Long.toString(executionCount)).append(SEPARATOR).append(name).append(LINE_SEPARATOR);
    }

    /**
     * Totals are written as given; nothing checks them against the FN, BRDA or DA lines already
     * emitted.
     */
    public void writeFunctionsFound(int numFunctions) throws IOException {
        writer.append(FUNCTIONS_FOUND_PREFIX).append(Integer.toString(numFunctions)).append(LINE_SEPARATOR);
    }

    public void writeFunctionsHit(int numHit) throws IOException {
        writer.append(FUNCTIONS_HIT_PREFIX).append(Integer.toString(numHit)).append(LINE_SEPARATOR);
    }

    /**
     * A count of zero or less is written as '-'. For example, writeBranch(12, 0, 1, 0) gives
     * BRDA:12,0,1,- while a count of 5 gives BRDA:12,0,1,5.
     */
    public void writeBranch(int lineNumber, int blockNumber, int branchNumber, int taken) throws IOException {
        writer.append(BRANCH_PREFIX).append(Integer.toString(lineNumber)).append(SEPARATOR).append(Integer.toString(blockNumber)).append(SEPARATOR)
                        .append(Integer.toString(branchNumber)).append(SEPARATOR).append(taken > 0 ? Integer.toString(taken) : "-").append(LINE_SEPARATOR);
    }

    /**
     * When exception is true the block number is prefixed with "e", giving "BRDA:line,eblock,...";
     * otherwise the layout matches writeBranch's.
     */
    public void writeBranchTaken(boolean exception, int lineNumber, int blockNumber, int branchNumber, int taken) throws IOException {
        // Example: writeBranchTaken(true, 5, 2, 0, 3) gives BRDA:5,e2,0,3; a taken count of 0
        // writes '-' as in writeBranch.
        writer.append(BRANCH_PREFIX).append(Integer.toString(lineNumber)).append(SEPARATOR).append(exception ? "e" : "")
                        .append(Integer.toString(blockNumber)).append(SEPARATOR).append(Integer.toString(branchNumber)).append(SEPARATOR)
                        .append(taken > 0 ? Integer.toString(taken) : "-").append(LINE_SEPARATOR);
    }

    public void writeBranchesFound(int numBranches) throws IOException {
        writer.append(BRANCHES_FOUND_PREFIX).append(Integer.toString(numBranches)).append(LINE_SEPARATOR);
    }

    public void writeBranchesHit(int numHit) throws IOException {
        writer.append(BRANCHES_HIT_PREFIX).append(Integer.toString(numHit)).append(LINE_SEPARATOR);
    }

    public void writeLineData(int lineNumber, long executionCount) throws IOException {
        writer.append(LINE_DATA_PREFIX).append(Integer.toString(lineNumber)).append(SEPARATOR).append(Long.toString(executionCount)).append(LINE_SEPARATOR);
    }

    /**
     * With a null checksum the output is the same as writeLineData, e.g. DA:7,3; otherwise it
     * becomes DA:7,3,checksum.
     */
    public void writeLineDataWithChecksum(int lineNumber, long executionCount, String checksum) throws IOException {
        writer.append(LINE_DATA_PREFIX).append(Integer.toString(lineNumber)).append(SEPARATOR).append(Long.toString(executionCount));
        if (checksum != null) {
            writer.append(SEPARATOR).append(checksum);
        }
        writer.append(LINE_SEPARATOR);
    }

    public void writeLinesFound(int numLines) throws IOException {
        writer.append(LINES_FOUND_PREFIX).append(Integer.toString(numLines)).append(LINE_SEPARATOR);
    }

    public void writeLinesHit(int numHit) throws IOException {
        writer.append(LINES_HIT_PREFIX).append(Integer.toString(numHit)).append(LINE_SEPARATOR);
    }

    /**
     * Ends the current record; lines written after it start a new one.
     */
    public void endRecord() throws IOException {
        writer.append(END_OF_RECORD).append(LINE_SEPARATOR);
    }

    public void flush() throws IOException {
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
