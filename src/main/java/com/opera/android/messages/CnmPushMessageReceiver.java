/*
 * Turns a broadcast that carries a JSON array of pushed in-app messages into picture messages and
 * hands them to the shared message manager. onReceive parses the string extra, converts it with
 * InAppMessage.listFromJson and passes the list to handleMessages. Any JSON or other exception
 * along that path is logged and the broadcast is dropped. handleMessages maps each message's
 * layout to a picture size, loads its image from a file path, skips poster items whose image did
 * not load, and queues the rest as one batch.
 */
package com.opera.android.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.opera.android.utilities.OpLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.BigPicMessage;
import unnamed.InAppMessage;

public class CnmPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing or malformed extra fails inside this try block, so the broadcast only produces
        // a log line and nothing is queued.
        String msgs = intent.getStringExtra("extra_messages_json_string");
        try {
            JSONArray feeds = new JSONArray(msgs);
            List<InAppMessage> ms = InAppMessage.listFromJson(feeds);
            handleMessages(ms);
        } catch (JSONException e) {
            OpLog.error("CnmPushMessageReceiver", "JSONException: " + e.toString());
        } catch (Exception e) {
            OpLog.error("CnmPushMessageReceiver", "Exception: " + e.toString());
        }
    }

    //把推送的in app message, 变成unifiedMessage, 以便统一展现
    public void handleMessages(List<InAppMessage> messages) {

        ArrayList<BigPicMessage> ums = new ArrayList<>();

        for (InAppMessage message : messages) {

            // createFromPath yields null when the path is null or the file cannot be decoded, so
            // icon may be null from here on.
            Drawable icon = Drawable.createFromPath(message.getImagePath());

            // SMALL_PIC is also the result for a null or unrecognised layout; only "poster"
            // produces BIG_PIC.
            MessagesManager.PicSize iconSize = MessagesManager.PicSize.SMALL_PIC;

            String layout = message.getLayout();
            if ("tiny".equals(layout)) {
                iconSize = MessagesManager.PicSize.SMALL_PIC;
            } else if ("poster".equals(layout)) {
                iconSize = MessagesManager.PicSize.BIG_PIC;
            } else if ("profile".equals(layout)) {
                iconSize = MessagesManager.PicSize.SMALL_PIC; //目前没有USER_PIC, 先当成SMALL_PIC.
            }

            // Only big-picture messages need the image, so a small message is still kept with a
            // null icon.
            if (iconSize == MessagesManager.PicSize.BIG_PIC) {
                if (icon == null) {
                    continue; //如果没有大图，不显示
                }
            }

            // The event's after and before values and the show target are passed through
            // unchanged.
            BigPicMessage um = new BigPicMessage(message.getUrl()
                    , message.getTitle()
                    , message.getText()
                    , message.getId()
                    , null
                    , icon
                    , iconSize
                    , message.getEvent().getAfter()
                    , message.getEvent().getBefore()
                    , message.getShowTarget()

            );

            ums.add(um);
        }


        // addPushMessages returns at once on an empty list, so a batch whose items were all
        // skipped changes nothing.
        MessagesManager.getInstance().addPushMessages(ums);
    }

}
