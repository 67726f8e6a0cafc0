package com.oracle.svm.enterprise.lcov;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LcovWriterTest {

    @Test
    void writesOneSourceFileRecord(@TempDir Path dir) throws Exception {
        Path trace = dir.resolve("coverage.info");
        try (LcovWriter writer = new LcovWriter(trace)) {
            writer.writeTestName(null);
            writer.writeSourceFile("/src/Foo.java");
            writer.writeFunction(10, "Foo.bar");
            writer.writeFunctionCount(5, "Foo.bar");
            writer.writeFunctionsFound(1);
            writer.writeFunctionsHit(1);
            writer.writeBranch(12, 0, 1, 3);
            writer.writeBranch(12, 0, 2, 0);
            writer.writeBranchWithTaken(true, 14, 0, 0, 0);
            writer.writeBranchesFound(3);
            writer.writeBranchesHit(1);
            writer.writeLineCount(11, 5);
            writer.writeLineCountWithChecksum(12, 0, null);
            writer.writeLineCountWithChecksum(13, 2, "abc");
            writer.writeLinesFound(3);
            writer.writeLinesHit(2);
            writer.endRecord();
        }
        assertEquals(List.of("TN:", "SF:/src/Foo.java", "FN:10,Foo.bar", "FNDA:5,Foo.bar", "FNF:1", "FNH:1",
                        "BRDA:12,0,1,3", "BRDA:12,0,2,-", "BRDA:e,14,0,0,-", "BRF:3", "BRH:1",
                        "DA:11,5", "DA:12,0", "DA:13,2,abc", "LF:3", "LH:2", "end_of_record"),
                        Files.readAllLines(trace));
    }
}
