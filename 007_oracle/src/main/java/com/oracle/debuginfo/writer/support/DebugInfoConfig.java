package com.oracle.debuginfo.writer.support;

/**
 * The debug info settings of the image, which the image registers as a singleton.
 */
public final class DebugInfoConfig {
}
