/*
 * Holds a process-wide environment code that gates the service base URLs: each getter returns its
 * fixed URL only while environment is 0, and an empty string otherwise, including the initial 255.
 */
package unnamed;

/**
 * @desc 提供域名
 */
public class BaseUrls {

    public static int environment = 255;

    /**
     * 设置App的当前环境，仅 0 时返回域名
     *
     * @param environment 环境类型
     */
    public synchronized static void setEnvironment(int environment) {
        BaseUrls.environment = environment;
    }

    public static String getBdsUrl() {
        if (environment != 0) {
            return "";
        }
        return "https://bds.api.example";
    }

    public static String getSdfpUrl() {
        if (environment != 0) {
            return "";
        }
        return "https://sdfp.api.example";
    }

}
