package net.zalvezo.labs.util;

/**
 * Lets an object report an estimate of its byte footprint; the value is not a measurement.
 */
public interface MemoryUsageReportable {
    /** Expected number of memory bytes used by this object. The implementation should be as honest as possible, and it might include some overhead like the number of bytes used for pointers and class-related data. */
    int memoryUsage();
}
