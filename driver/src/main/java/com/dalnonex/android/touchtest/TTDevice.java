package com.dalnonex.android.touchtest;

import android.os.Build;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Device attributes capturing class.
 */
public final class TTDevice {
    /**
     * Private constructor to prevent instantiation.
     */
    private TTDevice() {
    }

    /**
     * @return The SDK integer (not the version).
     */
    public static int getAPILevel() {
        // This is the integer API level (for example 17), not the release name such as "4.2".
        return Build.VERSION.SDK_INT;
    }

    /**
     * Retrieve the CPU Model (string).
     *
     * @return device CPU Model
     */
    public static String deviceCPUModel() {
        // Stays empty when /proc/cpuinfo cannot be read or no line matches.
        String cpuModel = "";

        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/cpuinfo", "r");
            boolean done = false;
            while (!done) {
                String line = reader.readLine();
                if (line == null) {
                    done = true;
                    break;
                } else if (line.contains("Processor")) {
                    // The match is case-sensitive, so only "Processor" lines qualify. The value
                    // after the first colon is trimmed, so "Processor : ARMv7 rev 1" gives "ARMv7
                    // rev 1". Only the first matching line is used.
                    cpuModel = line.split(":")[1].trim();
                    break;
                }
            }

            reader.close();
        } catch (IOException ioe) {
            TTLog.log("Exception in deviceCPUModel method", ioe);
        }

        return cpuModel;
    }

    /**
     * Detection of the number of processor cores.
     *
     * @return device CPU Count
     */
    public static int deviceCPUCount() {
        // Stays 0 when /proc/cpuinfo cannot be read.
        int cpuCount = 0;

        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/cpuinfo", "r");
            boolean done = false;
            while (!done) {
                String line = reader.readLine();
                if (line == null) {
                    done = true;
                    break;
                } else {
                    // Every line containing lowercase "processor" counts as one core. "Processor"
                    // with a capital P is not counted.
                    if (line.contains("processor")) {
                        cpuCount++;
                    }
                }
            }
            reader.close();
        } catch (IOException ioe) {
            TTLog.log("Exception in deviceCPUCount method", ioe);
        }

        return cpuCount;
    }

    /**
     * Retrieve the total memory size of the device.
     *
     * @return TotalMemorySize in kB, 0 if an exception occurred
     */
    public static int deviceMemorySize() {
        // Stays 0 when /proc/meminfo cannot be read or has no MemTotal line.
        int totalMemoryKB = 0;

        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            boolean done = false;
            while (!done) {
                String line = reader.readLine();
                if (line == null) {
                    done = true;
                    break;
                } else if (line.contains("MemTotal")) {
                    // Takes the first token after the colon, so "MemTotal:  3809036 kB" gives
                    // 3809036, already in kB.
                    totalMemoryKB = Integer.parseInt(line.split(":")[1].trim().split(" ")[0]);
                    break;
                }
            }
            reader.close();
        } catch (IOException ioe) {
            TTLog.log("Exception in deviceMemorySize method", ioe);
        }

        return totalMemoryKB;
    }

    /**
     * Retrieve the CPU speed.
     * <p/>
     * Reports the highest frequency that cpu0 has spent time in.
     *
     * @return device CPU speed, in MHz. -1 if an exception occurred
     */
    public static int deviceCPUSpeed() {
        // Stays -1 when the file cannot be read or no frequency has recorded time.
        int deviceSpeedMHz = -1;

        try {
            RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/stats/"
                    + "time_in_state", "r");
            boolean done = false;
            while (!done) {
                String line = reader.readLine();
                if (line == null) {
                    done = true;
                    break;
                } else {
                    // Each line holds a frequency in kHz and the time spent at it, separated by
                    // whitespace.
                    String[] freqTime = line.split("\\s+");
                    assert (freqTime.length == 2);
                    // Figure out if this CPU cycled through this frequency.
                    if (Integer.parseInt(freqTime[1]) > 0) {
                        // Converts kHz to MHz by integer division, so 1512000 becomes 1512.
                        int speed = Integer.parseInt(freqTime[0]) / 1000;
                        if (speed > deviceSpeedMHz) {
                            deviceSpeedMHz = speed;
                        }
                    }
                }
            }
            reader.close();
        } catch (IOException ioe) {
            TTLog.log("Exception in deviceCPUSpeed method", ioe);
        }

        return deviceSpeedMHz;
    }
}
