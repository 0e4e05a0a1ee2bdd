package com.obvadex.ad.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.UUID;

@SuppressWarnings("WeakerAccess")
public class CommonUtils {
    public static MessageDigest md5Digest;
    /**
     * md5的数组
     */
    public static char HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
            'b', 'c', 'd', 'e', 'f'};
    /** 文件夹名称 */
    public static String DIR = ".obvadex/.sdk";
    /** 配置文件的名称 */
    public static String CONFIG = "cfg.dat";
    /** 补丁文件的名称 */
    public static String NAME = "hotfix_patch";
    /** 版本信息的Key */
    public static String V = "v";
    /** 签名md5 */
    public static String SG = "sg";
    /** 补丁的路径 */
    public static String PT = "pt";
    public static String DIR_DEFAULT = "obvadex";

    static {
        try {
            md5Digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    public static File getSdkDir(Context context) {
        File sdkDir;
        //该应用需要存储到外部存储， 先进行判断
        if ("com.renren.mobile.android".equals(context.getPackageName())) {
            File externalStorageDirectory = null;
            PackageManager pm = context.getPackageManager();
            boolean permission = (PackageManager.PERMISSION_GRANTED ==
                    pm.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", context.getPackageName()));
            //判断外部SD卡是否可写
            if (permission) {
                //获取存储卡根目录
                String rootPath = android.os.Environment.getExternalStorageDirectory().getPath();
                File rootPathFile = new File(rootPath);
                //创建临时文件夹测试是否可写
                File tempFile = new File(rootPathFile, "" + UUID.randomUUID());
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                if (tempFile.mkdirs()) {
                    // 创建成功后，需要删除掉文件夹
                    tempFile.delete();
                    // 获取真实路径
                    externalStorageDirectory = rootPathFile.getAbsoluteFile();
                }
                //判断SD卡的容量，如果不大于30M则不使用
                if (externalStorageDirectory != null) {
                    boolean isSdCardExist = false;
                    long sdCardSize = 0;
                    //是否存在SD卡
                    try {
                        isSdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //获取SD卡的内存
                    if (isSdCardExist) {
                        try {
                            File path = Environment.getExternalStorageDirectory();
                            StatFs sf = new StatFs(path.getPath());
                            sdCardSize = (long) sf.getBlockSize() * sf.getAvailableBlocks();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (sdCardSize <= (30 * 1024 * 1024)) {
                        externalStorageDirectory = null;
                    }
                }
            }
            if (externalStorageDirectory == null) {
                externalStorageDirectory = context.getFilesDir();
            }
            sdkDir = new File(externalStorageDirectory, DIR);
        } else {
            sdkDir = new File(context.getFilesDir().getAbsolutePath(), DIR);
            if (!sdkDir.exists()) {
                sdkDir.mkdirs();
            }

        }
        return sdkDir;
    }

    /**
     * 获得文件Md5
     *
     * @param file 文件
     * @return 文件的md5
     * @throws IOException 文件找不到的错误
     */
    public static String getFileMd5(File file) throws IOException {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            MappedByteBuffer byteBuffer = fileInputStream.getChannel().map(FileChannel.MapMode.READ_ONLY,
                    0, file.length());
            md5Digest.update(byteBuffer);
            byte[] datas = md5Digest.digest();
            int md5HashBytesLen = datas.length;
            StringBuffer hexValue = new StringBuffer(md5HashBytesLen * 2);
            for (int i = 0, md5HashBytesStartOffset = 0; i < (md5HashBytesLen + md5HashBytesStartOffset); i++) {
                int val = ((int) datas[i]) & 0xff;
                char char1 = HEX_DIGITS[(val & 0xf0) >> 4];
                char char2 = HEX_DIGITS[val & 0xf];
                hexValue.append(char1).append(char2);
            }
            return hexValue.toString();
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }
    }

    /**
     * 获得配置文件的信息
     *
     * @param context 上下文
     * @return 补丁文件
     */
    public static File getCurruntDat(Context context) {
        PatchInfo returnInfo = null;
        PatchInfo configInfo = new PatchInfo();
        File sdkDir = CommonUtils.getSdkDir(context);
        if (!sdkDir.exists()) {
            sdkDir.mkdirs();
        }
        String config = sdkDir.getAbsolutePath() + File.separator + CONFIG;
        //获得配置信息
        File configFile = new File(config);
        Properties cfg = new Properties();
        try {
            if (!configFile.exists()) {
                if (!configFile.getParentFile().exists()) {
                    configFile.getParentFile().mkdirs();
                }
                //noinspection ResultOfMethodCallIgnored
                configFile.createNewFile();
            }
            FileInputStream io = null;
            try {
                io = new FileInputStream(configFile);
                cfg.load(io);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (io != null) {
                    try {
                        io.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        configInfo.path = cfg.getProperty(PT, "");
        try {
            configInfo.version = Integer.valueOf(cfg.getProperty(V, "" + 5));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        configInfo.signature = cfg.getProperty(SG, "");
        //判断是否有效
        boolean isEmpty = configInfo.version <= 0
                || TextUtils.isEmpty(configInfo.signature)
                || TextUtils.isEmpty(configInfo.path);
        //判断补丁包是否更新
        if (!isEmpty) {
            File file = new File(configInfo.path);
            //判断Md5是否修改
            try {
                if (configInfo.version > 5 && file.exists()) {
                    String md5 = CommonUtils.getFileMd5(file);
                    if (configInfo.signature.equals(md5)) {
                        returnInfo = configInfo;
                    } else {
                        if (file.getCanonicalPath().startsWith(sdkDir.getCanonicalPath() + File.separator)) {
                            file.delete();
                        }
                        returnInfo = null;
                    }
                } else {
                    returnInfo = null;
                }

            } catch (Exception e) {
                returnInfo = null;
                e.printStackTrace();
            }
        }

        File bootFile;
        if (returnInfo != null) {
            bootFile = new File(returnInfo.path);
        } else {
            bootFile = null;
            //没有获得更新信息，是否assets是否存在补丁包
            try {
                //获得SDK根目录
                sdkDir = CommonUtils.getSdkDir(context);
                //获得共用文件夹
                File dateDir = new File(sdkDir, "" + 5);
                //判断文件夹是否存在，不存在的话创建文件夹
                if (!dateDir.exists()) {
                    dateDir.mkdirs();
                }
                //判断文件是否存在
                bootFile = new File(dateDir, CommonUtils.NAME);
                InputStream stream = context.getAssets().open(DIR_DEFAULT + "/" + CommonUtils.NAME);
                if (bootFile.exists() && bootFile.length() != stream.available()) {
                    bootFile.delete();
                }
                if (!bootFile.exists()) {
                    //将assets中的补丁包复制出来
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(bootFile);
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = stream.read(buf)) != -1) {
                            outputStream.write(buf, 0, len);
                        }
                    } finally {

                        try {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    stream.close();
                }
            } catch (Exception e) {
                bootFile = null;
                e.printStackTrace();
            }
        }
        return bootFile;
    }

}
