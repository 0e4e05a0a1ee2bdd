/*
 * Defines the contract for a displayable ad: its text, images and optional ready-made view, view
 * binding for click, exposure and download tracking against an AdStatsEvent.AdLocation, and
 * release through destroy. Nested types give its platform, its layout style and its image
 * metadata.
 */
package unnamed;

import android.view.View;

public interface AdObject {
    enum AdPlatform {
        UNKNOWN,
        BAIDU,
        AdView,
        TOUTIAO,
        SOGOU,
        UC,
        TOUTIAO_SDK,
        YOUKU,
        WEIWANG,
        SOGOU_SDK,
        MOB_GDT,
        FL_UC,
        KUAISHOU_SDK,
        GDT,
    }

    enum AdStyle {
        BIGIMAGE,       // 大图单图
        ICON,           // 小图左图右文
        THREEIMAGE,     // 三张图
        FEED_VIDEO,     // 短视频
        AS_NEWS,        // 模拟新闻
        YOUKUSMALLIMAGE,  // 优酷信息流广告样式为  小图左图右文
        YOUKUVIDEO,       // 优酷信息流广告样式为 视频广告
        YOUKUBIGIMAGE,    // 优酷信息流广告样式为 大图样式
        MOB_BIGE_ICON,    // mob广点通广告大icon 的样式
        AD_VIEW,
    }

    abstract class ClickListener{
        public abstract void onClick(AdObject ad, String url);
    }

    /**
     * Declares no methods; setAdListener takes an instance of it.
     */
    interface AdListener {

    }

    void setAdListener(AdListener listener);

    String getTitle();

    String getDescription();

    ImageInfo getImage();

    ImageInfo[] getImages();

    String getIconUrl();

    String getActionText();

    View getAdView();

    String getSource();

    boolean isVideoAd();

    void reportExposure(View adView, String source, AdStatsEvent.AdLocation location);

    void registerView(View adView, final ClickListener listener, String source, final AdStatsEvent.AdLocation location);

    void bindDownloadView(View btn, String source, AdStatsEvent.AdLocation location);

    boolean isValid();

    AdPlatform getPlatform();

    AdStyle getAdStyle();

    void destroy();

    void pauseVideo();

    /**
     * Immutable image URL with its width and height; toString gives e.g. "url: a.png [w:640
     * h:360]".
     */
    class ImageInfo {
        public final String url;
        public final int width;
        public final int height;

        public ImageInfo(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("url: ");
            builder.append(url);
            builder.append(" [w:");
            builder.append(width);
            builder.append(" h:");
            builder.append(height);
            builder.append(']');
            return  builder.toString();
        }
    }
}
