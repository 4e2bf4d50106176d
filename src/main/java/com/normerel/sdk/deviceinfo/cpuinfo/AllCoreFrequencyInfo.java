/*
 * Holds three parallel int arrays of current, minimum and maximum frequency, indexed by core
 * number and sized once to the core count.
 */
package com.normerel.sdk.deviceinfo.cpuinfo;

public class AllCoreFrequencyInfo {
    public int [] freqs;
    public int [] minFreqs;
    public int [] maxFreqs;

    private int coreCount;

    public AllCoreFrequencyInfo(int coreCount){
        this.coreCount = coreCount;
        freqs = new int[coreCount];
        minFreqs = new int[coreCount];
        maxFreqs = new int[coreCount];
    }

    public int getCoreCount(){
        return coreCount;
    }

}
