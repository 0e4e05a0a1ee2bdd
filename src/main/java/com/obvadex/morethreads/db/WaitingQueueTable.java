package com.obvadex.morethreads.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WaitingQueueTable{
    private String url;
    private long length;
    public static WaitingQueueTable dao = new WaitingQueueTable();

    private WaitingQueueTable(){}

    public WaitingQueueTable(String url,long length){
        this.url = url;
        this.length = length;
    }

    public boolean delete(String url){
        Map<String,String> whereArgs = new HashMap<>();
        whereArgs.put("url",url);
        return DatabaseUtil.getInstance().delete("wait_queue",whereArgs);
    }

    public long getLength() {
        return length;
    }

    public String getUrl() {
        return url;
    }

    public boolean isExistWithUrl(String url){
        String[] whereArgs = {url};
        List<Map> list = DatabaseUtil.getInstance().queryListMap("select * from wait_queue where url = ?",whereArgs);
        int size = list.isEmpty()? 0 :list.size();
        for(int i=0; i<size; i++){
            Map map = list.get(i);
            if(map.containsKey("url") && map.get("url").equals(url)){
                return true;
            }
        }
        return false;
    }

    public WaitingQueueTable pop(){
        WaitingQueueTable result = null;
        List<Map> list = DatabaseUtil.getInstance().queryListMap("select * from wait_queue",null);
        if(!list.isEmpty()){
            Map map = list.get(0);
            String wait_queue_url = (String) map.get("url");
            long wait_queue_length = Long.valueOf(String.valueOf(map.get("length")));
            delete(wait_queue_url);
            result = new WaitingQueueTable(wait_queue_url,wait_queue_length);
        }
        return result;
    }

    public boolean save() {
        Map<String,Object> args = new HashMap<>();
        args.put("url",url);
        args.put("length",length);
        return DatabaseUtil.getInstance().insert("wait_queue",args);
    }
}
