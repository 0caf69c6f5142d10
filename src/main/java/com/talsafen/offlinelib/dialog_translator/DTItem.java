/*
 * Holds one dialog-translator exchange: source text, full and short translation, a direction id, a
 * topic and the dialog side it belongs to. It speaks either text in the language derived from the
 * direction id. It can also turn itself into a history element for the favorites store and
 * round-trip through JSON for the on-disk cache.
 */
package com.talsafen.offlinelib.dialog_translator;

import android.content.Context;

import com.talsafen.promtservicelib.Favorites;
import com.talsafen.promtservicelib.HistoryElement;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.PMTActivityHelper;
import com.talsafen.promtservicelib.Slid;
import com.talsafen.promtservicelib.TTSEngine;

import org.json.JSONObject;

public class DTItem
{
    String source;
    String translation;
    String short_translation;
    String topic;
    int dirId;
    DTItemType type;

    /**
     * The only way to build an item, since the constructor is private; fields are stored as given,
     * without checks.
     */
    public static DTItem Create(String source, String translation, String short_translation, int dirId, String topic, DTItemType type)
    {
        DTItem instance = new DTItem();
        instance.source = source;
        instance.translation = translation;
        instance.short_translation = short_translation;
        instance.type = type;
        instance.dirId = dirId;
        instance.topic = topic;
        return instance;
    }
    
    private DTItem()
    {
        
    }
    
    public void speakTranslation(Context context)
    {
        // The direction id maps to a prefix, and that prefix's target language supplies the RFC
        // language tag for speech; speakSource does the same with the source side.
        TTSEngine.speakText(context, short_translation, Slid.GetTarget(Slid.PrefixFromDirId(dirId)).RFCPrefix(), null, null);
    }

    public void speakSource(Context context)
    {
        TTSEngine.speakText(context, source, Slid.GetSource(Slid.PrefixFromDirId(dirId)).RFCPrefix(), null, null);
    }

    public HistoryElement getHistoryElement(Context context, IPromtConnector conn)
    {
        HistoryElement res = new HistoryElement();
        // The source text becomes the key, so two items with equal source text produce the same
        // history key.
        res.key = source;
        // The translation field gets an HTML rendering built from the source and the short
        // translation, not the stored full translation.
        res.translation = PMTActivityHelper.getHtml4Translation(context,  conn, null, source, this.short_translation, "", false, false);
        res.short_translation = this.short_translation;
        res.url = conn.getBaseTrTextUrl();
        res.template = this.topic;
        res.srcId  = Slid.GetSource(Slid.PrefixFromDirId(this.dirId)).Id();
        res.trgId = Slid.GetTarget(Slid.PrefixFromDirId(this.dirId)).Id(); 
        // The favorite flag is filled from the store's current contents for this element.
        res.favorite = ((Favorites) Favorites.get()).isElementExists(context, res);
        res.provider = conn.getTrProvider();
        return res;
    }
    
    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();
        try 
        {
            json.put("source", source);
            json.put("translation", translation);
            json.put("short_translation", short_translation);
            json.put("dirId", dirId);
            json.put("topic", topic);
            json.put("type", type);
        } 
        catch (Exception e) 
        {
            // If any put fails, null is returned instead of a partially filled object.
            json = null;
        }
        return json;
    }
    
    public static DTItem fromJSON(JSONObject json)
    {
        DTItem res = null;
        try
        {
            // Missing strings read as empty and a missing dirId reads as 0. The type is matched by
            // constant name, so a missing or unknown name makes valueOf throw, and the method then
            // returns null.
            res = DTItem.Create(
                    json.optString("source"), 
                    json.optString("translation"), 
                    json.optString("short_translation"), 
                    json.optInt("dirId"),
                    json.optString("topic"),
                    DTItemType.valueOf(json.optString("type")));
        }
        catch(Exception e)
        {
        }
        return res;
    }
    
}
