/*
 * Runs a periodic check-in with a push server. ping decides whether a check is due, and PingTask
 * builds a binary request on a background thread. The task sends it over UDP, or over HTTP once
 * enough checks have failed, then parses the reply on the main thread. Request and reply share a
 * 4-byte header of version, command, body length and a reserved byte. Shared state lives in
 * PushSettings: last check time, failure count, sid, versions, message ids and a cached server
 * address with its expiry.
 */
package unnamed;

import com.opera.android.utilities.CommandLine;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.opera.android.pushsdk.PushManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import com.loopj.android.http.BinaryHttpResponseHandler;

public class MessageTagChecker {

    private static final String REQUEST_URL = "http://push.example/mtd/";

    private static final String REQUEST_URL_TEST = "http://message-test.example/mtd/";

    private static final String SERVER_HOST = "push.example";

    private static final String SERVER_HOST_TEST = "push-test.example";

    private static final String MTD_REQUEST_MIME_TYPE = "application/octet-stream";

    /**
     * Protocol version written into every request header and required in every reply header.
     */
    private static final int VERSION = 1;

    private PushSettings settings = PushSettings.getInstance();

    private Context context;

    /**
     * Non-null while a check is in flight. It is cleared in onPostExecute so that a later ping may
     * start a new task.
     */
    private PingTask pingTask;

    /**
     * Callback of the in-flight check. It is run and cleared when the task finishes.
     */
    private Runnable callback;

    public MessageTagChecker(Context context) {
        this.context = context;
    }

    /**
     * Every path runs the callback once. It runs at once when offline, when the next check is not
     * yet due, or when a check is already running; otherwise it runs later from onPostExecute.
     */
    public void ping(Runnable callback) {
        long now = System.currentTimeMillis();

        // Being offline still counts as a check: stamping the time pushes the next due time a full
        // interval away.
        if (!FileUtils2.isNetworkAvailable(context)) {
            settings.setLastCheckTime(now);
            callback.run();
            return;
        }

        // One-second tolerance: a check due up to 999 ms from now is run rather than skipped.
        long threshold = now + 1000L - 1;

        long next = getNextPingDelay();
        if (next > threshold) {
            callback.run();
            return;
        }

        // Stamped before the in-flight test, so a ping that finds a task already running still
        // moves the next due time forward.
        settings.setLastCheckTime(now);

        if (pingTask != null) {
            callback.run();
            return;
        }

        StatisticsReporter.getInstance().recordEventT();
        pingTask = new PingTask();
        pingTask.execute();
        // onPostExecute reads this on the main thread after ping returns, so assigning it after
        // execute still reaches the finished task.
        this.callback = callback;
    }

    /**
     * Returns an absolute time, not a delay. It is the last check plus the interval plus two
     * minutes per failure, capped at the last check plus the fallback threshold. With interval
     * 60000 and 3 failures: last + 60000 + 360000 = last + 420000, below the default 7200000 cap.
     */
    public long getNextPingDelay() {
        long next = settings.getLastCheckTime() + settings.getPingInterval();
        long failCount = settings.getCheckFailedCount();
        if (failCount > 0) {
            // back off two minutes per failed check
            next += 2 * failCount * 60L * 1000L;
        }
        return Math.min(next, settings.getLastCheckTime() + settings.getFallbackThreshold());
    }

    /**
     * @return false if reply is failed, true otherwise
     */
    private boolean handleReply(byte[] reply) {
        Log.d("MessageTagChecker", "reply body: " + Arrays.toString(reply));

        // A null reply, which is what a failed send yields, or one shorter than the 4-byte header
        // counts as a failure.
        if (reply == null || reply.length < 4) {
            return false;
        }

        ByteBuffer buffer = ByteBuffer.wrap(reply);

        // parse header
        int version = buffer.get();
        int command = buffer.get();
        int length = buffer.get();
        buffer.get(); // reserved

        // check version and data length consistency
        if (version != VERSION || length + 4 != reply.length) {
            Log.d("MessageTagChecker", "reply version or length is error.");
            return false;
        }

        // parse body
        switch (command) {
            case 3:
                return handleUidReply(buffer);
            case 4:
                return handleDsReply(buffer);
            case 5:
                return sendNeedDsBroadcast();
            case 6:
                return true;
            case 9:
                return restartPush();
            default:
                Log.e("MessageTagChecker", "unknow command replied from server. "
                        + "command=" + command + ", body:" + Arrays.toString(reply));
        }

        return false;
    }

    /**
     * Prefers the stored sid, sending it with both versions and the message id. Without a sid it
     * falls back to the user id as a tag. With neither it returns null, and sendPacket then sends
     * nothing.
     */
    private byte[] buildPingRequest() {
        if (settings.hasSid()) {
            return buildUidPacket(settings.getSid(),
                    settings.getDsVersion(),
                    settings.getPdVersion(),
                    settings.getMessageId());
        }

        if (settings.hasUserId()) {
            return buildTagPacket(settings.getUserId());
        }

        Log.e("MessageTagChecker", "no uid supplied.");

        return null;
    }

    /**
     * version[1] + command[1] + length[1] + reserved[1] + uid[8] + versionCodeDs[4]
     * + versionCodePd[4] + messageID[4]
     *
     * @param uid             uid
     * @param versionCodeDs   version code of DS
     * @param versionCodePd   version code of PD
     * @param messageID       the max message ID
     * @return data packet
     */
    private byte[] buildUidPacket(long uid, int versionCodeDs, int versionCodePd, int messageID) {

        // Body is 20 bytes, an 8-byte uid and three 4-byte ints, so the whole packet is 24 bytes.
        int length = 8 + 4 + 4 + 4;

        byte[] header = new byte[4 + length];
        ByteBuffer buffer = ByteBuffer.wrap(header);
        buffer.order(ByteOrder.BIG_ENDIAN);

        // put header
        buffer.put((byte) VERSION);
        buffer.put((byte) 2);
        buffer.put((byte) length);
        buffer.put((byte) 0);

        // put body
        buffer.putLong(uid);
        buffer.putInt(versionCodeDs);
        buffer.putInt(versionCodePd);
        buffer.putInt(messageID);

        return header;
    }

    /**
     * version[1] + command[1] + length[1] + reserved[1] + tagLength[1] + tag[1:127]
     *
     * @param tag the tag
     * @return data packet
     */
    private byte[] buildTagPacket(String tag) {
        // Tags whose encoded form is longer than 127 bytes give null, so no ping is sent.
        byte[] tagBytes = tag.getBytes();
        // getBytes uses the platform default charset, so the 127 limit checks the encoded byte
        // count, not the character count.
        int tagLength = tagBytes.length;

        if (tagLength > 127) {
            return null;
        }

        // length(tag) + tag
        int datalength = 1 + tagLength;

        // A 5-byte tag gives a 6-byte body (the length byte plus the tag) and a 10-byte packet.
        byte[] header = new byte[4 + datalength];
        ByteBuffer buffer = ByteBuffer.wrap(header);
        buffer.order(ByteOrder.BIG_ENDIAN);

        // put header
        buffer.put((byte) VERSION);
        buffer.put((byte) 1);
        buffer.put((byte) datalength);
        buffer.put((byte) 0);

        // put body
        buffer.put((byte) tagLength);
        buffer.put(tagBytes);

        return header;
    }

    /**
     * uid[8] + versionCodeDs[4] + versionCodePd[4] + pushMessageID[4]
     */
    private boolean handleUidReply(ByteBuffer reply) {
        // Exactly 20 body bytes must remain after the header. The sid is stored before the other
        // 12 bytes go to handleDsReply, so this reply updates the same fields as command 4 plus
        // the sid.
        if (reply.remaining() != 8 + 4 + 4 + 4) {
            Log.d("MessageTagChecker", "reply format error.");
            return false;
        }

        // get uid
        long uid = reply.getLong();
        settings.setSid(uid);

        return handleDsReply(reply);
    }

    /**
     * versionCodeDs[4] + versionCodePd[4] + pushMessageID[4]
     */
    private boolean handleDsReply(ByteBuffer reply) {
        // Requires exactly 12 remaining bytes. When called from handleUidReply, the 8 sid bytes
        // have already been consumed.
        if (reply.remaining() != 4 + 4 + 4) {
            Log.d("MessageTagChecker", "reply format error.");
            return false;
        }

        // get versionCodeDs
        int versionCodeDs = reply.getInt();
        settings.setDsVersion(versionCodeDs);

        // get versionCodePd
        int versionCodePd = reply.getInt();
        settings.setPdVersion(versionCodePd);

        // get messageId
        int messageId = reply.getInt();
        // A zero id, or one equal to the stored id, leaves both ids unchanged. A new id such as 42
        // is stored as both the current and the pending id.
        if (messageId != 0 && messageId != settings.getMessageId()) {
            settings.setMessageId(messageId);
            settings.setPendingMessageId(messageId);
        }

        return true;
    }

    private boolean sendNeedDsBroadcast() {
        Intent intent = new Intent("com.opera.android.pushsdk.action.NEED_DS");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
        // Returning false means onPostExecute records no success for this check.
        return false;
    }

    private boolean restartPush() {
        PushManager.getInstance().pausePush();
        return false;
    }

    private byte[] sendPacket(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }

        // Switches to HTTP once failures times interval reaches the fallback threshold. With the
        // defaults 60000 and 7200000, that is 120 consecutive failures.
        int total = settings.getCheckFailedCount() * settings.getPingInterval();
        if (total >= settings.getFallbackThreshold()) {
            return sendHttp(data);
        } else {
            return sendUdp(data);
        }
    }

    private byte[] sendHttp(byte[] data) {
        ReplyCallback callback = new ReplyCallback();
        String url = settings.isUserTestServer() ? REQUEST_URL_TEST
                : CommandLine.getInstance().getString("push-mtd-url", REQUEST_URL);
        PluginHttpClient.post(url,
                new ByteArrayEntity(data),
                MTD_REQUEST_MIME_TYPE,
                callback);
        return callback.reply;
    }

    /**
     * Captures the response body on success; a failure leaves reply null.
     */
    static class ReplyCallback extends BinaryHttpResponseHandler {

        private byte[] reply;

        private ReplyCallback() {
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
            this.reply = binaryData;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
            this.reply = null;
        }
    }

    private byte[] sendUdp(byte[] data) {
        InetAddress server = resolveServer();
        if (server == null) {
            return null;
        }

        DatagramSocket socket = null;
        DatagramPacket packet = null;
        try {
            socket = new DatagramSocket();
            // A 10-second receive timeout makes a silent server surface as an IOException, which
            // ends this send with null.
            socket.setSoTimeout(10 * 1000);

            DatagramPacket request = new DatagramPacket(data, data.length, server, 2012);
            socket.send(request);

            // Replies are read into a 32-byte buffer; the largest reply handleReply accepts is 24
            // bytes.
            byte[] buffer = new byte[32];
            packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
        } catch (IOException e) {
            Log.d("MessageTagChecker", "network error: " + e.toString());
            // Storing an empty address with zero TTL expires the cache, so the next send resolves
            // the host name again.
            settings.setMtdServerIp("", 0);
            packet = null;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }

        if (packet == null || packet.getLength() == 0) {
            return null;
        }

        // Copies only the received bytes so that the length check in handleReply sees the real
        // reply size, not the buffer size.
        byte[] reply = new byte[packet.getLength()];
        System.arraycopy(packet.getData(), 0, reply, 0, packet.getLength());
        return reply;
    }

    /**
     * Returns null for an empty or unresolvable host instead of throwing.
     */
    private InetAddress resolveHost(String host) {
        if (!TextUtils.isEmpty(host)) {
            try {
                return InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                // ignore
            }
        }
        return null;
    }

    private InetAddress resolveServer() {
        // try from settings
        InetAddress server = resolveHost(settings.getMtdServerIp());
        if (server != null) {
            return server;
        }

        // resolve host name
        String host = settings.isUserTestServer() ? SERVER_HOST_TEST
                : CommandLine.getInstance().getString("push-mtd-host", SERVER_HOST);
        if (TextUtils.isEmpty(host)) {
            return null;
        }

        try {
            server = InetAddress.getByName(host);
            if (server != null) {
                // cache the resolved address for ten minutes
                settings.setMtdServerIp(server.getHostAddress(), 600000L);
            }
        } catch (UnknownHostException e) {
            Log.e("MessageTagChecker", "lookup server failed: " + e.toString());
        }

        return server;
    }

    /**
     * Request building and network I/O run off the main thread; reply parsing, settings updates
     * and the callback run on it.
     */
    class PingTask extends AsyncTask<Void, Void, byte[]> {

        private PingTask() {
        }

        // background thread
        @Override
        protected byte[] doInBackground(Void... params) {
            byte[] body = buildPingRequest();
            Log.d("MessageTagChecker", "ping body: " + Arrays.toString(body));
            return sendPacket(body);
        }

        // main thread
        @Override
        protected void onPostExecute(byte[] reply) {
            // Any non-null reply resets the failure count to zero, even one that handleReply later
            // rejects. A null reply adds one to the count.
            int failCount = 0;
            if (reply != null) {
                StatisticsReporter.getInstance().recordEventR();
            } else {
                failCount = settings.getCheckFailedCount() + 1;
            }
            settings.setCheckFailedCount(failCount);

            if (handleReply(reply)) {
                StatisticsReporter.getInstance().recordEventS();
            }

            // Cleared before the callback runs, so a ping issued from inside the callback can
            // start a new task.
            pingTask = null;
            callback.run();
            callback = null;
        }
    }
}
