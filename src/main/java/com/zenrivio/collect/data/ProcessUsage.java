package com.zenrivio.collect.data;

/**
 * What one package used: CPU ticks, memory (PSS, kB) and bytes sent and received.
 */
public class ProcessUsage {
    private final String name;
    private long cpuTicks;
    private long memoryPss;
    private long txBytes;
    private long rxBytes;

    public ProcessUsage(String name, long cpuTicks, long memoryPss, long txBytes, long rxBytes) {
        this.name = name;
        this.cpuTicks = cpuTicks;
        this.memoryPss = memoryPss;
        this.txBytes = txBytes;
        this.rxBytes = rxBytes;
    }

    public String getName() {
        return name;
    }

    public long getCpuTicks() {
        return cpuTicks;
    }

    public void setCpuTicks(long cpuTicks) {
        this.cpuTicks = cpuTicks;
    }

    public long getMemoryPss() {
        return memoryPss;
    }

    public void setMemoryPss(long memoryPss) {
        this.memoryPss = memoryPss;
    }

    public long getTxBytes() {
        return txBytes;
    }

    public void setTxBytes(long txBytes) {
        this.txBytes = txBytes;
    }

    public long getRxBytes() {
        return rxBytes;
    }

    public void setRxBytes(long rxBytes) {
        this.rxBytes = rxBytes;
    }

    /** All of it together: CPU, memory and traffic. */
    public long getTotalUsage() {
        return cpuTicks + memoryPss + txBytes + rxBytes;
    }
}
