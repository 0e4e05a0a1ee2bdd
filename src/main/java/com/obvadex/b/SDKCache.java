/*
 * Wraps the "obvadex_cache" SharedPreferences file in one shared instance. init must run before
 * any setter or getter, because sp and editor stay null until then. Each setter commits at once,
 * and each getter returns a default when the key is missing or the read throws.
 */
package com.obvadex.b;

import android.content.Context;
import android.content.SharedPreferences;

public class SDKCache {
    private static SDKCache instance = null;
    
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    private SDKCache(){}
    public static SDKCache getInstance(){
        if (instance == null)
            instance = new SDKCache();
        return instance;
    }
    public void init(Context context){
        // Uses the application context so no shorter-lived context is held; one editor is reused
        // by every setter.
        sp = context.getApplicationContext().getSharedPreferences("obvadex_cache", Context.MODE_PRIVATE);
        editor = sp.edit();
    }
    public void setUUid(String key,String value){
        editor.putString(key, value);
        // commit() writes synchronously on the calling thread and returns only when the write is
        // finished.
        editor.commit();
    }
    public void setValue(String key,String value){
        editor.putString(key, value);
        editor.commit();
    }
    public void setsdkValue(String key,String value){
        editor.putString(key, value);
        editor.commit();
    }
    public void setsdkVer(String value){
        editor.putString("sdkVer_ztop", value);
        editor.commit();
    }
    public void remove(String key){
        editor.remove(key);
        editor.commit();
    }
    public String getUUid(String key){
        String data = "";
        try{
            data = sp.getString(key,"");
            }catch(Exception e){}
        return data;
    }
    public String getValue(String key){
        String data = "";
        try{
            data = sp.getString(key,"");
            }catch(Exception e){}
        return data;
    }
    public String getsdkValue(String key){
        String data = "0";
        try{
            // Missing keys read as "0", and so does a failed read.
            data = sp.getString(key,"0");
            }catch(Exception e){}
        return data;
    }
    public String getsdkVer(){
        // Unlike the other getters, a failed read gives null, while a missing key gives "".
        String data = null;
        try{
            data = sp.getString("sdkVer_ztop","");
            }catch(Exception e){}
        return data;
    }
    
    
    
        
}
