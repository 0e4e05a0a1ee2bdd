/*
 * Wraps one SDK ad record and forwards every read to it, so callers see ad title, description,
 * pattern type and eCPM values without touching the SDK type directly.
 */
package com.proxy.advert.gdtads.nativ;

import com.qq.e.comm.pi.AdData;

public class GdtAdData {
    private AdData adData;

    public GdtAdData(AdData adData) {
        this.adData = adData;
    }

    private AdData getAdData() {
        return this.adData;
    }

    /**
     * Compares the two wrapped SDK records, not the wrappers. The argument must be non-null, since
     * its getter is dereferenced first.
     */
    boolean equalsAdData(GdtAdData data){
        return adData.equalsAdData((data.getAdData()));
    }

    public int getAdPatternType() {
        return adData.getAdPatternType();
    }

    public String getDesc() {
        return adData.getDesc();
    }

    public int getECPM() {
        return adData.getECPM();
    }

    public String getECPMLevel() {
        return adData.getECPMLevel();
    }

    public <T> T getProperty(Class<T> type) {
        return adData.getProperty(type);
    }

    public String getProperty(String key) {
        return adData.getProperty(key);
    }

    public String getTitle() {
        return adData.getTitle();
    }

    /**
     * Lets callers implement the SDK's video player contract under the proxy's own type name.
     */
    public interface VideoPlayer extends AdData.VideoPlayer {
    }
}
