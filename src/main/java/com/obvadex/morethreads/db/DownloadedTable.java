package com.obvadex.morethreads.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadedTable{
    private String url;
    private String localPath;
    public static DownloadedTable dao = new DownloadedTable();
    public DownloadedTable() {}

    public DownloadedTable(String url,String localPath){
        this.url = url;
        this.localPath = localPath;
    }


    public boolean deleteByUrl(String url){
        Map<String,String> whereArgs = new HashMap<>();
        whereArgs.put("url",url);
        return DatabaseUtil.getInstance().delete("downloaded",whereArgs);
    }


    public String getLocalPath() {
        return localPath;
    }

    public String getUrl() {
        return url;
    }

    public boolean isStoreByUrl(String url){
        List<Map> list = DatabaseUtil.getInstance().queryListMap("select * from downloaded where url = ?",
                new String[]{url});
        int size = list.isEmpty()? 0 :list.size();
        for(int i=0; i<size; i++){
            Map map = list.get(i);
            if(map.containsKey("url") && map.get("url").equals(url)){
                return true;
            }
        }
        return false;
    }

    public boolean save(){
        Map<String,Object> args = new HashMap<>();
        args.put("url",url);
        args.put("localPath",localPath);
        return DatabaseUtil.getInstance().insert("downloaded",args);
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
