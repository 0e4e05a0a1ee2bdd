/*
 * Holds one typed-history entry: an immutable integer key and URL, a replaceable UUID, a last
 * visit time and an autocomplete flag. It also converts the entry to and from a binary stream.
 * read and write must keep the same field order, because the stream carries no field tags.
 */
package com.opera.android.oupengsync;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

public class TypedContent {
    private final String m_url;
    private final int m_key;
    private String m_uuid;
    private int m_lastVisitTime = 0;
    private boolean m_autocomplete = false;

    public TypedContent(int key, String url, String uuid) {
        m_url = url;
        m_key = key;
        m_uuid = uuid;
    }

    public TypedContent(int key, String url) {
        this(key, url, createUuid());
    }

    public boolean isAutocomplete() {
        return m_autocomplete;
    }

    /**
     * Random UUID in upper case; Locale.US keeps the case mapping the same whatever the device
     * locale is.
     */
    private static String createUuid() {
        return UUID.randomUUID().toString().toUpperCase(Locale.US);
    }

    public void setAutocomplete(boolean autocomplete) {
        m_autocomplete = autocomplete;
    }

    public String getUrl() {
        return m_url;
    }

    public int getKey() {
        return m_key;
    }

    /**
     * Reads the fields in the exact order write emits them: URL, key, UUID, last visit time,
     * autocomplete flag. A stream written in any other order misaligns every later field.
     */
    static TypedContent read(DataInput in) throws IOException {
        String url = in.readUTF();
        int key = in.readInt();
        String uuid = in.readUTF();
        int lastVisitTime = in.readInt();
        boolean autoComplete = in.readBoolean();
        TypedContent ret = new TypedContent(key, url, uuid);
        ret.setAutocomplete(autoComplete);
        ret.setLastVisitTime(lastVisitTime);
        return ret;
    }

    void write(DataOutput out) throws IOException {
        out.writeUTF(m_url);
        out.writeInt(m_key);
        out.writeUTF(m_uuid);
        out.writeInt(m_lastVisitTime);
        out.writeBoolean(m_autocomplete);
    }

    public void setUuid(String uuid) {
        m_uuid = uuid;
    }

    public int getLastVisitTime() {
        return m_lastVisitTime;
    }

    public void setLastVisitTime(int lastVisitTime) {
        m_lastVisitTime = lastVisitTime;
    }

    public String getUuid() {
        return m_uuid;
    }
}
