/*
 * Keeps the dialog translator's entries in memory and persists them as a JSON array in dt.cache
 * inside the app cache directory. Load and save share one static lock, so they never overlap
 * within the process. Save writes to a .tmp file first and then moves it into place, optionally on
 * a background thread. Only the newest entries up to a given limit are written, and entries that
 * fail to parse are dropped on load.
 */
package com.talsafen.offlinelib.dialog_translator;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;

public class DialogTranslatorCache
{
    /**
     * Static, so it guards the single cache file across all instances.
     */
    private static Object _lock = new Object();
    ArrayList<DTItem> _list = new ArrayList<DTItem>();

    private static String convertStreamToString(InputStream is) throws IOException 
    { 
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            // Every line, including the last, gets a trailing newline, which the JSON parser skips
            // as whitespace.
            sb.append(line).append("\n");
        }
        reader.close();

        return sb.toString();
    }
    
    private static String getPath(Context context)
    {
        return String.format("%s/dt.cache", context.getCacheDir().getAbsolutePath());
    }
    
    public static DialogTranslatorCache load(Context context)
    {
        DialogTranslatorCache res = null;
        
        File file = new File(getPath(context));
        
        // A missing file yields an empty cache without taking the lock.
        if(file.exists() == false)
            res = new DialogTranslatorCache();
        else
        {
            synchronized (_lock)
            {
                // Checked again once the lock is held, since a save may have replaced the file in
                // the meantime.
                if(file.exists() == true)
                {
                    try
                    {
                        FileInputStream fis = new FileInputStream(file);
                        String content = convertStreamToString(fis);
                        res = new DialogTranslatorCache();
                        res.loadFromJSONString(content);
                    }
                    catch(Exception e)
                    {
                        // A read failure returns null rather than an empty cache, so callers must
                        // handle null. Malformed JSON does not reach this catch, because
                        // loadFromJSONString absorbs its own errors and leaves the list empty or
                        // partly filled.
                        res = null;
                    }
                }
                else
                {
                    res = new DialogTranslatorCache();
                }
                
            }
        }
        return res;
    }

    public static void save(Context context, DialogTranslatorCache target, int maxItems)
    {
        // Serialization runs on the calling thread before the lock is taken; null means nothing is
        // written.
        String json = target.saveToJSONString(maxItems);
        if(json == null)
        {
            Log.e("DialogTranslatorCache", "Could not serialize dialog cache");
            return;
        }
        File file = new File(getPath(context));
        synchronized (_lock)
        {
            // New content goes to a .tmp sibling first, so a failed write leaves the existing
            // cache file as it was.
            File tmp = new File(file.getAbsolutePath() + ".tmp");
            FileOutputStream sw = null;
            try
            {
                sw =  new FileOutputStream(tmp, false);
                sw.write(json.toString().getBytes("utf-8"));
                sw.flush();
                sw.close();
                // Cleared after a successful close, so the finally block cleans up only when
                // writing or closing threw.
                sw = null;

                // Between this delete and the rename the cache file is absent, but a load waiting
                // on the lock cannot observe that gap.
                if(file.exists() == true)
                    file.delete();
                if(tmp.renameTo(file) == false)
                    Log.e("DialogTranslatorCache", "Could not replace dialog cache file");
            }
            catch(Exception e)
            {
                Log.e("DialogTranslatorCache", "Could not save dialog cache", e);
            }
            finally
            {
                // Here sw is still set only after a failure, so the partial temp file is closed
                // and deleted.
                if(sw != null)
                {
                    try
                    {
                        sw.close();
                    }
                    catch(IOException e)
                    {
                    }
                    tmp.delete();
                }
            }
            
        }
    }
    
    public void add(DTItem item)
    {
        _list.add(item);
    }

    public void save(final Context context, final int maxItems)
    {
        // Each call starts a new thread that serializes and writes this instance. Calls are not
        // queued, so concurrent saves take the lock in turn, and the last to write leaves its
        // content.
        Thread th = new Thread(new Runnable() {
            
            @Override
            public void run() 
            {
                DialogTranslatorCache.save(context,   DialogTranslatorCache.this,  maxItems);
            }
            
        });
        th.start();
    }
    
    public int size()
    {
        return _list.size();
    }
    
    public DTItem get(int pos)
    {
        return _list.get(pos);
    }

    public void removeAt(int pos)
    {
        _list.remove(pos);
    }
    
    /**
     * Returns the live list, so changes made through it show up in this cache.
     */
    ArrayList<DTItem> getArray()
    {
        return _list;
    }
    
    public void clear()
    {
        _list.clear();
    }
    
    String saveToJSONString(int maxItems)
    {
        String res = null;
        try
        {
            JSONArray jarray = new JSONArray();
            
            // Keeps the newest entries. With 10 items and maxItems 4, ii starts at 6 and entries 6
            // to 9 are saved. When maxItems exceeds the size, all entries are saved.
            int ii = maxItems > this.size() ? 0 : this.size() - maxItems;
            for(; ii < this.size(); ii++)
                jarray.put(this.get(ii).toJSON());
            res = jarray.toString();
        }
        catch(Exception e)
        {
        }
        return res;
    }

    void loadFromJSONString(String json)
    {
        // The list is cleared first, so a parse error partway leaves only the entries read before
        // it.
        this._list.clear();
        try
        {
            JSONArray jarray = new JSONArray(json);
            for(int ii = 0; ii < jarray.length(); ii++)
            {
                DTItem item = DTItem.fromJSON(jarray.getJSONObject(ii));
                if(item != null)
                    this._list.add(item);
            }
        }
        catch(Exception e)
        {
        }
    }

}
