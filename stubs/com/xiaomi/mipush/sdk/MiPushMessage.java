/*
 * Stand-in for the Xiaomi push SDK, which no registry serves: a message that the push service
 * delivers.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
