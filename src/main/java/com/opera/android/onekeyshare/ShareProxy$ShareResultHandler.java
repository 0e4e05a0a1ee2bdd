/*
 * Turns the reply to the share push request into a long toast, then recycles the share entity
 * however the request ends. A network error, a status_code other than 20000, or a reply that fails
 * to parse as JSON reports every target of the entity as failed, through describeTargets.
 * Otherwise the code of each key in the "push" object sorts that key's title into the success,
 * expired or failed list, and buildResultMessage chooses the sentence.
 */
package com.opera.android.onekeyshare;

import android.content.Context;
import android.widget.Toast;

import com.opera.android.OpThemedToast;
import com.opera.android.utilities.ObspClient;
import com.opera.android.utilities.SystemUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class ShareProxy$ShareResultHandler
    implements ObspClient.Listener
{
    final ShareProxy proxy;
    private final ShareEntity entity;
    private final Context context;

    ShareProxy$ShareResultHandler(ShareProxy shareproxy, ShareEntity shareentity)
    {
        proxy = shareproxy;
        entity = shareentity;
        context = SystemUtil.getContext();
    }

    @Override
    public void onError(int errorCode, String errorDetail)
    {
        String message = proxy.describeTargets(entity);
        OpThemedToast.makeText(context, message, Toast.LENGTH_LONG).show();
        entity.recycle();
    }

    @Override
    public void onSuccess(String data)
    {
        String message = "";
        try {
            JSONObject json = new JSONObject(data);
            int code = json.getInt("status_code");
            if (code == 20000) {
                String success = "";
                String expired = "";
                String failed = "";
                JSONObject push = json.getJSONObject("push");
                Iterator<String> iter = push.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // Each value is that target's own code; for example {"sina":20000,"qq":24102}
                    // puts sina's title in the success list and qq's in the expired list.
                    int status_code = push.getInt(key);
                    switch (status_code) {
                        case 20000:
                            success = proxy.appendTargetName(success, key);
                            break;
                        // the binding of this target has expired
                        case 24102:
                        case 25104:
                            expired = proxy.appendTargetName(expired, key);
                            ShareAccountManager.loadState().checkAccount(key);
                            break;
                        default:
                            failed = proxy.appendTargetName(failed, key);
                    }
                }
                message = proxy.buildResultMessage(success, expired, failed);
            }
            else {
                message = proxy.describeTargets(entity);
            }
            OpThemedToast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
        catch (JSONException e) {
            OpThemedToast.makeText(context, proxy.describeTargets(entity), Toast.LENGTH_LONG).show();
        }
        finally {
            // Runs after the toast and after a JSON failure alike, so on this path the entity is
            // released once.
            entity.recycle();
        }
    }
}
