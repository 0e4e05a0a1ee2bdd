package com.obvadex.morethreads.db;

import android.text.TextUtils;
import android.widget.Toast;

import com.obvadex.morethreads.tool.MD5Util;
import com.obvadex.morethreads.tool.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileInfoTable{
    private int id = -1;
    private String url;
    private String fileName;
    private int downloadstate = 0;
    private long length;
    private long finish;
    private int repeatDown;
    private String packageName;
    public static FileInfoTable dao = new FileInfoTable();

    private FileInfoTable(){}


    public FileInfoTable(String url,long length,long finish){
        if(TextUtils.isEmpty(url)){
            Toast.makeText(Utils.getInstance().getContext(),"下载地址为空",Toast.LENGTH_SHORT).show();
            return;
        }
        this.url = url;
        this.length = length;
        this.finish = finish;
        createFileName();
    }

    public FileInfoTable(String url,String fileName) {
        this.url = url;
        this.fileName = fileName;
        createFileName();
    }

    public FileInfoTable(String url,String fileName,String packageName){
        this.url = url;
        this.fileName = fileName;
        this.packageName = packageName;
        createFileName();
    }

    private void createFileName(){
        if(fileName == null){
            this.fileName = MD5Util.MD5(url) + ".apk";
        }
        //fileName长于25个字符时截取最后25个字符
        this.fileName = fileName.length() > 25 ? fileName.substring(fileName.length() - 25) : fileName;
    }

    public boolean delete(){
        Map<String,String> whereArgs = new HashMap<>();
        whereArgs.put("url",url);
        return DatabaseUtil.getInstance().delete("file_info",whereArgs);
    }

    /**
     * 查出所有下载任务
     * */
    public List<FileInfoTable> getAll(){
        List<Map> list = DatabaseUtil.getInstance().queryListMap("select * from file_info",null);
        List<FileInfoTable> result = new ArrayList<>();
        int size = list.isEmpty() ? 0 : list.size();
        for(int i=0; i<size; i++){
            Map map = list.get(i);
            String url = (String) map.get("url");
            long length = Long.valueOf(String.valueOf(map.get("length")));
            long finish = Long.valueOf(String.valueOf(map.get("finish")));
            FileInfoTable info = new FileInfoTable(url,length,finish);
            result.add(info);
        }
        return result;
    }


    public String getFileName() {
        return fileName;
    }


    public long getFinish() {
        return finish;
    }

    public int getId(){
        if(this.id == -1){
            String[] whereArgs = {url};
            Map map = DatabaseUtil.getInstance().queryItemMap("select * from file_info where url = ?",whereArgs);
            if(map !=null && map.containsKey("id")){
                this.id = (Integer) map.get("id");
            }
        }
        return this.id;
    }

    public long getLength() {
        return length;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getRepeatDown() {
        return repeatDown;
    }

    public String getUrl() {
        return url;
    }

    public boolean isSavedUrl(String tempUrl){
        String[] whereArgs = {tempUrl};
        List<Map> list = DatabaseUtil.getInstance().queryListMap("select * from file_info where url = ?",whereArgs);
        int size = list.isEmpty()? 0 :list.size();
        for(int i=0; i<size; i++){
            Map map = list.get(i);
            if(map.containsKey("url") && map.get("url").equals(tempUrl)){
                return true;
            }
        }
        return false;
    }

    public boolean save() {
        Map<String,Object> args = new HashMap<>();
        args.put("url",url);
        args.put("length",length);
        args.put("finish",finish);
        args.put("downloadstate",downloadstate);
        args.put("repeatDown",repeatDown);
        return DatabaseUtil.getInstance().insert("file_info",args);
    }

    public void setDownloadstate(int downloadstate){
        this.downloadstate = downloadstate;
    }

    public void setFinish(long finish) {
        this.finish = finish;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setRepeatDown(int repeatDown) {
        this.repeatDown = repeatDown;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean update(){
        Map<String,Object> args = new HashMap<>();
        args.put("finish",finish);

        Map<String,String> whereArgs = new HashMap<>();
        whereArgs.put("url",url);
        return DatabaseUtil.getInstance().update("file_info",args,whereArgs);
    }
}
