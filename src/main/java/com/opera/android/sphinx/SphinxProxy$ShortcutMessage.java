package com.opera.android.sphinx;

/**
 * 用于存储快捷方式在消息体中进行发送
 */
class SphinxProxy$ShortcutMessage {
     String title;
     String url;

     public SphinxProxy$ShortcutMessage(String title, String url) {
       super();
       this.title = title;
       this.url = url;
     }

}
