package com.oracle.svm.enterprise.core.jvmstat;

import java.nio.ByteBuffer;

import jdk.graal.compiler.word.Word;

/**
 * The memory that holds the jvmstat performance data of the running image, readable by monitoring
 * tools. The platform's memory is the image singleton of this type.
 */
public interface PerfDataMemory {

    /** Sets up memory of at least size bytes; false if it cannot be had. */
    boolean initialize(int size);

    ByteBuffer getBuffer();

    /** Memory for one entry of size bytes. */
    Word allocate(int size);

    void updateStartTime();

    /** Marks the data as ready for readers. */
    void setInitialized();

    void cleanup();
}
