/*
 * Estimates CPU load three ways: from per-core cpufreq values in sysfs, from one run of top for a
 * fixed process name, and from two samples of the first /proc/stat line. The core count is
 * computed once in the constructor and cached. The frequency reading uses that count to decide how
 * many cpuN directories to read. I/O failures are caught and returned as 0, null or -1.
 */
package com.normerel.sdk.deviceinfo.cpuinfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class CpuInfoCollector {

    /**
     * A value of -1 means not yet computed. Any value of 1 or more is returned by calcCpuCoreCount
     * without rescanning.
     */
    private int sLastCpuCoreCount = -1;

    public CpuInfoCollector() {
        sLastCpuCoreCount = calcCpuCoreCount();
    }


    private int calcCpuCoreCount(){
        if(sLastCpuCoreCount >= 1)
            return sLastCpuCoreCount;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles();
            // Counts entries whose whole name is cpu plus one digit, such as cpu0 to cpu7 for
            // eight cores, so siblings like cpufreq are skipped. If listing fails, files is null
            // and the loop throws, so the catch uses availableProcessors instead.
            sLastCpuCoreCount = 0;
            for (File file : files) {
                if (Pattern.matches("cpu[0-9]", file.getName())) {
                    ++sLastCpuCoreCount;
                }
            }
        } catch (Exception e) {
            sLastCpuCoreCount = Runtime.getRuntime().availableProcessors();
        }

        return sLastCpuCoreCount;
    }


    private AllCoreFrequencyInfo getCoresFrequencyInfo(){
        int coresCount = calcCpuCoreCount();
        AllCoreFrequencyInfo info = new AllCoreFrequencyInfo(coresCount);
        for (int i = 0; i < coresCount; i++){
            info.freqs[i] = takeCurrentCpuFreq(i);
            info.minFreqs[i] = takeMinCpuFreq(i);
            info.maxFreqs[i] = takeMaxCpuFreq(i);
        }
        return info;
    }


    /**
     * Reads the first line of a sysfs file as an int. A missing file, an empty file or non-numeric
     * text all yield 0.
     */
    private int readIntegerFile(String p)
    {
        try(FileInputStream iS      = new FileInputStream(p);
            InputStreamReader iR    = new InputStreamReader(iS);
            BufferedReader bR       = new BufferedReader(iR, 1000)){

            String s = bR.readLine();
            return Integer.parseInt(s);
        }
        catch(Exception e)
        { return 0; }
    }

    private int takeCurrentCpuFreq(int coreNumber){
        return readIntegerFile("/sys/devices/system/cpu/cpu" + coreNumber + "/cpufreq/scaling_cur_freq");
    }

    private int takeMaxCpuFreq(int coreNumber){
        return readIntegerFile("/sys/devices/system/cpu/cpu" + coreNumber + "/cpufreq/cpuinfo_max_freq");
    }

    private int takeMinCpuFreq(int coreNumber){
        return readIntegerFile("/sys/devices/system/cpu/cpu" + coreNumber + "/cpufreq/cpuinfo_min_freq");
    }

    /**
     * Measures where each core's current frequency sits between its min and max, summed over all
     * cores. Example: two cores with min 300000 and max 1800000 kHz, one at 1050000 and one at
     * 300000, give 750000 / 3000000 = 25%.
     */
    public float getApproximateCpuUsage() {

        AllCoreFrequencyInfo info = getCoresFrequencyInfo();
        int inUseSum = 0;
        int rangeSum = 0;
        try {
            for (int i = 0; i < info.getCoreCount(); i++) {
                rangeSum += info.maxFreqs[i] - info.minFreqs[i];
                inUseSum += info.freqs[i] - info.minFreqs[i];
            }
        } catch (ArrayIndexOutOfBoundsException ae) {
            ae.printStackTrace();
        }
        return ((float) inUseSum * 100 / rangeSum);
    }

    public int getCpuCoreCount()
    {
        // Returns the count cached by the constructor without rescanning.
        return sLastCpuCoreCount;
    }

    /**
     * Runs top once with a one-second delay and scans for the first line mentioning the fixed
     * package name. Splitting on single spaces leaves empty tokens between padded columns, which
     * is why the next token is taken when the first is empty. Returns null if no line matches or
     * anything throws.
     */
    public String getProcessCpuUsage() {
        try {
            String [] cmd = new String []{ "top" , "-m","15"  ,"-d" , "1" , "-n" , "1" };

            Process proc = Runtime.getRuntime().exec(cmd);

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));

            try {
                for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
                    if (line.contains("com.projector"))
                    {
                        List<String > elements = Arrays.asList(line.split(" "));

                        // The CPU column follows the state column, possibly after an empty token.
                        // The state is S while sleeping and R while running.
                        int idx = elements.indexOf("S");
                        if (idx == -1) {
                            idx = elements.indexOf("R");
                        }
                        String maybeCpu = elements.get(idx+1);

                        if (!maybeCpu.equals(""))
                        {
                            return maybeCpu;
                        }
                        return elements.get(idx+2);
                    }
                }

                proc.waitFor();
            } finally {
                bufferedReader.close();
                proc.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public float readUsageFromFile()
    {
        IOException ex = null;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();
            String[] toks = load.split(" ");

            // Tokens follow the /proc/stat cpu line: the label, an empty token from the double
            // space, then user, nice, system, idle, iowait, irq and softirq. So index 5 is idle
            // and the other six are summed as busy time.
            long idle0 = Long.parseLong(toks[5]);
            long cpu0 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long
                    .parseLong(toks[4]) + Long.parseLong(toks[6]) + Long
                    .parseLong(toks[7]) + Long.parseLong(toks[8]);


            try {
                // The 360 ms gap between the two samples sets the measurement window.
                Thread.sleep(360);
            } catch (Exception e) {
                e.printStackTrace();
            }

            reader.seek(0);
            load = reader.readLine();
            reader.close();
            toks = load.split(" ");

            long idle1 = Long.parseLong(toks[5]);
            long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long
                    .parseLong(toks[4]) + Long.parseLong(toks[6]) + Long
                    .parseLong(toks[7]) + Long.parseLong(toks[8]);

            // Divides busy delta by total delta. For example, 30 busy and 70 idle ticks in the
            // window give 30%.
            return (float)(cpu1 - cpu0)/((cpu1 + idle1) - (cpu0 + idle0)) * 100;

        } catch (IOException e) {
            ex = e;
            ex.printStackTrace();
        }

        // Returned only when /proc/stat could not be opened or read.
        return -1.0f;
    }
}
