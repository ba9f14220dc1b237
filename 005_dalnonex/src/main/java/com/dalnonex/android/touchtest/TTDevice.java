/*
 * Builds a device identifier once per process by hashing device facts with MD5 into 32 uppercase
 * hex characters. On an emulator the facts are build details, screen size and density, and total
 * external storage. On a device they are the telephony id and the Wi-Fi and Bluetooth addresses.
 */
package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final public class TTDevice
{
    private TTDevice(){}

    /**
     * Guards the lazy build, so only one caller builds at a time and a non-null result is reused.
     */
    private static final Object s_deviceIdentifierLock = new Object();
    private static String s_deviceIdentifier;
    
    private final static int s_APILevel = android.os.Build.VERSION.SDK_INT;

    public static int getAPILevel(){
        return s_APILevel;
    }

    public static String getDeviceIdentifier()
    {
        return getDeviceIdentifier(null);
    }

    /**
     * The call that builds the value decides it; an activity passed to any later call is ignored.
     */
    public static String getDeviceIdentifier(Activity activity)
    {
        synchronized (s_deviceIdentifierLock)
        {
            if (s_deviceIdentifier == null)
            {
                s_deviceIdentifier = buildDeviceIdentifier(activity);
            }
        }

        return s_deviceIdentifier;
    }

    private static String buildDeviceIdentifier(Activity activity)
    {
        String IMEINumber = "";
        String wifiMACAddress = "";
        String bluetoothMACAddress = "";
        String androidUDID = "";
        String combinedUDID = "";

        // Using emulator device ID differs from "real" device..
        if (isEmulator())
        {
            String memory = getTotalExternalMemorySize();

            // Screen info - Resolution, DPI
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            int screenDensity = dm.densityDpi;
            // For example, a 1080 by 1920 screen at 480 dpi gives 1080x1920_480dpi.
            String screenInfo = screenWidth + "x" + screenHeight + "_" + screenDensity + "dpi";
            combinedUDID = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK + "_" + android.os.Build.ID + "_" + android.os.Build.VERSION.RELEASE + "_" + screenInfo + "_" + memory;
        }
        else
        {
            TelephonyManager TelephonyMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            IMEINumber = TelephonyMgr.getDeviceId();
            WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            wifiMACAddress = wifiManager.getConnectionInfo().getMacAddress();
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothMACAddress = (bluetoothAdapter != null) ? bluetoothAdapter.getAddress() : "";
            combinedUDID = IMEINumber + wifiMACAddress + bluetoothMACAddress;
        }

        // Convert to MD5 checksum
        MessageDigest messageDigest = null;
        try
        {
            messageDigest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }

        messageDigest.update(combinedUDID.getBytes(), 0, combinedUDID.length());
        byte[] md5DataBytes = messageDigest.digest();
        androidUDID = new String();
        int i = 0;
        while (i < md5DataBytes.length)
        {
            // Masking turns the signed byte into 0..255, so 0x0A becomes 10 and is written as 0a
            // after the padding check; toHexString alone would drop the leading zero.
            int b = (0xFF & md5DataBytes[i]);

            // if it is a single digit, make sure it have 0 in front (proper padding)
            if (b <= 0xF) androidUDID += "0";

            // add number to string
            androidUDID += Integer.toHexString(b);
            i++;
        }

        // 0a becomes 0A, so the 16 digest bytes give 32 characters from 0-9 and A-F.
        androidUDID = androidUDID.toUpperCase();

        return androidUDID;
    }

    public static final boolean isEmulator()
    {
        // True only when both Build.MODEL and Build.PRODUCT are exactly sdk.
        boolean result = ("sdk".equals(Build.MODEL) && "sdk".equals(Build.PRODUCT));
        return result;
    }

    // Checks if external storage is available for read and write
    public static boolean isEternalMemoryAvailable()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return true;
        }
        return false;
    }

    public static String getTotalExternalMemorySize()
    {
        if (isEternalMemoryAvailable())
        {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            // Capacity is block count times block size, both long, so the product is not limited
            // to int range.
            return formatMemorySize(totalBlocks * blockSize);
        }
        else
        {
            // Returned instead of a size, so the emulator identifier then ends in default.
            return "default";
        }
    }

    /**
     * Divides by 1024 at most twice, so MB is the largest unit: 5,000,000,000 bytes gives 4882812
     * KB, then 4768 MB, printed as 4,768MB; 512 stays 512 with no suffix.
     */
    public static String formatMemorySize(long size)
    {
        String suffix = null;

        if (size >= 1024)
        {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024)
            {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Commas go in from the right end leftwards, so each insert leaves the earlier offsets
        // valid; three or fewer digits get none.
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0)
        {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

}
