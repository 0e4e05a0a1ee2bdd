/*
 * Runs a multi-threaded download of one file by splitting its length into MAX_DOWN_NUM ranges,
 * each fetched by a DownLoadBlock on ThreadExecutor, all sharing one DataBlock and one main-looper
 * Handler. The Handler turns block messages into work: progress updates the FileInfoTable, calls
 * downProcess and broadcasts a percentage; completion records the URL, deletes stored progress and
 * calls downComplete; an error sets every block to STATUS_ERROR. initTaskInfo and setCallBack must
 * come before start, because createDown reads fileInfoTable and the Handler calls _downCall.
 * pause, cancel and continueDown push a new status to every block; continueDown replaces the
 * blocks with new ones that resume from their stored rows.
 */
package com.obvadex.morethreads.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obvadex.b.ObvaDexLogUtil;
import com.obvadex.morethreads.db.DownloadedTable;
import com.obvadex.morethreads.db.FileInfoTable;
import com.obvadex.morethreads.tool.MLog;
import com.obvadex.morethreads.tool.ThreadExecutor;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class DownloadTask {
    /**
     * Status codes shared with DownLoadBlock and carried as Message.what.
     */
    public static int STATUS_DOWN     =   0 ;
    public static int STATUS_PAUSE    =   1 ;
    public static int STATUS_CANCEL   =   2 ;
    public static int STATUS_COMPELE  =   3 ;
    public static int STATUS_READY    =   4 ;
    public static int STATUS_ERROR    =   5 ;
    public static int STATUS_WAIT     =   6 ;
    public static int STATUS_ADD      =   7 ;

    Context mContext = null ;
    private int down_status = 0 ;
    IDownCall _downCall ;
    /**
     * Filled by createDown in order, so index i holds the block with key String.valueOf(i).
     */
    private List<DownLoadBlock> blockList = new ArrayList<>() ;
    FileInfoTable fileInfoTable = null ;

    /**
     * cancelAllBlock, launchDown and isPause loop up to this count, so blockList must hold at
     * least this many blocks.
     */
    public static int MAX_DOWN_NUM    = 5 ;

    public interface IDownCall {
        void downComplete(FileInfoTable table) ;
        void downCancel(FileInfoTable table) ;
        void downError(FileInfoTable table);
        void downPause(FileInfoTable table);
        void downProcess(FileInfoTable table) ;
    }

    public DownloadTask(Context context){
        mContext = context;
        down_status = STATUS_READY;
    }

    /**
     * Setting STATUS_ERROR makes running copy loops break and close; downError is then called once
     * for the task.
     */
    final void cancelAllBlock(){
        MLog.e("down","cancel all block");
        for(int i = 0; i < MAX_DOWN_NUM ;i++){
            blockList.get(i).setDown_status(STATUS_ERROR);
        }
        _downCall.downError(fileInfoTable);
    }

    /**
     * Blocks that never ran have no row, so their delete only logs.
     */
    final void clean(){
        for(int i = 0 ;i < blockList.size() ;i++){
            blockList.get(i).delete();
        }

        if(fileInfoTable != null){
            fileInfoTable.delete();
        }
    }

    private void createDown(){
        // Example: length 1003 gives perThreadSize 200 and ranges 0-199, 200-399, 400-599,
        // 600-799, 800-1002; the last block takes the remainder.
        long perThreadSize = fileInfoTable.getLength() / MAX_DOWN_NUM;
        DataBlock dataBlock = new DataBlock() ;
        DownLoadBlock downLoadBlock = null ;
        for(int i = 0; i < MAX_DOWN_NUM ;i++){
            //开始位置
            long start = perThreadSize*i;
            //结束位置
            long end = perThreadSize*(i+1) - 1;
            if(i == MAX_DOWN_NUM - 1){
                //下载长度除不尽，最后一个下载线程负责下载完剩余的部分
                end = fileInfoTable.getLength() - 1;
            }
            MLog.e("createdown","start:"+perThreadSize*i+" end:"+end);
            downLoadBlock = new DownLoadBlock(String.valueOf(i),fileInfoTable.getFileName(),fileInfoTable.getUrl(),start,end,handler);
            downLoadBlock.setDataBlock(dataBlock);
            blockList.add(downLoadBlock) ;
        }
    }

    private void launchDown(){
        // The status is set to STATUS_DOWN before any block is submitted, so each run passes its
        // status check.
        setDown_status(STATUS_DOWN);
        for(int i = 0; i < MAX_DOWN_NUM ;i++){
            blockList.get(i).setDown_status(down_status);
            ThreadExecutor.getInstance().execute(blockList.get(i));
        }
    }

    /**
     * Running on the main looper keeps callbacks, database updates and broadcasts on one thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Object obj = msg.obj ;
            if (msg.what == STATUS_COMPELE) {
                fileInfoTable.setFinish(fileInfoTable.getLength());
                saveDownInfo();
                clean();
                _downCall.downComplete(fileInfoTable);
            }else if(msg.what == STATUS_ERROR){
                cancelAllBlock();
            }
            else if(msg.what == STATUS_DOWN){
                // Progress is the sum of finished over all blocks.
                fileInfoTable.setFinish(getFinished());
                fileInfoTable.update();//实时更新数据库
                _downCall.downProcess(fileInfoTable);

                NumberFormat numberFormat = NumberFormat.getInstance();
                // 设置精确到小数点后0位
                numberFormat.setMaximumFractionDigits(0);
                // Example: 512 of 2048 bytes gives 25 and "25%". The action is "downloadcontent"
                // plus the file name without its last four characters, so "a.mp4" gives
                // "downloadcontenta".
                String result = numberFormat.format((float) fileInfoTable.getFinish() / (float) fileInfoTable.getLength() * 100);
                Intent broadIntent = new Intent("downloadcontent"+fileInfoTable.getFileName().substring(0,fileInfoTable.getFileName().length()-4));
                broadIntent.putExtra("progress", result+"%");
                broadIntent.putExtra("state", "1");
                mContext.sendBroadcast(broadIntent);
            }
            MLog.e("下载控制", "文件名=" + fileInfoTable.getFileName() + " 下载地址=" + fileInfoTable.getUrl() +
                    "\n 状态=" + msg.what +" 进度="+ (fileInfoTable.getFinish()/1024/1024)+"MB | "+
                    fileInfoTable.getLength()/1024/1024+"MB") ;
        }
    };

    /**
     * Cancelled blocks return without messages; clean removes the stored rows, so a later download
     * of the same URL starts from zero.
     */
    public void cancel(){
        setDown_status(STATUS_CANCEL);
        for(int i = 0 ;i < blockList.size() ;i++){
            blockList.get(i).setDown_status(STATUS_CANCEL);
        }
        clean();
        MLog.e("my_cancel",fileInfoTable.getUrl()+"取消");
        _downCall.downCancel(fileInfoTable);
    }

    /**
     * Old blocks are set to STATUS_CANCEL so their loops return; start then builds new blocks and
     * a new DataBlock, and each new block finds its row by key and URL and resumes from its stored
     * finish.
     */
    public void continueDown(){
        ObvaDexLogUtil.d(">>>>>>>>继续下载");
        setDown_status(STATUS_DOWN);
        for(int i = 0 ;i < blockList.size() ;i++){
            blockList.get(i).setDown_status(STATUS_CANCEL);
        }
        blockList.clear();
        start();
    }

    public int getDown_status(){
        return down_status ;
    }

    public long getFinished(){
        long finished = 0 ;
        for(int i = 0 ;i < blockList.size() ;i++){
            finished += blockList.get(i).getFinished() ;
        }
        return finished ;
    }

    public FileInfoTable getmFileInfoTable() {
        return fileInfoTable;
    }

    public void initTaskInfo(FileInfoTable fileInfoTable){
        this.fileInfoTable = fileInfoTable ;
    }

    /**
     * True only when each of the first MAX_DOWN_NUM blocks reports STATUS_PAUSE.
     */
    public boolean isPause(){
        boolean isp = false ;
        for(int i = 0; i < MAX_DOWN_NUM ;i++){
            if( blockList.get(i).getDown_status() != STATUS_PAUSE){
                return isp ;
            }
        }
        return !isp;
    }

    /**
     * Paused blocks break out and close; their rows keep the finish from the last periodic update.
     */
    public void pause(){
        setDown_status(STATUS_PAUSE);
        for(int i = 0 ;i < blockList.size() ;i++){
            blockList.get(i).setDown_status(down_status);
        }
        _downCall.downPause(fileInfoTable);
    }


    final void saveDownInfo(){
        // The URL is recorded only once, however often a download of it completes.
        if(!DownloadedTable.dao.isStoreByUrl(fileInfoTable.getUrl())){
            DownloadedTable downloadedTable = new DownloadedTable();
            downloadedTable.setUrl(fileInfoTable.getUrl());
            downloadedTable.save();
        }
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public DownloadTask setCallBack(IDownCall iDown){
        _downCall =  iDown;
        return this ;
    }

    public void setDown_status(int down_status) {
        this.down_status = down_status;
    }

    public void start() {
        createDown();
        launchDown();
    }

}
