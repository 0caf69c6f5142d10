/*
 * Builds a plain-text diagnostic report for feedback: device, OS, language, local time and zone,
 * the Google Play services version, recursive listings of the app's file directories with CRC32
 * checksums, internal and external storage, and RAM. getInfo assembles the report line by line
 * with labels from string resources. The storage figures come from StatFs through three wrappers
 * that pick the long-returning getters on API 18 and later. The external card root is chosen the
 * same way everywhere: the first SECONDARY_STORAGE entry without "usb" in it, or the primary
 * external storage directory when that variable is unset.
 */
package com.talsafen.promtservicelib;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.CRC32;

public class FeedBackSysInfo {

	/**
	 * Free bytes on the data partition, computed as available blocks times block size; for
	 * example, 1000 free blocks of 4096 bytes give 4096000.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static long getInternalFreeSpace(Context context) {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

		long BLOCK_SIZE = getBlockSize(stat);
		long AVAILABLE_BLOCKS = getAvailableBlocks(stat);
		long TOTAL_BLOCKS = getBlockCount(stat);

		return AVAILABLE_BLOCKS * BLOCK_SIZE;
	}
	
	/**
	 * @return external SDcard path
	 */
	public static String getExternalSDPath(Context context) {
		// When external storage is not mounted, the result stays the empty string.
		boolean isExternalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		String dir = "";
		try {
			if (isExternalStorageAvailable) {
				File externalCardRoot = null;
				// SECONDARY_STORAGE is a colon-separated list, and the first entry whose lowercase
				// form lacks "usb" wins; for example, "/storage/usbdisk:/storage/sdcard1" picks
				// "/storage/sdcard1".
				if (System.getenv("SECONDARY_STORAGE") != null) {
					String[] drivers = System.getenv("SECONDARY_STORAGE").split(":");
					for (String driver : drivers) {
						String test = driver.toLowerCase();
						if (test.indexOf("usb") == -1) {
							externalCardRoot = new File(driver);
							break;
						}
					}
				}
				else{
					externalCardRoot = Environment.getExternalStorageDirectory();
				}
				// If every entry contains "usb", the root stays null, and the exception thrown
				// here is turned into an empty string by the catch.
				dir = externalCardRoot.getPath();
			}
		} catch (Exception e) {
			return "";
		}
		return dir;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static long getExternalSDFreeSpace(Context context, String externalCardRoot) {
		return getExternalSDFreeSpace(context, new File(externalCardRoot));
	}

	/**
	 * Returns 0 when the root is null, when StatFs throws, or when it reports no blocks.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static long getExternalSDFreeSpace(Context context, File externalCardRoot) {
		long AVAILABLE_BYTES = 0;
		try {
			if (externalCardRoot != null) {
				StatFs stat = new StatFs(externalCardRoot.getPath());
				long TOTAL_BLOCKS = getBlockCount(stat);
				if (TOTAL_BLOCKS > 0) {
					long BLOCK_SIZE = getBlockSize(stat);
					long AVAILABLE_BLOCKS = getAvailableBlocks(stat);

					formatMemSize(AVAILABLE_BLOCKS * BLOCK_SIZE);
					formatMemSize(TOTAL_BLOCKS * BLOCK_SIZE);
					AVAILABLE_BYTES = AVAILABLE_BLOCKS * BLOCK_SIZE;
				}
			}

		} catch (Exception e) {
		}
		return AVAILABLE_BYTES;
	}

	/**
	 * Picks the card root the same way as getExternalSDPath and measures it through the File
	 * overload; returns 0 when storage is not mounted.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected static long getExternalSDFreeSpace(Context context) {
		long AVAILABLE_BYTES = 0;
		boolean isExternalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		try {
			if (isExternalStorageAvailable) {

				File externalCardRoot = null;
				if (System.getenv("SECONDARY_STORAGE") != null) {
					String[] drivers = System.getenv("SECONDARY_STORAGE").split(":");
					for (String driver : drivers) {
						String test = driver.toLowerCase();
						if (test.indexOf("usb") == -1) {
							externalCardRoot = new File(driver);
							break;
						}
					}
				}
				else{
					externalCardRoot = Environment.getExternalStorageDirectory();
				}

                AVAILABLE_BYTES = getExternalSDFreeSpace(context, externalCardRoot);

			}

		} catch (Exception e) {
		}
		return AVAILABLE_BYTES;
	}

	/**
	 * Each section ends in a newline. The sections wrapped in try are simply left out when they
	 * fail, but the internal-memory StatFs and the ActivityManager steps are outside any try, so
	 * their exceptions reach the caller.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static String getInfo(Context context)
	{
		String info = "";

		info += String.format("%s: %s %s\n",context.getString(R.string.feedback_message_sysinfo_device),Build.BRAND,Build.MODEL);
		info += String.format("%s: Android %s (Api %s),%s, %s\n",context.getString(R.string.feedback_message_sysinfo_os),android.os.Build.VERSION.RELEASE,android.os.Build.VERSION.SDK_INT,android.os.Build.VERSION.CODENAME,Build.DISPLAY);

		info += String.format("%s: %s %s\n",context.getString(R.string.feedback_message_sysinfo_lang),Locale.getDefault().getLanguage(),Locale.getDefault().getDisplayLanguage());

		Time time = new Time();
		time.setToNow();
		info += String.format("%s: %s\n",context.getString(R.string.feedback_message_sysinfo_datetime),time.format("%d.%m.%Y %H:%M:%S"));
		info += String.format("%s: %s\n",context.getString(R.string.feedback_message_sysinfo_timezone),TimeZone.getDefault().getDisplayName());

		// The GMS line appears only when that package is installed; otherwise getPackageInfo
		// throws, and the exception is swallowed.
		try
		{
			PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			info += String.format("GMS: %s\n",pInfo.versionName);
		}catch (Exception e) {}

		try
		{
			String dir_path1 = PMTUtils.getExternalFilesDir(context);
			String dir_path1_dataDirectory = PMTUtils.getExternalCacheDir(context);
			String dir_path2 = context.getFilesDir().getAbsolutePath();

			// Lists the internal files directory, then the external files and external cache
			// directories, each path followed by its recursive file listing.
			info += String.format("%s: %s\n%s\n%s\n%s\n%s\n%s\n",context.getString(R.string.feedback_message_data),dir_path2,getFilesInfo(dir_path2,""),dir_path1,getFilesInfo(dir_path1,""),dir_path1_dataDirectory,getFilesInfo(dir_path1_dataDirectory,""));
		}
		catch(Exception e) {}

		File dataDirectory = Environment.getDataDirectory();

		StatFs stat = new StatFs(dataDirectory.getPath());
		long BLOCK_SIZE = getBlockSize(stat);
		long AVAILABLE_BLOCKS = getAvailableBlocks(stat);
		long TOTAL_BLOCKS = getBlockCount(stat);

		info += String.format("%s - %s: %s, %s: %s\n",context.getString(R.string.feedback_message_sysinfo_internal_memory),context.getString(R.string.feedback_message_sysinfo_avail),formatMemSize(AVAILABLE_BLOCKS * BLOCK_SIZE),context.getString(R.string.feedback_message_sysinfo_all),formatMemSize(TOTAL_BLOCKS * BLOCK_SIZE));

		boolean isExternalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		try
		{
			if(isExternalStorageAvailable)
			{
				File externalCardRoot = null;
				if (System.getenv("SECONDARY_STORAGE") != null) {
					String[] drivers = System.getenv("SECONDARY_STORAGE").split(":");
					for (String driver : drivers) {
						String test = driver.toLowerCase();
						if (test.indexOf("usb") == -1) {
							externalCardRoot = new File(driver);
							break;
						}
					}
				}
				else{
					externalCardRoot = Environment.getExternalStorageDirectory();
				}
				if (externalCardRoot != null) {
					StatFs statSD = new StatFs(externalCardRoot.getPath());

					TOTAL_BLOCKS = getBlockCount(statSD);
					// The external line is added only when StatFs reports a non-zero block count.
					if(TOTAL_BLOCKS>0)
					{
						BLOCK_SIZE = getBlockSize(statSD);
						AVAILABLE_BLOCKS = getAvailableBlocks(statSD);

						formatMemSize(AVAILABLE_BLOCKS * BLOCK_SIZE);
						formatMemSize(TOTAL_BLOCKS * BLOCK_SIZE);
						info += String.format("%s - %s: %s, %s: %s\n",context.getString(R.string.feedback_message_sysinfo_external_memory),context.getString(R.string.feedback_message_sysinfo_avail),formatMemSize(AVAILABLE_BLOCKS  * BLOCK_SIZE),context.getString(R.string.feedback_message_sysinfo_all),formatMemSize(TOTAL_BLOCKS * BLOCK_SIZE));
					}
				}
			}
		}
		catch(Exception e) {}

		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);
		// MemoryInfo.totalMem exists from API 16, so older systems report available RAM only.
		if (android.os.Build.VERSION.SDK_INT >= 16)
		{
			info += String.format("%s - %s: %s, %s: %s\n",context.getString(R.string.feedback_message_sysinfo_ram),context.getString(R.string.feedback_message_sysinfo_avail),formatMemSize(mi.availMem),context.getString(R.string.feedback_message_sysinfo_all),formatMemSize(mi.totalMem));
		}
		else
		{
			info += String.format("%s - %s: %s\n",context.getString(R.string.feedback_message_sysinfo_ram),context.getString(R.string.feedback_message_sysinfo_avail),formatMemSize(mi.availMem));
		}

		return info;
	}

	/**
	 * Recurses into subdirectories, extending the prefix by "/name" at each level, and writes one
	 * line per file as prefix, "/", tab, name, tab, length, tab and CRC32 in hex. Each directory
	 * visited adds a trailing blank line, while a path that is not a directory returns the empty
	 * string.
	 */
	private static String getFilesInfo(String dir_path, String pref)
	{
		String ret = "";
		try
		{
			File dir = new File(dir_path);
			if (!dir.isDirectory()) return ret;
			File[] files = dir.listFiles();
			for (File f : files) {
				if (f.isDirectory()) ret += getFilesInfo(f.getAbsolutePath(), pref + "/" + f.getName());
				else
				{
					ret += String.format("%s/\t%s\t%s\t%X\n", pref, f.getName(), f.length(), getCRC32(f));
				}
			}
		}
		catch(Exception e) {}

		ret += "\n";

		return ret;
	}

	/**
	 * Reads the file in 64 KiB chunks into a CRC32; any failure returns 0, which is also the
	 * checksum of an empty file.
	 */
	public static long getCRC32(File file)
	{
		FileInputStream inputStream = null;
		try
		{
			inputStream = new FileInputStream(file);

			CRC32 crc = new CRC32();
			final int BUFFER_SIZE = 0x10000;
			int		  readed=0;
			byte[]    buffer = new byte[BUFFER_SIZE];

			for(;(readed = inputStream.read(buffer))!=-1;)
			{
				crc.update(buffer,0,readed);
			}

			return crc.getValue();
		}
		catch(Exception e) {}
		finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {}
		}

		return 0;
	}


	/**
	 * API 18 added the long getters on StatFs; older releases only have the int versions, which
	 * are widened here. The two wrappers below follow the same pattern.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private static long getBlockSize(StatFs stat) {
		long r = 0;
		if (android.os.Build.VERSION.SDK_INT >= 18)
			r = stat.getBlockSizeLong();
		else
			r = stat.getBlockSize();
		return r;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private static long getAvailableBlocks(StatFs stat) {
		long r = 0;
		if (android.os.Build.VERSION.SDK_INT >= 18)
			r = stat.getAvailableBlocksLong();
		else
			r = stat.getAvailableBlocks();
		return r;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private static long getBlockCount(StatFs stat) {
		long r = 0;
		if (android.os.Build.VERSION.SDK_INT >= 18)
			r = stat.getBlockCountLong();
		else
			r = stat.getBlockCount();
		return r;
	}

	/**
	 * Divides by 1024 with integer truncation, stopping at GB; for example, 1536 gives "1KB",
	 * 5000000000 gives "4GB", and values under 1024 get no unit.
	 */
	private static String formatMemSize(long n) {
		String sz = null;
		if (n >= 1024) {
			sz = "KB";
			n /= 1024;
			if (n >= 1024) {
				sz = "MB";
				n /= 1024;
				if (n >= 1024) {
					sz = "GB";
					n /= 1024;
				}
			}
		}
		StringBuilder b = new StringBuilder(Long.toString(n));
		if (sz != null)
			b.append(sz);
		return b.toString();
	}
}
