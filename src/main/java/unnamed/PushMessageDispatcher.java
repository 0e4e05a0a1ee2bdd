/*
 * Hands a batch of push messages to the app. Each image path is made absolute under the image
 * directory, and the messages are broadcast together as one JSON array string. Then every image
 * file except the first message's is deleted from that directory.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;

/**
 * Push message dispatcher
 */
public class PushMessageDispatcher {

    private Context context;

    private String imageDir;

    PushMessageDispatcher(Context context, String imageDir) {
        this.context = context;
        this.imageDir = imageDir;
    }

    void dispatch(List<InAppMessage> messages) {
        // Returning on an empty list also guarantees that deleteExtraImages has an element 0.
        if (messages.size() == 0) {
            return;
        }

        JSONArray array = new JSONArray();
        for (InAppMessage msg : messages) {
            // Mutates the message, so the broadcast JSON and the later deletions both see the full
            // path; e.g. dir /d and a.png give /d/a.png.
            resolveImagePath(msg);
            array.put(msg.toJson());
        }
        Intent intent = new Intent("pushsdk.action.NEW_PUSH_MESSAGE");
        intent.putExtra(
                "extra_messages_json_string",
                array.toString()
        );

        context.sendBroadcast(intent);

        deleteExtraImages(messages);
    }

    /**
     * Only first (top) notification is needed.
     * The image files of all other messages are deleted.
     *
     * @param messages messages to be processed
     */
    private void deleteExtraImages(List<InAppMessage> messages) {
        // pick up first notification. delete image of others
        InAppMessage keep = messages.get(0);
        for (InAppMessage msg : messages) {
            // Compared by reference, so only the first list object is spared.
            if (msg != keep) {
                deleteImage(msg);
            }
        }
    }

    private void deleteImage(InAppMessage message) {
        if (message == null) {
            return;
        }
        String name = message.getImagePath();
        if (!TextUtils.isEmpty(name)) {
            File keptImage = new File(name);
            if (isInsideDir(new File(imageDir), keptImage)) {
                keptImage.delete();
            }
        }
    }

    private static boolean isInsideDir(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            // Appending the separator rejects the directory itself and sibling names sharing its
            // prefix; /d/../x canonicalises to /x and is refused.
            return file.getCanonicalPath().startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void resolveImagePath(InAppMessage message) {
        String path = message.getImagePath();
        message.setImagePath(new File(imageDir, path).getPath());
    }
}
