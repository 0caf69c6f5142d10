/*
 * Lists providers, each with a lookup id, a logo drawable and two links, and finds a provider by
 * its id.
 */
package com.talsafen.offlinelib;

enum ProviderInfo
{
    PROMT ("promt" ,R.drawable.promt_logo ,"http://ru.downloads.example/Download/", "http://intl.downloads.example/Download/"),
    MICROSOFT ("bing",R.drawable.msft_logo, "http://aka.ms/MicrosoftTranslatorAttribution");

    public String getId() {
        return _id;
    }

    public String getUrlRu() {
        return _urlRu;
    }

    public String getUrlInt() {
        return _urlInt;
    }

    public int getLogoResId() {
        return _iLogoResId;
    }

    private String _id;
    private String _urlRu;
    private String _urlInt;
    private int _iLogoResId;

    ProviderInfo(String id, int logoResId,  String urlRu, String urlInt)
    {
        _id = id;
        _urlRu = urlRu;
        _urlInt = urlInt;
        _iLogoResId = logoResId;
    }
    /**
     * A provider with a single link uses it for both the urlRu and urlInt values.
     */
    ProviderInfo(String id, int logoResId,  String url)
    {
        this(id, logoResId, url, url);
    }

    /**
     * Matching ignores case, so "BING" returns MICROSOFT; a null or unknown id returns null.
     */
    public static ProviderInfo fromId(String id){
        if(id != null){
            for(ProviderInfo pi : ProviderInfo.values()){
                if(pi.getId().compareToIgnoreCase(id) == 0){
                    return pi;
                }
            }
        }
        return null;
    }
}
