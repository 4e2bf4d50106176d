/*
 * Mutable holder for one pair of long counters, idle and total, exposed through final getters and
 * setters with no checks.
 */
package com.normerel.sdk.deviceinfo.cpuinfo;

public class OneCpuInfo {
    private long idle;
    private long total;

    public final long getIdle() {
        return this.idle;
    }

    public final long getTotal() {
        return this.total;
    }

    public final void setIdle(long idle) {
        this.idle = idle;
    }

    public final void setTotal(long total) {
        this.total = total;
    }
}
