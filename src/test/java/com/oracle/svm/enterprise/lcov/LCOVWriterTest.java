/*
 * Writes one LCOV tracefile record through LCOVWriter and compares the file line by line with the
 * expected text, covering the test name, source file, function, function hit, branch, line and
 * summary entries.
 */
package com.oracle.svm.enterprise.lcov;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LCOVWriterTest {
    @Test
    void writesOneRecordOfATracefile(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("coverage.info");
        // The file is read only after try-with-resources has closed the writer.
        try (LCOVWriter writer = new LCOVWriter(file)) {
            writer.appendTestName("run");
            writer.appendSourceFile("a/Main.java");
            writer.appendFunction(3, 9, "main");
            writer.appendFunctionData(2, "main");
            // A taken count of 0 is written as -, as the expected BRDA:5,0,1,- shows.
            writer.appendBranchData(5, 0, 1, 0);
            // With the leading true the block number gets an e prefix, giving BRDA:6,e0,0,4.
            writer.appendBranchData(true, 6, 0, 0, 4);
            // A null checksum leaves the DA entry with just the line and the count.
            writer.appendLineData(5, 2, null);
            writer.appendLinesFound(1);
            writer.appendEndOfRecord();
        }
        assertEquals(List.of("TN:run", "SF:a/Main.java", "FN:3,9,main", "FNDA:2,main", "BRDA:5,0,1,-", "BRDA:6,e0,0,4", "DA:5,2", "LF:1", "end_of_record"),
                        Files.readAllLines(file));
    }
}
