package com.obvadex.morethreads.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadInfoTable {
    private String url;
    private String key;
    private long start;
    private long end;
    private long finish;
    public static ThreadInfoTable dao = new ThreadInfoTable();

    private ThreadInfoTable(){}

    public ThreadInfoTable(String url, long start, long end,long finish, String key) {
        this.url = url;
        this.start = start;
        this.end = end;
        this.finish = finish;
        this.key = key;
    }

    public boolean delete(){
        Map<String,String> whereArgs = new HashMap<>();
        whereArgs.put("url",url);
        return DatabaseUtil.getInstance().delete("thread_info",whereArgs);
    }

    public ThreadInfoTable findThreadInfo(String key,String url){
        List<Map> list = DatabaseUtil.getInstance().queryListMap("select * from thread_info",null);
        int size = list.isEmpty() ? 0 : list.size();
        for(int i=0; i<size; i++){
            Map map = list.get(i);
            if(map.containsKey("url") && map.get("url").equals(url)){
                if(map.containsKey("key") && map.get("key").equals(key)){
                    long start = Long.valueOf(String.valueOf(map.get("start")));
                    long end = Long.valueOf(String.valueOf(map.get("end")));
                    long finish = Long.valueOf(String.valueOf(map.get("finish")));
                    return new ThreadInfoTable(url,start,end,finish,key);
                }
            }
        }
        return null;
    }

    public long getEnd() {
        return end;
    }

    public long getFinish() {
        return finish;
    }

    public long getStart() {
        return start;
    }

    public String getUrl() {
        return url;
    }

    public boolean save(){
        Map<String,Object> args = new HashMap<>();
        args.put("url",url);
        args.put("start",start);
        args.put("end",end);
        args.put("finish",finish);
        args.put("key",key);
        return DatabaseUtil.getInstance().insert("thread_info",args);
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setFinish(long finish) {
        this.finish = finish;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean update() {
        Map<String,Object> args = new HashMap<>();
        args.put("finish",finish);

        Map<String,String> whereArgs = new HashMap<>();
        whereArgs.put("url",url);
        whereArgs.put("key",key);
        return DatabaseUtil.getInstance().update("thread_info",args,whereArgs);
    }
}
