package com.obvadex.b.start;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.obvadex.b.DnGlobal;
import com.obvadex.b.ObvaDexLoadClass;
import com.obvadex.b.SDKCache;
import com.obvadex.b.main.ObvaDexAdNative;

import java.io.File;

public class MyManager extends ObvaDexLoadClass implements ObvaDexAdManager {


    @Override
    public ObvaDexAdNative createObvaDexAdNative() {
        return new MyObvaDexAdNative();
    }

    @Override
    public ObvaDexAdManager init(Context context, String appkey, String appSecret, boolean isIndependent) {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            DnGlobal.path = context.getExternalCacheDir().getAbsolutePath() + File.separator + "obvaDex";
        } else {
            DnGlobal.path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "obvaDex";
        }
        SDKCache.getInstance().init(context);
        if (isIndependent) {
            SDKCache.getInstance().setValue("isdebug", "0");
        } else {
            SDKCache.getInstance().setValue("isdebug", "1");
        }
        loadDexClass(context, "com." + metaName
                        + ".ObvaDexMainSDK", "ObvaDexMainSDK",
                new Class[]{Context.class, String.class, String.class}, context, appkey, appSecret);
        return this;
    }


}
