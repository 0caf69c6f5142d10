/*
 * Reports the capacity of the storage volume that holds the app's data and formats byte counts for
 * display. Each public getter builds a StatFs for the DataLocationManager path and multiplies
 * block counts by the block size; the busy figure is total minus available. calcValueAuto picks a
 * unit with decimal thresholds and divides by binary powers, while getSizeName maps a unit to its
 * localized label. getFolderSize sums file lengths recursively.
 */
package com.talsafen.content.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.talsafen.content.R;
import com.talsafen.promtservicelib.DataLocationManager;

import java.io.File;

public class FileSystemInfo {

    public enum ESize {
        BYTE,
        KB,
        MB,
        GB
    }

    /**
     * Holds a value already divided into the unit given by type.
     */
    public static class SizeAuto {
        public float value;
        public ESize type;

        public SizeAuto(float value, ESize type) {
            this.value  = value;
            this.type = type;
        }
    }

    public static SizeAuto getTotalMemoryAuto(Context context) {
        long valueByte = getTotalMemoryByte(context);
        return calcValueAuto(valueByte);
    }

    @SuppressWarnings("deprecation")
    public static long getTotalMemoryByte(Context context) {
        StatFs stat = getStatFs(context, false);
        return getTotalMemory(stat);
    }

    public static SizeAuto getFreeMemoryAuto(Context context) {
        long valueByte = getFreeMemoryByte(context);
        return calcValueAuto(valueByte);
    }

    public static long getFreeMemoryByte(Context context) {
        StatFs stat = getStatFs(context, false);
        return getFreeMemory(stat);
    }

    public static SizeAuto getBusyMemoryAuto(Context context) {
        long valueByte = getBusyMemoryByte(context);
        return calcValueAuto(valueByte);
    }

    /**
     * Available blocks are the ones usable by applications, so the busy figure also counts blocks
     * that are free but reserved.
     */
    public static long getBusyMemoryByte(Context context) {
        StatFs stat = getStatFs(context, false);
        long total = getTotalMemory(stat);
        long free = getFreeMemory(stat);
        return total-free;
    }

    /**
     * Returns 0 for a null folder, a missing folder, or one whose listing fails. Null entries are
     * skipped and subdirectories are summed recursively.
     */
    public static long getFolderSize(File folder) {
        long result = 0;
        if (folder == null || !folder.exists()) {
            return result;
        }
        File[] file = folder.listFiles();
        if (file == null) {
            return result;
        }
        for (File f : file) {
            if (f == null) {
                continue;
            }
            if (f.isFile()) {
                result = result + f.length();
            } else {
                result = result + getFolderSize(f);
            }
        }
        return result;
    }

    /**
     * Any unmatched type falls back to the byte label.
     */
    public static String getSizeName(Context context, ESize type) {
        String resStr;
        switch (type) {
            case BYTE:
                resStr = context.getString(R.string.fs_byte);
                break;
            case KB:
                resStr = context.getString(R.string.fs_kb);
                break;
            case MB:
                resStr = context.getString(R.string.fs_mb);
                break;
            case GB:
                resStr = context.getString(R.string.fs_gb);
                break;
            default:
                resStr = context.getString(R.string.fs_byte);
                break;
        }
        return resStr;
    }

    @SuppressWarnings("deprecation")
    private static StatFs getStatFs(Context context, boolean isSystemPath) {
        StatFs stat;
        if (isSystemPath) {
            stat = new StatFs(Environment.getRootDirectory().getAbsolutePath());
        } else {
            stat = new StatFs(DataLocationManager.getDataLocationPath(context));
        }
        return stat;
    }

    @SuppressWarnings("deprecation")
    private static long getTotalMemory(StatFs stat) {
        long blockSize = getBlockSize(stat);
        long blockCount = getBlockCount(stat);
        return blockCount * blockSize;
    }

    @SuppressWarnings("deprecation")
    private static long getFreeMemory(StatFs stat) {
        long blockSize = getBlockSize(stat);
        long availableBlocks = getAvailableBlocks(stat);
        return availableBlocks * blockSize;
    }

    /**
     * Thresholds are strict and decimal: 1000 bytes stays BYTE while 1001 becomes KB.
     */
    private static ESize getESize(long valueByte) {
        ESize type;
        final long ONE_KB = 1000;
        if (valueByte > ONE_KB*ONE_KB*ONE_KB) {
            type = ESize.GB;
        } else if (valueByte > ONE_KB*ONE_KB) {
            type = ESize.MB;
        } else if (valueByte > ONE_KB) {
            type = ESize.KB;
        } else {
            type = ESize.BYTE;
        }
        return type;
    }

    /**
     * The unit is chosen with powers of 1000 but the value is divided by powers of 1024. For
     * example, 1,500,000 bytes is MB and gives about 1.43, while 1,010,000 bytes gives about 0.96
     * MB.
     */
    public static SizeAuto calcValueAuto(long valueByte) {
        float value;
        ESize type = getESize(valueByte);
        final float ONE_KB = 1024;
        switch (type) {
            case BYTE:
                value = valueByte;
                break;
            case KB:
                value = valueByte / ONE_KB;
                break;
            case MB:
                value = valueByte / (ONE_KB*ONE_KB);
                break;
            case GB:
                value = valueByte / (ONE_KB*ONE_KB*ONE_KB);
                break;
            default:
                value = valueByte;
                break;
        }
        return new SizeAuto(value, type);
    }

    /**
     * The int-returning StatFs methods are used below API 18 and the long variants from
     * JELLY_BEAN_MR2 on; the version check is why the NewApi lint warning is suppressed. The two
     * methods that follow use the same split.
     */
    @SuppressLint("NewApi")
    private static long getBlockCount(StatFs stat) {
        long value;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            value = stat.getBlockCount();
        } else {
            value = stat.getBlockCountLong();
        }
        return value;
    }

    @SuppressLint("NewApi")
    private static long getBlockSize(StatFs stat) {
        long value;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            value = stat.getBlockSize();
        } else {
            value = stat.getBlockSizeLong();
        }
        return value;
    }

    @SuppressLint("NewApi")
    private static long getAvailableBlocks(StatFs stat) {
        long value;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            value = stat.getAvailableBlocks();
        } else {
            value = stat.getAvailableBlocksLong();
        }
        return value;
    }
}
