/*
 * Stand-in of the host platform: the high-availability policy of a distributed cache. The
 * in-memory stand-in keeps one copy, so the flags are only held.
 */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    private final boolean asyncWrite;
    private final boolean readFromSlave;

    public DistributeCacheHAPolicy(boolean asyncWrite, boolean readFromSlave) {
        this.asyncWrite = asyncWrite;
        this.readFromSlave = readFromSlave;
    }
}
