package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.opera.android.utilities.Check;
import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.HttpRequester;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.XmlUtils;
import com.opera.base.ThreadUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import com.loopj.android.http.TextHttpResponseHandler;

public class NotificationManager2 {

    private static final String KEY_NOTIFICATION_FILE = "drarino_new_notifications";

    private static NotificationManager2 instance;

    public static synchronized NotificationManager2 getInstance() {
        if (instance == null) {
            instance = new NotificationManager2();
        }
        return instance;
    }

    private Set<Integer> notificationIds = new HashSet<Integer>();
    private SpeedDialNotifier speedDials = new SpeedDialNotifier();

    private NotificationManager2() {
        loadState();
    }

    boolean hasNotificationId(int notificationId, String speedDialId) {
        return notificationIds.contains(notificationId);
    }

    public void addNotificationId(int notificationId) {
        notificationIds.add(notificationId);
        saveState();
    }

    private void removeNotificationId(int notificationId) {
        notificationIds.remove(notificationId);
        saveState();
    }

    boolean hasNotification(String id) {
        return speedDials.hasSpeedDial(id);
    }

    void clearNotification(int notificationId, String speedDialId) {
        if (notificationIds.contains(notificationId)) {
            removeNotificationId(notificationId);
        }
        clearSpeedDial(speedDialId);
    }

    private void clearSpeedDial(String id) {
        speedDials.removeSpeedDial(id);
    }

    int getSpeedDialCount(String id) {
        return speedDials.getSpeedDialCountFor(id);
    }

    private void loadState() {
        DataInputStream dataIn = DiskStore.openInput(ContentType.GENERAL.typeId(), KEY_NOTIFICATION_FILE);
        if (dataIn != null) {
            try {
                int version = dataIn.readInt();
                if (isVersionSupported(version)) {
                    int count = dataIn.readInt();
                    for (int i = 0; i < count; i++) {
                        notificationIds.add(dataIn.readInt());
                    }
                } else {
                    DiskStore.deleteFile(SystemUtil.getContext(), ContentType.GENERAL.typeId(), KEY_NOTIFICATION_FILE);
                }
            } catch (IOException ignored) {
            } finally {
                IOUtils.closeQuietly(dataIn);
            }
        }
    }

    private boolean isVersionSupported(int version) {
        return version >= 1;
    }

    private void saveState() {
        DataOutputStream output = DiskStore.openOutput(ContentType.GENERAL.typeId(), KEY_NOTIFICATION_FILE);
        if (output != null) {
            try {
                output.writeInt(1); // version
                output.writeInt(notificationIds.size()); // number of entries
                for (int mid : notificationIds) {
                    output.writeInt(mid);
                }
            } catch (IOException ignored) {
            } finally {
                IOUtils.closeQuietly(output);
            }
        }
    }

    static class SpeedDialNotifier {
        private static final String KEY_SPEED_DIAL_FILE = "drarino_speeddials_notifications";

        private Map<String, Integer> speedDialCounts = new HashMap<String, Integer>();
        private long serverTime = 0;
        private long nextUpdateTime = 0;
        private Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                refreshIfDue();
                long next = TimeUnit.MINUTES.toMillis(5);
                ThreadUtils.postDelayed(refreshTask, next);
            }
        };

        SpeedDialNotifier() {
            loadSpeedDials();
            ThreadUtils.postDelayed(refreshTask, TimeUnit.SECONDS.toMillis(10));
        }

        boolean hasSpeedDial(String id) {
            Integer count = speedDialCounts.get(id);
            return count != null && count > 0;
        }

        int getSpeedDialCountFor(String id) {
            Integer count = speedDialCounts.get(id);
            return count != null ? count : 0;
        }

        void removeSpeedDial(String id) {
            if (speedDialCounts.containsKey(id)) {
                speedDialCounts.remove(id);
                saveSpeedDials();
            }
        }

        private void refreshIfDue() {
            long now = System.currentTimeMillis() / 1000L;
            if (now >= nextUpdateTime) {
                sendRequest();
            }
        }

        private String buildRequestXml() {
            Context context = SystemUtil.getContext();
            Check.notNull(context);
            return String.format(Locale.US,
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<notify xmlns=\"http://xmlns.example/2013/notify\" version=\"1.0\">" +
                    "<request>" +
                    "<uid>%s</uid>" +
                    "<channel_id>%s</channel_id>" +
                    "<branding>%s</branding>" +
                    "<mnc>%s</mnc>" +
                    "<last_update_time>%d</last_update_time>" +
                    "</request>" +
                    "</notify>",
                    XmlUtils.escapeOrDefault(DeviceInfoUtils.getDeviceIdentifier(context), ""),
                    XmlUtils.escapeOrDefault(DeviceInfoUtils.getCid2(context), ""),
                    XmlUtils.escapeOrDefault(DeviceInfoUtils.getBranding(context), ""),
                    XmlUtils.escapeOrDefault(DeviceInfoUtils.getMnc(context), ""),
                    serverTime);
        }

        private void sendRequest() {
            StringEntity postData;
            try {
                postData = new StringEntity(buildRequestXml(), "UTF-8");
            } catch (UnsupportedCharsetException e) {
                return;
            }

            HttpRequester.post(SystemUtil.getContext(),
                    CommandLine.getInstance().getString("notify-server-url", "http://notify.example") + "/notify",
                               postData, "application/xml",
                               new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    if (statusCode == 200 && !TextUtils.isEmpty(response)) {
                        Reader reader = new StringReader(response);
                        try {
                            ResponseParser parser = new ResponseParser();
                            parser.parse(reader);
                            if (parser.success) {
                                long now = System.currentTimeMillis() / 1000L;
                                Set<String> previousIds = new HashSet<String>(speedDialCounts.keySet());
                                applyResponse(parser.items, parser.responseTime, now + parser.nextTime);
                                saveSpeedDials();
                                notifyAllSpeedDials();
                                previousIds.removeAll(speedDialCounts.keySet());
                                for (String id : previousIds) {
                                    FavoriteEntryTracker.getInstance().postMessage(id);
                                }
                            }
                        } catch (XmlPullParserException | IOException ignored) {
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response,
                                      Throwable t) {
                }
            });
        }

        private void applyResponse(Map<String, Integer> speedDials, long modificationTime,
                                   long updateTime) {
            speedDialCounts.clear();
            speedDialCounts.putAll(speedDials);
            serverTime = modificationTime;
            nextUpdateTime = updateTime;
        }

        private void notifyAllSpeedDials() {
            for (String id : speedDialCounts.keySet()) {
                FavoriteEntryTracker.getInstance().postMessage(id);
            }
        }

        private void saveSpeedDials() {
            DataOutputStream output =
                    DiskStore.openOutput(ContentType.GENERAL.typeId(), KEY_SPEED_DIAL_FILE);
            if (output != null) {
                try {
                    output.writeInt(1); // version
                    output.writeInt((int) serverTime);
                    output.writeInt((int) nextUpdateTime);
                    Set<String> keys = speedDialCounts.keySet();
                    output.writeInt(keys.size());
                    for (String url : keys) {
                        output.writeUTF(url);
                        output.writeInt(speedDialCounts.get(url));
                        output.writeUTF("");
                    }
                } catch (IOException ignored) {
                } finally {
                    IOUtils.closeQuietly(output);
                }
            }
        }

        private void loadSpeedDials() {
            DataInputStream input = DiskStore.openInput(ContentType.GENERAL.typeId(), KEY_SPEED_DIAL_FILE);
            if (input != null) {
                try {
                    int version = input.readInt();
                    if (version == 1) {
                        int newServerTime = input.readInt();
                        int newNextUpdateTime = input.readInt();
                        int count = input.readInt();
                        Map<String, Integer> newSpeedDialCounts = new HashMap<String, Integer>();
                        for (int i = 0; i < count; ++i) {
                            String url = input.readUTF();
                            int messages = input.readInt();
                            input.readUTF(); // message
                            newSpeedDialCounts.put(url, messages);
                        }
                        applyResponse(newSpeedDialCounts, newServerTime, newNextUpdateTime);
                    } else {
                        DiskStore.deleteFile(SystemUtil.getContext(), ContentType.GENERAL.typeId(),
                                KEY_SPEED_DIAL_FILE);
                    }
                } catch (IOException ignored) {
                } finally {
                    IOUtils.closeQuietly(input);
                }
            }
        }

        static class ResponseParser {
            boolean success;
            long responseTime = 0;
            long nextTime = 0;
            Map<String, Integer> items = new HashMap<String, Integer>();

            private ResponseParser() {
            }

            void parse(Reader reader) throws XmlPullParserException, IOException {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(reader);
                XmlUtils.moveToStartTag(parser, "response");
                readResponse(parser);
            }

            private void readResponse(XmlPullParser parser)
                    throws XmlPullParserException, IOException {
                parser.require(XmlPullParser.START_TAG, null, "response");
                while (true) {
                    parser.next();
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        switch (name) {
                            case "errcode":
                                if (DrarinoUtils.parseIntOrDefault(parser.nextText(), -1) != 0) {
                                    throw new XmlPullParserException("");
                                }
                                success = true;
                                break;
                            case "next":
                                long next = DrarinoUtils.parseLongOrDefault(parser.nextText(), -1L);
                                if (next >= 0) {
                                    nextTime = next;
                                }
                                break;
                            case "now":
                                long now = DrarinoUtils.parseLongOrDefault(parser.nextText(), -1L);
                                if (now >= 0) {
                                    responseTime = now;
                                }
                                break;
                            case "items":
                                readItems(parser);
                                break;
                        }
                    }
                    if (parser.getEventType() == XmlPullParser.END_TAG &&
                            "response".equals(parser.getName())) {
                        break;
                    }
                }
            }

            private void readItems(XmlPullParser parser)
                    throws XmlPullParserException, IOException {
                parser.require(XmlPullParser.START_TAG, null, "items");
                while (true) {
                    parser.next();
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        switch (tag) {
                            case "item":
                                readItem(parser);
                                break;
                        }
                    }
                    if (parser.getEventType() == XmlPullParser.END_TAG &&
                            "items".equals(parser.getName())) {
                        break;
                    }
                }
            }

            private void readItem(XmlPullParser parser) throws XmlPullParserException, IOException {
                parser.require(XmlPullParser.START_TAG, null, "item");
                String url = null;
                int newMessageCount = -1;
                while (true) {
                    parser.next();
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        switch (tag) {
                            case "url":
                                url = parser.nextText();
                                break;
                            case "number":
                                newMessageCount = DrarinoUtils.parseIntOrDefault(parser.nextText(), -1);
                                break;
                        }
                    }
                    if (parser.getEventType() == XmlPullParser.END_TAG &&
                            "item".equals(parser.getName())) {
                        break;
                    }
                }
                if (!TextUtils.isEmpty(url) && newMessageCount > 0) {
                    items.put(url, newMessageCount);
                }
            }
        }
    }
}
