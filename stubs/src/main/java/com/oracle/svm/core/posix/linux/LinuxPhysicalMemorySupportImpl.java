// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.posix.linux;

import java.lang.management.ManagementFactory;
import org.graalvm.word.UnsignedWord;
import org.graalvm.word.WordFactory;

/** The physical memory of a Linux machine. */
public class LinuxPhysicalMemorySupportImpl {

    /** The machine's physical memory in bytes. */
    public UnsignedWord size() {
        return WordFactory.unsigned(((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize());
    }
}
