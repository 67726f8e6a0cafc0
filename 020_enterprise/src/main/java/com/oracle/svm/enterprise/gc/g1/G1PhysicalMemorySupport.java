package com.oracle.svm.enterprise.gc.g1;

import com.oracle.svm.core.posix.linux.LinuxPhysicalMemorySupportImpl;

import org.graalvm.word.UnsignedWord;

/**
 * Linux physical memory support that takes its size from the G1 committed memory provider.
 */
public class G1PhysicalMemorySupport extends LinuxPhysicalMemorySupportImpl {

    @Override
    public UnsignedWord size() {
        return G1CommittedMemoryProvider.getInstance().getPhysicalMemorySize();
    }

}
