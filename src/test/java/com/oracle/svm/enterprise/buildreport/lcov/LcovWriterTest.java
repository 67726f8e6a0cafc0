package com.oracle.svm.enterprise.buildreport.lcov;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LcovWriterTest {

    @Test
    void writesTwoMethodsWithLineAndBranchCounts(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("coverage.info");
        try (LcovWriter writer = new LcovWriter(file)) {
            writer.writeTestName("t");
            writer.writeSourceFile("demo/Main.java");
            writer.writeFunctionWithLine(3, 6, "demo.Main.run");
            writer.writeFunction(8, "demo.Main.idle");
            writer.writeFunctionData(4, "demo.Main.run");
            writer.writeFunctionData(0, "demo.Main.idle");
            writer.writeFunctionsFound(2);
            writer.writeFunctionsHit(1);
            writer.writeBranch(4, 0, 0, 3);
            writer.writeBranch(4, 0, 1, 0);
            writer.writeBranchWithFlag(true, 5, 1, 0, 1);
            writer.writeBranchesFound(3);
            writer.writeBranchesHit(2);
            writer.writeLine(4, 4);
            writer.writeLineWithChecksum(9, 0, null);
            writer.writeLinesFound(2);
            writer.writeLinesHit(1);
            writer.writeEndOfRecord();
        }
        assertEquals(List.of("TN:t", "SF:demo/Main.java", "FN:3,6,demo.Main.run", "FN:8,demo.Main.idle", "FNDA:4,demo.Main.run", "FNDA:0,demo.Main.idle",
                        "FNF:2", "FNH:1", "BRDA:4,0,0,3", "BRDA:4,0,1,-", "BRDA:e,5,1,0,1", "BRF:3", "BRH:2", "DA:4,4", "DA:9,0", "LF:2", "LH:1", "end_of_record"),
                        Files.readAllLines(file));
    }
}
