/*
 * Wraps a native translation engine that is loaded from several shared libraries, and exposes
 * directions, topics, versions, and text or file translation. Initialize must run first: it adds a
 * separator to an existing log, copies the bundled "langs" assets into dstFolder once, guarded by
 * a ptdata marker file, and then passes the destination, source and native library folders to the
 * native Init. Text crosses the native boundary as UTF-16LE bytes with no byte order mark:
 * getCString adds a NUL terminator before encoding, and returned byte arrays are decoded the same
 * way. The copyFailed field is shared by InstallData and the copy helpers, and it decides whether
 * the marker gets written.
 */
package com.talsafen.translator;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public class Translator {
	private native void ClearEngines(); 
	private native String[] GetDirections();

	private native long GetDirBinVersion(String dir);
	private native long GetDirLingVersion(String dir);
	private native String[] GetTopics(String dir);
	private native byte[] GetTopicName(String dir, String tpc);
	private native byte[] Translate(String dir, byte[] str, String tpc);
	private native void Init(String dstFolder, String srcFolder, String libFolder);

	/**
	 * The libraries load in this order when the class is first initialized. If one of them cannot
	 * be found, System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
	 */
	static 
	{ 
		System.loadLibrary("crystax");
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("langs");
		System.loadLibrary("promtrange");
		System.loadLibrary("promtldb");
		System.loadLibrary("PromtTranslator");
	}

	/**
	 * InstallData runs before Init, so the copied asset data is already in dstFolder when the
	 * native Init receives that folder.
	 */
	public void Initialize(Context ctx, String dstFolder, String srcFolder) {
		InitLog(ctx);
		InstallData(ctx, dstFolder);
		String libFolder = ctx.getApplicationInfo().nativeLibraryDir;
		Init(dstFolder, srcFolder, libFolder);
	}
	
	/**
	 * Calls the full overload with an empty source folder.
	 */
	public void Initialize(Context ctx, String dstFolder) {
		Initialize(ctx, dstFolder, "");
	}
	
	public void Clear() {
		ClearEngines();
	}
	
	public String[] getDirections() {
		return GetDirections();
	}
	
	public class DirVersion {
		public long LingVersion;
		public long BinVersion;
	}
	
	public String[] getTopics(String dir) {
		return GetTopics(dir);
	}
	
	/**
	 * Each version comes from its own native call. Both values are read for the same dir string,
	 * which is passed through as given.
	 */
	public DirVersion getDirVersion(String dir) {
		DirVersion dirVersion = new DirVersion();
		dirVersion.LingVersion = GetDirLingVersion(dir);
		dirVersion.BinVersion = GetDirBinVersion(dir);
		return dirVersion;
	}
	
	public String getTopicName(String dir, String tpc) {
		// The bytes are decoded as UTF-16LE with no byte order mark. For example, the bytes 61 00
		// 62 00 decode to "ab".
		String res = new String(GetTopicName(dir, tpc), Charset.forName("UnicodeLittleUnmarked"));
		return res;
	}
	
	public String TranslateText(String dir, String str, String tpc) {
		loadTranslator(dir);
		// Only the native call gets the lowercased direction. The topic is passed unchanged, and
		// the text is sent NUL-terminated.
		String res = new String(Translate(dir.toLowerCase(), getCString(str), tpc), Charset.forName("UnicodeLittleUnmarked"));
		return res;
	}
	
	private void loadTranslator(String dir) {
	}
	/**
	 * Translates line by line, so no context crosses a line break. Input is decoded as UTF-16,
	 * which honours a byte order mark, and output is written as UTF-16 with platform line
	 * separators. An IOException is only logged and the method returns normally, and the finally
	 * block closes both streams.
	 */
	public void TranslateFile(String dir, String srcPath, String dstPath, String tpc) {
		File srcFile = new File(srcPath);
		File dstFile = new File(dstPath);

        BufferedReader reader = null;
		BufferedWriter writer = null;
		try {
			reader = new BufferedReader(
			        new InputStreamReader(
			        		new FileInputStream(srcFile), "UTF-16"));

			writer = new BufferedWriter(
 			       new OutputStreamWriter(new FileOutputStream(dstFile),"UTF16"));
 			
	        String line;

	        while ((line = reader.readLine()) != null) {
	        	writer.write(TranslateText(dir, line, tpc));
	        	writer.newLine();
	        }

			writer.flush();
			writer.close();

		} catch (IOException e) {
			Log.e("myLogs","TranslateFileError:" + e.toString());
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
			}
			try {
				if (writer != null)
					writer.close();
			} catch (IOException e) {
			}
		}
	}
	
    /** Set by a failed asset copy, so that InstallData leaves the marker unwritten. */
    private boolean copyFailed;

    /**
     * The NUL terminator is added before encoding. For example, "hi" becomes 6 bytes: 68 00 69 00
     * 00 00.
     */
    private byte[] getCString(String str) {
    	String s = str + '\0';
    	return s.getBytes(Charset.forName("UnicodeLittleUnmarked"));
    }
	
    /**
     * Above API level 8, this uses Context.getExternalFilesDir. If that returns null, or on older
     * levels, the path is built under the external storage root instead.
     */
    public static String getExternalFilesDir(Context ctx)
	{
		String
			res = null;
			
		if (Build.VERSION.SDK_INT > 8)
		{
			File
				dir = ctx.getExternalFilesDir(null);
				
			if (dir != null)
				res = dir.getPath();
		}
	
		if (res == null)
			res = Environment.getExternalStorageDirectory().getPath()
				+ "/Android/data/" + ctx.getPackageName() + "/files";
	
		return res;
	}
    
    
	/**
	 * If the ptdata marker exists, copying is skipped, so the assets are copied once per
	 * dstFolder. A failed copy leaves no marker, so the next Initialize tries again. An error
	 * while creating the marker is ignored.
	 */
	private void InstallData(Context inContext, String dstFolder) {
		File 
			stub = new File(dstFolder + "/ptdata");

			if (!stub.exists())
			{
				// copy new assets; the marker is written only after every file was copied
				copyFailed = false;
				// A trailing slash is added because the copy helpers join dstFolder and asset
				// paths directly.
				copyFileOrDir(inContext, dstFolder + "/", "langs");

				try {
					if (!copyFailed)
						stub.createNewFile();
				} catch (IOException e) {
				}
			}
		}
    
private void copyFileOrDir(Context context, String dstFolder, String path) {
    AssetManager assetManager = context.getAssets();
    String assets[] = null;
    try {
        Log.i("tag", "copyFileOrDir() "+path);
        assets = assetManager.list(path);
        // An empty listing makes the path count as a single file. Otherwise the directory is
        // created, unless it is one of the three excluded names, and each non-empty entry name is
        // passed to copyFile as path/name.
        if (assets.length == 0) {
            copyFile(context, dstFolder,path);
        } else {
        	if (path.compareToIgnoreCase("images") == 0 ||
        	    path.compareToIgnoreCase("sounds") == 0 ||
        	    path.compareToIgnoreCase("webkit") == 0  )
        	{
        	    return;
        	}
        	String fullPath = dstFolder + path;
            Log.i("tag", "path="+fullPath);
            File dir = new File(fullPath);
            if (!dir.exists() && !dir.mkdirs()){
                Log.i("tag", "could not create dir "+fullPath);
            }
           for (int i = 0; i < assets.length; ++i) {
               if (assets[i].isEmpty())
            	   continue;
               String p;
               // An empty path lists the root of the assets, so the names are used without a
               // prefix.
               if (path.equals(""))
                   p = "";
               else 
                   p = path + "/";
               copyFile(context, dstFolder,p + assets[i]);
           }
        }
    } catch (IOException ex) {
        Log.e("tag", "I/O Exception", ex);
        copyFailed = true;
    }
}
/**
 * Streams the asset to dstFolder plus its name in 1 KB chunks. For example, "langs/a.jpg" becomes
 * dstFolder + "langs/a". Any exception, including a failed open, sets copyFailed.
 */
private void copyFile(Context context, String dstFolder,String filename) {
    AssetManager assetManager = context.getAssets();

    InputStream in = null;
    OutputStream out = null;
    String newFileName = null;
    try {
        Log.i("tag", "copyFile() "+filename);
        in = assetManager.open(filename);
        // ".jpg" suffix is stripped from the stored asset name
        if (filename.endsWith(".jpg"))
            newFileName = dstFolder + filename.substring(0,filename.length()-4);
        else
            newFileName = dstFolder + filename;
        out = new FileOutputStream(newFileName);

        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        out.flush();
        out.close();
    } catch (Exception e) {
        Log.e("tag", "Exception in copyFile() of "+newFileName);
        Log.e("tag", "Exception in copyFile() "+e.toString());
        copyFailed = true;
    } finally {
        try {
            if (in != null)
                in.close();
        } catch (IOException e) {
        }
        try {
            if (out != null)
                out.close();
        } catch (IOException e) {
        }
    }
}

	/**
	 * Uses a logs directory under the external files directory. If the directory is missing it is
	 * created with mkdir, which makes only one level. Otherwise a separator block is added to an
	 * existing promt.log. Any exception is ignored.
	 */
	private void InitLog(Context ctx) {
    	try
    	{    		
    		String 
    			strLogDir = getExternalFilesDir(ctx) + "/logs";
    		String
    			strLogName = strLogDir + "/promt.log";

    		File
    			fileDir = new File(strLogDir);
    		
    		if (!fileDir.exists())
    		{
    			// create log dir
    			fileDir.mkdir();
    		}
    		else
    		{
    			// append a separator to an existing log file
    			File
    				logFile = new File(strLogName);
    			
    			if (logFile.exists())
    			{
    				FileWriter
    					fw = new FileWriter(logFile, true);
    				
    				fw.write("\n");
    				fw.write("------------------------------------------------------------\n");
    				fw.write("\n");
    				
    				fw.flush();
    				fw.close();
    			}
    		}    		
    	}
    	
    	catch(Exception e) 
    	{
    	}		
	}		
}
