/*
 * Runnable that performs a fastjson object parse and catches any exception, logging it under the
 * AdCacheManager tag so nothing propagates out of run.
 */
package com.bc.cache;

import com.alibaba.fastjson.JSONObject;
import com.bc.common.util.Logger;

class AdCacheManager$13 implements Runnable {
    final AdCacheManager manager;

    AdCacheManager$13(AdCacheManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            JSONObject.parseObject("");
        } catch (Exception e) {
            Logger.e("AdCacheManager", "parseObject Exception:" + e);
        }
    }
}
