/*
 * Writes an LCOV trace file one line at a time: each method appends a fixed tag, comma-separated
 * fields and the platform line separator to a UTF-8 buffered writer. The order of calls sets the
 * record structure, normally the test name and source file first, then function, branch and line
 * entries with their found and hit totals, and writeEndOfRecord last. Output is buffered, so it
 * reaches the file only on flush or close, and the writer must be closed to release the file.
 */
package com.oracle.svm.enterprise.buildreport.lcov;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.Objects;

public class LcovWriter implements AutoCloseable {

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
     * Taken from the running platform, so lines end with \r\n on Windows and \n elsewhere.
     */
    private static final String LINE_SEPARATOR = System.lineSeparator();

    private final Writer writer;

    /**
     * Options are passed to Files.newBufferedWriter. With none given, it creates the file or
     * truncates an existing one, and open failures surface here as IOException.
     */
    public LcovWriter(Path path, OpenOption... options) throws IOException {
        this.writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8, options);
    }

    /**
     * A null name still writes the tag, giving a bare TN: line.
     */
    public void writeTestName(String name) throws IOException {
        this.writer.append(TEST_NAME);
        if (name != null) {
            this.writer.append(name);
        }
        this.writer.append(LINE_SEPARATOR);
    }

    public void writeSourceFile(String path) throws IOException {
        Objects.requireNonNull(path);
        this.writer.append(SOURCE_FILE).append(path).append(LINE_SEPARATOR);
    }

    public void writeVersion(String version) throws IOException {
        Objects.requireNonNull(version);
        this.writer.append(VERSION).append(version).append(LINE_SEPARATOR);
    }

    public void writeFunction(int startLine, String function) throws IOException {
        Objects.requireNonNull(function);
        // For startLine 10 and function main this writes FN:10,main.
        writer.append(FUNCTION).append(Integer.toString(startLine)).append(SEPARATOR).append(function).append(LINE_SEPARATOR);
    }

    /**
     * Adds the end line as a second field, e.g. FN:10,25,main.
     */
    public void writeFunctionWithLine(int startLine, int endLine, String function) throws IOException {
        Objects.requireNonNull(function);
        writer.append(FUNCTION).append(Integer.toString(startLine)).append(SEPARATOR).append(Integer.toString(endLine)).append(SEPARATOR).append(function)
                        .append(LINE_SEPARATOR);
    }

    public void writeFunctionData(long count, String function) throws IOException {
        Objects.requireNonNull(function);
        writer.append(FUNCTION_DATA).append(Long.toString(count)).append(SEPARATOR).append(function).append(LINE_SEPARATOR);
    }

    public void writeFunctionsFound(int count) throws IOException {
        writer.append(FUNCTIONS_FOUND).append(Integer.toString(count)).append(LINE_SEPARATOR);
    }

    public void writeFunctionsHit(int count) throws IOException {
        writer.append(FUNCTIONS_HIT).append(Integer.toString(count)).append(LINE_SEPARATOR);
    }

    /**
     * A taken count of zero or below is written as a dash. So writeBranch(12, 0, 1, 0) gives
     * BRDA:12,0,1,- and a count of 3 gives BRDA:12,0,1,3.
     */
    public void writeBranch(int line, int block, int branch, int taken) throws IOException {
        writer.append(BRANCH_DATA).append(Integer.toString(line)).append(SEPARATOR).append(Integer.toString(block)).append(SEPARATOR).append(Integer.toString(branch)).append(SEPARATOR)
                        .append(taken > 0 ? Integer.toString(taken) : "-").append(LINE_SEPARATOR);
    }

    /**
     * For example, writeBranchWithFlag(true, 12, 0, 1, 3) gives BRDA:12,e0,1,3. Counts of zero or
     * below become a dash as in writeBranch.
     */
    public void writeBranchWithFlag(boolean e, int line, int block, int branch, int taken) throws IOException {
        // The flag goes before the block number: "e" when it is set, nothing when it is not.
        writer.append(BRANCH_DATA).append(Integer.toString(line)).append(SEPARATOR).append(e ? "e" : "").append(Integer.toString(block)).append(SEPARATOR)
                        .append(Integer.toString(branch)).append(SEPARATOR).append(taken > 0 ? Integer.toString(taken) : "-").append(LINE_SEPARATOR);
    }

    public void writeBranchesFound(int count) throws IOException {
        writer.append(BRANCHES_FOUND).append(Integer.toString(count)).append(LINE_SEPARATOR);
    }

    public void writeBranchesHit(int count) throws IOException {
        writer.append(BRANCHES_HIT).append(Integer.toString(count)).append(LINE_SEPARATOR);
    }

    public void writeLine(int line, long count) throws IOException {
        writer.append(LINE_DATA).append(Integer.toString(line)).append(SEPARATOR).append(Long.toString(count)).append(LINE_SEPARATOR);
    }

    /**
     * With a null checksum the line matches writeLine, e.g. DA:7,5. Otherwise the checksum follows
     * as a third field, e.g. DA:7,5,abc.
     */
    public void writeLineWithChecksum(int line, long count, String checksum) throws IOException {
        writer.append(LINE_DATA).append(Integer.toString(line)).append(SEPARATOR).append(Long.toString(count));
        if (checksum != null) {
            writer.append(SEPARATOR).append(checksum);
        }
        writer.append(LINE_SEPARATOR);
    }

    public void writeLinesFound(int count) throws IOException {
        writer.append(LINES_FOUND).append(Integer.toString(count)).append(LINE_SEPARATOR);
    }

    public void writeLinesHit(int count) throws IOException {
        writer.append(LINES_HIT).append(Integer.toString(count)).append(LINE_SEPARATOR);
    }

    /**
     * Closes the record opened by the preceding source-file line; one file may hold several such
     * records.
     */
    public void writeEndOfRecord() throws IOException {
        writer.append(END_OF_RECORD).append(LINE_SEPARATOR);
    }

    public void flush() throws IOException {
        this.writer.flush();
    }

    /**
     * Closing the buffered writer flushes pending output and closes the file. Any write after that
     * throws IOException.
     */
    @Override
    public void close() throws IOException {
        this.writer.close();
    }
}
