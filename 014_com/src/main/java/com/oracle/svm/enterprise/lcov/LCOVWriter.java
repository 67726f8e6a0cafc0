/*
 * Writes LCOV tracefile lines to a UTF-8 buffered writer opened on a path. Each append method
 * emits exactly one line, made of a tag, its comma-separated fields and the platform line
 * separator. The caller decides the order of records; the class neither checks record structure
 * nor computes totals, so found and hit counts are written exactly as passed. Output reaches the
 * file only on flush or close, and close also releases the file.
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
 * Thread-unsafe class for writing the LCOV tracefile format.
 */
public class LCOVWriter implements AutoCloseable {
    private static final String TEST_NAME = "TN:";
    private static final String SOURCE_FILE = "SF:";
    private static final String VERSION = "VER:";
    private static final String FUNCTION = "FN:";
    private static final String FUNCTION_DATA = "FNDA:";
    private static final String FUNCTIONS_FOUND = "FNF:";
    private static final String FUNCTIONS_HIT = "FNH:";
    private static final String BRANCH_DATA = "BRDA:";
    private static final String BRANCHES_FOUND = "BRF:";
    private static final String BRANCHES_HIT = "BRH:";
    private static final String LINE_DATA = "DA:";
    private static final String LINES_FOUND = "LF:";
    private static final String LINES_HIT = "LH:";
    private static final String END_OF_RECORD = "end_of_record";
    private static final String SEPARATOR = ",";
    /**
     * Platform dependent, so the same calls give "\n" line endings on Unix-like systems and "\r\n"
     * on Windows.
     */
    private static final String LINE_SEPARATOR = System.lineSeparator();

    private final Writer writer;

    public LCOVWriter(Path path, OpenOption... options) throws IOException {
        // The options go straight to Files.newBufferedWriter; with none given, the file is created
        // or truncated before writing.
        this.writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8, options);
    }

    /**
     * A null name still writes a bare "TN:" line instead of throwing, unlike the other methods
     * that take strings.
     */
    public void appendTestName(String testName) throws IOException {
        writer.append(TEST_NAME);
        if (testName != null) {
            writer.append(testName);
        }
        writer.append(LINE_SEPARATOR);
    }

    public void appendSourceFile(String sourcePath) throws IOException {
        // The null check runs before anything is appended, so a rejected call leaves no partial
        // line in the output.
        Objects.requireNonNull(sourcePath);
        writer.append(SOURCE_FILE).append(sourcePath).append(LINE_SEPARATOR);
    }

    public void appendVersion(String versionId) throws IOException {
        Objects.requireNonNull(versionId);
        writer.append(VERSION).append(versionId).append(LINE_SEPARATOR);
    }

    /**
     * For example, (12, "foo") writes "FN:12,foo".
     */
    public void appendFunction(int startLineNumber, String functionName) throws IOException {
        Objects.requireNonNull(functionName);
        writer.append(FUNCTION)
                .append(Integer.toString(startLineNumber))
                .append(SEPARATOR)
                .append(functionName)
                .append(LINE_SEPARATOR);
    }

    /**
     * For example, (12, 20, "foo") writes "FN:12,20,foo", with the end line between the start line
     * and the name.
     */
    public void appendFunction(int startLineNumber, int endLineNumber, String functionName) throws IOException {
        Objects.requireNonNull(functionName);
        writer.append(FUNCTION)
                .append(Integer.toString(startLineNumber)).append(SEPARATOR)
                .append(Integer.toString(endLineNumber)).append(SEPARATOR)
                .append(functionName)
                .append(LINE_SEPARATOR);
    }

    /**
     * The count is a long, so large totals are written without int overflow; (3, "foo") writes
     * "FNDA:3,foo".
     */
    public void appendFunctionData(long executionCount, String functionName) throws IOException {
        Objects.requireNonNull(functionName);
        writer.append(FUNCTION_DATA)
                .append(Long.toString(executionCount))
                .append(SEPARATOR)
                .append(functionName)
                .append(LINE_SEPARATOR);
    }

    public void appendFunctionsFound(int count) throws IOException {
        writer.append(FUNCTIONS_FOUND)
                .append(Integer.toString(count))
                .append(LINE_SEPARATOR);
    }

    public void appendFunctionsHit(int count) throws IOException {
        writer.append(FUNCTIONS_HIT)
                .append(Integer.toString(count))
                .append(LINE_SEPARATOR);
    }

    /**
     * A taken count of zero or less is written as "-", so (10, 0, 1, 0) gives "BRDA:10,0,1,-" and
     * (10, 0, 1, 3) gives "BRDA:10,0,1,3".
     */
    public void appendBranchData(int lineNumber, int block, int branch, int taken) throws IOException {
        writer.append(BRANCH_DATA)
                .append(Integer.toString(lineNumber)).append(SEPARATOR)
                .append(Integer.toString(block)).append(SEPARATOR)
                .append(Integer.toString(branch)).append(SEPARATOR)
                .append(taken > 0 ? Integer.toString(taken) : "-")
                .append(LINE_SEPARATOR);
    }

    /**
     * An exception branch gets an "e" before the block number, as in "BRDA:10,e0,1,3"; without the
     * tag the output is the same as the four-argument form, "BRDA:10,0,1,3".
     */
    public void appendBranchData(boolean exceptionTag, int lineNumber, int block, int branch, int taken) throws IOException {
        writer.append(BRANCH_DATA)
                .append(Integer.toString(lineNumber)).append(SEPARATOR)
                .append(exceptionTag ? "e" : "").append(Integer.toString(block)).append(SEPARATOR)
                .append(Integer.toString(branch)).append(SEPARATOR)
                .append(taken > 0 ? Integer.toString(taken) : "-")
                .append(LINE_SEPARATOR);
    }

    public void appendBranchesFound(int count) throws IOException {
        writer.append(BRANCHES_FOUND)
                .append(Integer.toString(count))
                .append(LINE_SEPARATOR);
    }

    public void appendBranchesHit(int count) throws IOException {
        writer.append(BRANCHES_HIT)
                .append(Integer.toString(count))
                .append(LINE_SEPARATOR);
    }

    /**
     * For example, (7, 42) writes "DA:7,42".
     */
    public void appendLineData(int lineNumber, long executionCount) throws IOException {
        writer.append(LINE_DATA)
                .append(Integer.toString(lineNumber)).append(SEPARATOR)
                .append(Long.toString(executionCount))
                .append(LINE_SEPARATOR);
    }

    public void appendLineData(int lineNumber, long executionCount, String checkSum) throws IOException {
        writer.append(LINE_DATA)
                .append(Integer.toString(lineNumber)).append(SEPARATOR)
                .append(Long.toString(executionCount));
        // A null checksum drops the third field, so the line matches the two-argument form
        // exactly.
        if (checkSum != null) {
            writer.append(SEPARATOR).append(checkSum);
        }
        writer.append(LINE_SEPARATOR);
    }

    public void appendLinesFound(int count) throws IOException {
        writer.append(LINES_FOUND)
                .append(Integer.toString(count))
                .append(LINE_SEPARATOR);
    }

    public void appendLinesHit(int count) throws IOException {
        writer.append(LINES_HIT)
                .append(Integer.toString(count))
                .append(LINE_SEPARATOR);
    }

    /**
     * The marker takes no colon or fields; it closes the section that the caller opened with a
     * source file line.
     */
    public void appendEndOfRecord() throws IOException {
        writer.append(END_OF_RECORD)
                .append(LINE_SEPARATOR);
    }

    public void flush() throws IOException {
        // Pushes buffered text to the file without closing it, so more records can still be
        // appended afterwards.
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        // Closing the buffered writer flushes it first; any append after this throws IOException.
        writer.close();
    }
}
