/*
 * Holds three compressed code area figures: compressed size in bytes, number of compressed
 * compilation units and runtime decompression buffer size. It records them as JSON build metrics
 * through ProgressReporter, and each Metric constant stores its value under the shared
 * compressed_code_area bucket with its own key.
 */
package com.oracle.svm.enterprise.hosted.codecompression;

import com.oracle.svm.hosted.ProgressReporter;
import com.oracle.svm.hosted.ProgressReporterJsonHelper;

public record CodeCompressionImageMetrics(long compressedCodeAreaSize, int compressedCodeAreaCompilationUnits, int runtimeDecompressedCodeBufferSize) {
    /* Keys for JsonMetric. */
    private static final String COMPRESSED_CODE_AREA_BUCKET = "compressed_code_area";

    /**
     * Only the compressed size comes from the caller. The unit count is the size of the code
     * cache's ordered compressed compilations, and the buffer size is read from the code cache.
     */
    static CodeCompressionImageMetrics from(LIRNativeImageCodeCacheWithCompression codeCache, long compressedCodeAreaSize) {
        return new CodeCompressionImageMetrics(compressedCodeAreaSize, codeCache.getOrderedCompressedCompilations().size(), codeCache.getRuntimeDecompressedCodeBufferSize());
    }

    void record(ProgressReporter reporter) {
        // Each field goes to its matching Metric, so a change to the record's components needs a
        // matching constant.
        reporter.recordJsonMetric(Metric.COMPRESSED_CODE_AREA_SIZE, compressedCodeAreaSize);
        reporter.recordJsonMetric(Metric.COMPRESSED_CODE_AREA_COMPILATION_UNITS, compressedCodeAreaCompilationUnits);
        reporter.recordJsonMetric(Metric.RUNTIME_DECOMPRESSED_CODE_BUFFER_SIZE, runtimeDecompressedCodeBufferSize);
    }

    public enum Metric implements ProgressReporterJsonHelper.JsonMetric {
        COMPRESSED_CODE_AREA_SIZE(COMPRESSED_CODE_AREA_BUCKET, "bytes"),
        COMPRESSED_CODE_AREA_COMPILATION_UNITS(COMPRESSED_CODE_AREA_BUCKET, "compilation_units"),
        RUNTIME_DECOMPRESSED_CODE_BUFFER_SIZE(COMPRESSED_CODE_AREA_BUCKET, "runtime_decompressed_code_buffer_size");

        private final String bucket;
        private final String jsonKey;

        Metric(String bucket, String key) {
            this.bucket = bucket;
            this.jsonKey = key;
        }

        @Override
        public Object getValue(ProgressReporterJsonHelper helper) {
            // All three accessors pass null as the middle argument and address a value by bucket
            // and jsonKey alone.
            return helper.getImageDetails(bucket, null, jsonKey);
        }

        @Override
        public boolean containsValue(ProgressReporterJsonHelper helper) {
            return helper.containsImageDetails(bucket, null, jsonKey);
        }

        @Override
        public void record(ProgressReporterJsonHelper helper, Object value) {
            helper.putImageDetails(bucket, null, jsonKey, value);
        }
    }
}
