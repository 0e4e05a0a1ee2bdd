/*
 * Stand-in for the Umeng feedback SDK: one reply in a feedback conversation.
 */
package com.umeng.fb.model;

public class Reply {
    private final String content;
    private final long datetime;

    public Reply(String content, long datetime) {
        this.content = content;
        this.datetime = datetime;
    }

    public String getContent() {
        return content;
    }

    public long getDatetime() {
        return datetime;
    }
}
