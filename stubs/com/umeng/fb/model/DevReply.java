/*
 * Stand-in for the Umeng feedback SDK: a reply from the developer.
 */
package com.umeng.fb.model;

public class DevReply extends Reply {
    public DevReply(String content, long datetime) {
        super(content, datetime);
    }
}
