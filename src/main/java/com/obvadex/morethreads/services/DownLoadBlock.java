/*
 * Downloads one byte range of a remote file into a local file on a worker thread, resuming from
 * progress stored in a ThreadInfoTable row. run loads or creates that row, requests the remaining
 * range with an HTTP Range header, and copies the body into a RandomAccessFile at the matching
 * offset. The volatile down_status is set from other threads to pause, cancel or fail the copy
 * loop, which checks it before every read. Progress and final states go to the owner's Handler as
 * messages whose what is the status and whose obj is this block. setDataBlock must be called
 * before run, because the completion and error paths call the shared DataBlock.
 */
package com.obvadex.morethreads.services;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.obvadex.b.DnGlobal;
import com.obvadex.b.ObvaDexLogUtil;
import com.obvadex.morethreads.db.ThreadInfoTable;
import com.obvadex.morethreads.tool.MLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadBlock implements Runnable {
    private URL url = null;
    private HttpURLConnection connection = null;
    private RandomAccessFile raf = null;
    private InputStream is = null ;
    /**
     * Bytes of this block written so far, including progress restored from the stored row;
     * DownloadTask.getFinished sums this over all blocks.
     */
    private long finished = 0;
    private String key;
    private String fileName;
    private long startPosition;
    private long endPosition;
    private Handler handler;
    private ThreadInfoTable threadInfo = null ;
    /**
     * One DataBlock is shared by every block of a task and counts blocks that ended or failed.
     */
    private volatile DataBlock dataBlock ;
    private static final String TAG = "DownLoadBlock";
    /**
     * The initial 0 equals STATUS_DOWN, so a block whose status is never set still downloads.
     */
    private volatile int down_status = 0;
    private String videoUrl;
    private int repeatCount = 0 ;
    private Context mContext ;

    DownLoadBlock(String key, String fileName, String videoUrl, long startPosition, long endPosition, Handler handler) {
        this.key = key;
        this.fileName = fileName;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.handler = handler;
        this.videoUrl = videoUrl ;
    }


    /**
     * Each resource is closed on its own, so one failing close does not stop the others; run calls
     * this in finally, so it also runs after pause, cancel, error and completion.
     */
    private void close() {
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
            }
        }
        if (connection != null) {
            connection.disconnect();
        }
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        raf = null;
    }




    /**
     * The Handler given by DownloadTask runs on the main looper, so status handling happens there
     * in message order.
     */
    private void notifyNotification() {
        Message message = Message.obtain();
        message.obj = this ;
        message.what = down_status;
        handler.sendMessage(message);
    }

    /**
     * threadInfo is set only once run has started, so a block that never ran just logs here;
     * clearing it also makes a running copy loop stop.
     */
    public void delete() {
        if(threadInfo != null){
            threadInfo.delete();
            threadInfo = null;
        }else{
            MLog.e("downloadblock","deleteThreadInfo error !"+videoUrl) ;
        }
    }

    public DataBlock getDataBlock() {
        return dataBlock;
    }

    int getDown_status() {
        return down_status;
    }

    long getFinished() {
        return finished;
    }


    @Override
    public void run() {
        // The row is looked up by block key and URL, so a resumed block takes its start, end and
        // finish from the row rather than from the constructor values.
        threadInfo = ThreadInfoTable.dao.findThreadInfo(key,videoUrl) ;
        if (threadInfo == null) {
            threadInfo = new ThreadInfoTable(videoUrl,startPosition,endPosition,0,key) ;
            threadInfo.save();
        }
        long t = 0;
        // A block whose status is already anything other than STATUS_DOWN does nothing.
        if(down_status == DownloadTask.STATUS_DOWN){
            try {
                url = new URL(threadInfo.getUrl());
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setRequestMethod("GET");
                long start = threadInfo.getStart();
                long finish = threadInfo.getFinish();
                // Resume offset: with start 1000 and finish 200 the request asks for
                // bytes=1200-end and the file is later seeked to 1200.
                long s = start + finish;
                new StringBuilder("run: end:").append(threadInfo.getEnd());
                connection.setRequestProperty("Range", "bytes=" + s + "-" + threadInfo.getEnd());
                connection.connect();

                MLog.e("down", "connection code is :" + connection.getResponseCode());
                // Any reply other than 206 is treated as a redirect: the same range is requested
                // again from the Location header URL; the check is repeated once after the file is
                // opened.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    ObvaDexLogUtil.d(">>>>>>>>>收到请求206");
                    String loc = connection.getHeaderField("Location");
                    url = new URL(loc);
                    connection.disconnect();
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Range", "bytes=" + s + "-" + threadInfo.getEnd());
                    connection.connect();
                }

                File file = new File(DnGlobal.path, fileName);
                // Every block of the task opens the same file and writes only its own range; "rwd"
                // writes content to storage synchronously.
                raf = new RandomAccessFile(file, "rwd");
                raf.seek(s);
                MLog.e("start---", "(start+finish)" + s + "  end:----" + threadInfo.getEnd() + " code:" + connection.getResponseCode());

                // Adding the stored finish makes finished the block's total, so the value saved at
                // each update is not relative to this session.
                finished += threadInfo.getFinish();

                MLog.e("getContentLength==", "" + connection.getContentLength());
                if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {//若仍不是206，则获取跳转链接重新访问
                    ObvaDexLogUtil.d(">>>>>>>>>再次收到206");
                    String loc1 = connection.getHeaderField("Location");
                    url = new URL(loc1);
                    connection.disconnect();
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Range", "bytes=" + s + "-" + threadInfo.getEnd());
                    connection.connect();
                }
                is = connection.getInputStream();
                byte[] buffer = new byte[2048];
                int len = 0;
                long updateTime = 0;
                while(true) {//进度
                    // Pause and error break out so finally closes resources; cancel returns
                    // without sending any message.
                    if(down_status == DownloadTask.STATUS_PAUSE){//下载暂停
                        break;
                    }else if(down_status == DownloadTask.STATUS_CANCEL){
                        MLog.e("down_cancel", "下载块取消");
                        return ;
                    }else if (down_status == DownloadTask.STATUS_ERROR) {
                        break;
                    }
                    len = is.read(buffer);
                    // End of stream: the final count is stored and the shared counter increased;
                    // the block that makes dataBlock report over turns into STATUS_COMPELE through
                    // DownEvent and the catch below.
                    if (len == -1) {//当前下载块读取完毕
                        MLog.e("down_complete", "gameID:" + videoUrl);
                        threadInfo.setFinish(finished);
                        MLog.e("downID",""+threadInfo.getUrl());
                        threadInfo.update();
                        dataBlock.addCount();
                        if (dataBlock.isOver()) {//下载完成了
                            throw new DownEvent("下载完成",DownloadTask.STATUS_COMPELE) ;
                        }
                        break;
                    }

                    raf.write(buffer, 0, len);
                    finished += len;
                    // delete from another thread clears threadInfo, so the loop stops once the
                    // rows have been removed.
                    if (threadInfo == null) {
                        break;
                    }
                    // The row is written at most about once a second; updateTime starts at 0, so
                    // the first chunk is stored at once.
                    if(System.currentTimeMillis() - updateTime > 1000){
                        updateTime = System.currentTimeMillis() ;
                        threadInfo.setFinish(finished);
                        threadInfo.update();
                    }

                    // Progress messages are limited to one per 300 ms; t starts at 0, so the first
                    // chunk sends one.
                    if((System.currentTimeMillis() -t) > 300){
                        t = System.currentTimeMillis() ;
                        notifyNotification();
                    }
                }
            }catch (DownEvent e){
                // The event's status replaces the block's status and is sent once.
                down_status    = e.down_status;
                notifyNotification();
            }catch (Exception e) {
                e.printStackTrace();
                MLog.e("down", "downLoadBlock:-->下载 "+videoUrl+" ==>>" + e.getMessage() + "线程id："+ Thread.currentThread().getId());
                // Failures during cancellation are not reported.
                if(down_status != DownloadTask.STATUS_CANCEL) {
                    down_status =   DownloadTask.STATUS_ERROR;
                    // Only a block for which the shared counter returns 1 sends STATUS_ERROR, so
                    // the task normally receives a single error message.
                    int reCount = dataBlock.addCount();
                    // 只由第一个出错的下载块通知错误
                    if (reCount == 1) {
                        MLog.e("down", "通知下载" + videoUrl + "错误,线程id:" + Thread.currentThread().getId());
                        notifyNotification();
                    }
                }
            } finally {
                close();
            }
        }else{
            MLog.e("down","down load error ,the down status is not down !");
            return ;
        }
    }

    void setDataBlock(DataBlock dataBlock) {
        this.dataBlock = dataBlock;
    }

    void setDown_status(int down_status) {
        this.down_status = down_status;
    }

    public void setFinished(long finished) {
        this.finished = finished;
    }
}
