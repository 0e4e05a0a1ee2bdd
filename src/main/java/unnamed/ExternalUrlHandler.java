package unnamed;

import com.opera.android.custom_views.OperaDialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.opera.android.EventDispatcher;
import com.opera.android.browser.Browser;
import com.opera.android.browser.ExternalProtocolsHandler;
import com.opera.android.utilities.DailyLimitedTasks;
import com.opera.android.utilities.SystemUtil;
import com.opera.base.ThreadUtils;
import com.tencent.mtt.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExternalUrlHandler {

    /**
     * Registration order is consultation order, and the first handler returning true stops the
     * loop; nothing ever removes an entry.
     */
    private static ArrayList<UrlHandler> handlers = new ArrayList<>();

    public interface UrlHandler {
        boolean handleUrl(String url);
        boolean handleLink(String url);
    }

    public static boolean handleIntent(Intent intent) {
        StartActivityRequest event = new StartActivityRequest(intent);
        ThreadEventBus.post(event);
        return event.handled;
    }

    public static void registerHandler(UrlHandler handler) {
        handlers.add(handler);
    }

    /** @return boolean Returns true if url is handled. */
    public static boolean dispatchUrl(String url) {
        if (url == null) return false;
        url = url.trim();

        // The scheme is read from the percent-decoded form, while handlers receive the trimmed but
        // undecoded url; for example "MAILTO:a@b" gives scheme "mailto".
        Uri uri = Uri.parse(Uri.decode(url));
        if (uri == null || uri.getScheme() == null) return false;
        String scheme = uri.getScheme().toLowerCase(Locale.US);

        // These three schemes are reported as handled without any action being taken here;
        // tryOpenUrl is what actually opens them.
        if ("mailto".equals(scheme) || "wtai".equals(scheme) || "callto".equals(scheme)) {
            return true;
        }

        if (handlers != null) {
            for (UrlHandler handler : handlers) {
                if (handler.handleUrl(url)) return true;
            }
        }

        return false;
    }

    public static boolean openLink(String url) {
        return openUrl(url, BrowserController.OpenSource.Link);
    }

    /** @return boolean Returns true if url is opened.*/
    public static boolean openUrl(String url, BrowserController.OpenSource openSource) {
        if (url == null) return false;

        if ( !tryOpenUrl(url, openSource, false) ) {
            openIntentUri(url, true);
        }

        return true;
    }

    /** Try open url with outside app, return false if no app can handle the url. */
    public static boolean tryOpenUrl(
            String url, BrowserController.OpenSource openSource, boolean mayShowPrompt) {
        // url must be non-null, since trim is called on it before any check.
        url = url.trim();

        Uri uri = Uri.parse(Uri.decode(url));
        if (uri == null || uri.getScheme() == null) return false;
        final String scheme = uri.getScheme().toLowerCase(Locale.US);

        // handleLink runs before the built-in schemes, so a registered handler can take over
        // mailto, wtai or callto links.
        for (UrlHandler handler : handlers) {
            if (handler.handleLink(url)) return true;
        }

        if ("mailto".equals(scheme)) {
            return handleIntent(new Intent(Intent.ACTION_SENDTO, uri));
        } else if ("wtai".equals(scheme)) {
            return handleWtaiUri(uri);
        } else if (handleActionUri(scheme, uri, openSource, mayShowPrompt)) {
            return true;
        } else if ("callto".equals(scheme)) {
            // For example, "callto:123" becomes "tel:123" and is then opened through the prompting
            // intent path.
            url = url.replaceAll("^callto:", "tel:");
            return openIntentUri(url, true);
        }
        // The app's protocol interceptors (ExternalProtocolsHandler.addInterceptor) come last.
        return ExternalProtocolsHandler.dispatchUrl(url, Browser.UrlOrigin.Link);
    }

    // Open other application with intent:// uri
    public static boolean openIntentUri(String uri, boolean shouldPrompt) {
        final Intent intent;
        String packageName = "";
        try {
            intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            // Adding BROWSABLE and clearing the component and selector means the intent can only
            // reach activities that accept browsable intents, matched by action and data rather
            // than by an explicit target.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The package of the app that would take the intent, "" when none would.
            ResolveInfo resolved = SystemUtil.getApplicationContext().getPackageManager()
                    .resolveActivity(intent, 0);
            packageName = resolved == null || resolved.activityInfo == null
                    ? "" : resolved.activityInfo.packageName;
            // When no activity resolves, true is still returned, so callers cannot tell that
            // nothing was opened.
            if (TextUtils.isEmpty(packageName)) {
                return true; // Oops, cannot handle intent:// with current system
            }
            if (!shouldPrompt) {
                handleIntent(intent);
                return true;
            } // else pop up a prompt for user to confirm
            // The remembered answer is keyed by scheme; for example "tel:123" uses "tel.y" and
            // "tel.n". After a yes has been marked, later intents with that scheme start without
            // asking. After a no has been marked, they are dropped silently while
            // DailyLimitedTasks reports the key as used.
            String key = Uri.parse(uri).getScheme();
            final String confirmedKeyY = key + ".y";
            final String confirmedKeyN = key + ".n";
            if (!DailyLimitedTasks.getInstance().canRun(confirmedKeyY, 1)) {
                handleIntent(intent);
                return true;
            }
            if (!DailyLimitedTasks.getInstance().canRun(confirmedKeyN, 1)) {
                return true;
            }

            // A single listener serves both buttons. Only the positive button records a yes and
            // starts the intent; any other button records a no.
            DialogInterface.OnClickListener doNotAskListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        DailyLimitedTasks.getInstance().markRun(confirmedKeyY, 1);
                        handleIntent(intent);
                    } else {
                        DailyLimitedTasks.getInstance().markRun(confirmedKeyN, 1);
                    }
                    dialog.dismiss();
                }
            };

            OperaDialog dlg = new OperaDialog(SystemUtil.getActivity());
            dlg.setTitle(R.string.dialog_title_alert);
            dlg.setMessageFormat(R.string.jump_out_drarino_to_other_app_msg,packageName);
            dlg.setPositiveButton(R.string.jump_out_drarino_to_other_app_ok, doNotAskListener);
            dlg.setNegativeButton(R.string.jump_out_drarino_to_other_app_cancel, doNotAskListener);
            dlg.setCanceledOnTouchOutside(true);
            dlg.show();

        } catch (Exception e) { // this URI can't be handled, return false
            return false;
        }

        return true;
    }

    private static boolean handleActionUri(String scheme, Uri data, final BrowserController.OpenSource openSource, boolean mayShowPrompt) {
        if (!"action".equals(scheme)) return false;

        if ("barcode".equals(data.getHost())) {
            final String pageId = data.getQueryParameter("pageId");
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BarcodeEntry.ScanEntryPoint entryPoint = BarcodeEntry.ScanEntryPoint.QRButton;
                    if (openSource == BrowserController.OpenSource.Favorite) {
                        entryPoint = BarcodeEntry.ScanEntryPoint.SpeedDial;
                    } else if (openSource == BrowserController.OpenSource.HomeScreenShortcut) {
                        entryPoint = BarcodeEntry.ScanEntryPoint.ShortCut;
                    }
                    EventDispatcher.post(new BarcodeEntry(entryPoint, pageId));
                }
            });

            return true;
        }
        return false;
    }

    public static boolean openPlayStoreUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // The host must match exactly; any other host returns false without opening anything.
        if ("play.google.com".equals(host)) {
            return openLink(url);
        }
        return false;
    }

    // Handle the wtai:// scheme:
    // wtai://wp/mc;phone-number  //Phone call
    // wtai://wp/ap;phone-number;name;notes  //Add Phone Book Entry
    private static boolean handleWtaiUri(Uri uri) {
        if (!uri.isHierarchical()) {
            return false;
        }
        // For example, path "/mc;555;x" gives command "mc" and parameters ["555","x"], so
        // "tel:555" is opened. Path "/ap;555;Name;note" fills phone, name and notes in order. Text
        // after "!" is matched but never used.
        final String WTAI_URL_REGEX = "/(ap|mc)((?:;[^;!]*)*)(!.*)?";
        String path = uri.getPath();
        Matcher m = Pattern.compile(WTAI_URL_REGEX).matcher(path);
        if (m.matches()) {
            String authority = uri.getAuthority();
            // Only the "wp" authority is accepted; any other authority returns false.
            if ("wp".equals(authority)) {
                String command = m.group(1);
                String[] parameter = null;
                if ((m.group(2).length()) > 0) {
                    parameter = m.group(2).substring(1).split(";");
                }
                if ("mc".equals(command)) {
                    // An mc command without parameters still opens a bare "tel:" link.
                    return openLink("tel:" + (parameter != null && parameter.length > 0 ? parameter[0] : ""));
                }
                if ("ap".equals(command)) {
                    Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                    if (parameter != null) {
                        if (parameter.length > 0) {
                            intent.putExtra(ContactsContract.Intents.Insert.PHONE, parameter[0]);
                        }
                        if (parameter.length > 1) {
                            intent.putExtra(ContactsContract.Intents.Insert.NAME, parameter[1]);
                        }
                        if (parameter.length > 2) {
                            intent.putExtra(ContactsContract.Intents.Insert.NOTES, parameter[2]);
                        }
                    }
                    return handleIntent(intent);
                }
            }
        }
        return false;
    }
}
