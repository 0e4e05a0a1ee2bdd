/*
 * Runs one shared sync client that builds an XML request from registered observers, posts it, and
 * hands the XML reply back to per-type sinks, all timed by a Handler on the main looper. In
 * startSync the PayloadBuilder is reset, each SyncObserver writes changes, actions and states into
 * it through onSyncStarting, and the built document is serialized and sent. ResponseHandler walks
 * the reply. It passes data, resync and item elements to the ChangeSink registered for each type
 * index, updates the poll and send intervals, and then finishSync notifies observers and runs any
 * queued sync. The scheduling flags and times are shared by the timer task, the activity lifecycle
 * callbacks, and the settings and account listeners. The two intervals are saved on pause and
 * loaded at construction.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Time;

import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.ArrayUtils;
import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LinkSyncManager implements HandlerManager, ActivityLifecycleListener {
    private final List<SyncObserver> observers;

    /**
     * Sinks indexed by the DATA_TYPES position, 0 to 5. A null slot makes ResponseHandler skip
     * that type's data, resync and item elements.
     */
    private final ChangeSink[] dataHandlers;
    private final Context context;
    private final UserManager account;
    private final ResponseHandler responseHandler;
    private final Handler handler;
    private final PayloadBuilder payloadBuilder;
    private final SyncTask syncRunnable;
    private final RetryPolicy retryPolicy;
    /**
     * Non-null only while a request is in flight. onSuccess, onError and cancelSync each clear it,
     * so cancelSync only cancels a live request.
     */
    private XmlRequest syncRequest;

    /**
     * The defaults are 3600000 ms (one hour) for polling and 10000 ms for sending. loadState
     * replaces both, and so do the poll_interval and send_interval elements of a reply.
     */
    private int pollIntervalMs = 3600000;
    private int sendIntervalMs = 10000;
    private boolean enabled;
    private boolean syncing;
    private boolean forceSync;
    private boolean pendingPoll;
    private boolean pendingSync;
    private String versionName;
    /**
     * Deadline of the next sync, set only by scheduleWithDeadline; Long.MAX_VALUE means none.
     * notifyChanged only moves it earlier, and scheduleAutoSync posts only when the send interval
     * ends before it.
     */
    private long nextPollTime;
    private long scheduledTime;
    /**
     * Starts true, so trySync does nothing until the first onActivityResumed.
     */
    private boolean paused = true;

    /**
     * Delay before the first sync, used at construction when logged in and when the auto_sync
     * setting is switched on.
     */
    private static int initialDelayMs = 5000;
    /**
     * Indexed like DATA_TYPES. Slots 1 and 2 share one handler, slots 4 and 5 share another, and
     * slot 0 stays null. It is package-visible so LinkSyncManager$1 can read it.
     */
    final LinkHandler[] syncers;

    /**
     * The position of each name is its type index on the wire and everywhere else, e.g.
     * Change.dataType 4 is written as a bookmark element.
     */
    private static final String[] DATA_TYPES = new String[6];
    /**
     * Operation index: 0 deleted, 1 added, 2 modified. buildActionElement sends no child fields
     * for 0.
     */
    private static final String[] SYNC_STATES = new String[3];

    /**
     * Created at class load. Static initializers run in textual order, so the constructor runs
     * before the static block below fills DATA_TYPES and SYNC_STATES, and both arrays hold only
     * nulls while it runs.
     */
    private static final LinkSyncManager INSTANCE = new LinkSyncManager();

    static {
        DATA_TYPES[1] = "favorite";
        DATA_TYPES[2] = "favorite_folder";
        DATA_TYPES[0] = "search_engine";
        DATA_TYPES[3] = "typed_history";
        DATA_TYPES[4] = "bookmark";
        DATA_TYPES[5] = "bookmark_folder";
        SYNC_STATES[0] = "deleted";
        SYNC_STATES[1] = "added";
        SYNC_STATES[2] = "modified";
    }

    // Accessors for LinkSyncManager$1, which lives outside this class.
    static int dataTypeIndex(LinkSyncManager manager, String type) {
        return manager.indexOfDataType(type);
    }

    static int syncStateIndex(LinkSyncManager manager, String state) {
        return manager.indexOfSyncState(state);
    }

    /**
     * Reacts only to the auto_sync key. Switching it on sets a fresh deadline initialDelayMs
     * ahead, and switching it off removes the posted task and clears both times.
     */
    class SettingListener {
        private SettingListener() {
        }

        @Subscribe
        public void onSettingChanged(SettingChangedEvent event) {
            if (event.key.equals("auto_sync")) {
                if (SettingsManager.getInstance().isAutoSyncEnabled()) {
                    scheduleWithDeadline(initialDelayMs);
                } else {
                    cancelScheduled();
                }
            }
        }
    }

    /**
     * onLoggedOut cancels any sync and calls onAccountChanged(true) for the observers;
     * onLoginChanged only switches enabled.
     */
    class AccountListener implements UserManager.UserStateListener {
        @Override
        public void onLoggedOut() {
            onAccountChanged(true);
        }

        @Override
        public void onLoginChanged(boolean loggedIn) {
            setEnabled(loggedIn);
        }
    }

    /**
     * Counts consecutive failures, allowing at most three retries. Each error below the cap asks
     * notifyChanged(2000), so a sync runs within two seconds unless an earlier deadline already
     * exists. The fourth and later errors schedule nothing until a successful sync calls
     * resetErrors. The code and message are not used.
     */
    class RetryPolicy {
        private int errorCount = 0;

        private RetryPolicy() {
        }

        void resetErrors() {
            this.errorCount = 0;
        }

        void onRetry(int errorCode, String errorMessage) {
            if (this.errorCount < 3) {
                this.errorCount++;
                LinkSyncManager.this.notifyChanged(2000);
            }
        }
    }

    /**
     * Collects one sync's request, and reset must run before observers write to it. A type gets a
     * data element in build only if writeHandlerState set a state for it; items filed under a type
     * without a state are not sent.
     */
    class PayloadBuilder implements ChangeWriter {
        private Document document;
        private final String[] syncStates;
        private final List<Element>[] elementsByType;
        private DocumentBuilder documentBuilder;
        private Element actionsElement;

        PayloadBuilder() {
            this.syncStates = new String[6];
            this.elementsByType = new List[6];
            try {
                this.documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                OpLog.warn("link", "create DocumentBuilder failed");
            }
        }

        Document newDocument() {
            return this.documentBuilder.newDocument();
        }

        /**
         * Each sync gets a new Document, because DOM nodes belong to the document that created
         * them and build appends the single root element; build should therefore run once per
         * reset.
         */
        void reset() {
            this.actionsElement = null;
            this.document = newDocument();
            Arrays.fill(this.syncStates, null);
            Arrays.fill(this.elementsByType, null);
        }

        /**
         * The device field is an MD5 of the device identifier joined with the package name, so a
         * hash is sent rather than the raw identifier.
         */
        private Element buildClientInfo() {
            Element clientInfo = createElement("client_info");
            clientInfo.appendChild(createTextElement("system", "andriod"));
            clientInfo.appendChild(createTextElement("system_version", String.valueOf(Build.VERSION.SDK_INT)));
            clientInfo.appendChild(createTextElement("build", String.valueOf(35)));
            clientInfo.appendChild(createTextElement("device", deviceId(LinkSyncManager.this.context)));
            clientInfo.appendChild(createTextElement("product", "Sample Browser"));
            return clientInfo;
        }

        private String deviceId(Context context) {
            return DrarinoUtils.md5((DeviceInfoUtils.getDeviceIdentifier(context) + context.getPackageName()).getBytes());
        }

        void addElement(int dataType, Element element) {
            // Folder changes are sent together with the items of their type.
            if (dataType == 2) {
                dataType = 1;
            } else if (dataType == 5) {
                dataType = 4;
            }
            if (this.elementsByType[dataType] == null) {
                this.elementsByType[dataType] = new ArrayList();
            }
            this.elementsByType[dataType].add(element);
        }

        /**
         * The root link element holds client_info, then actions if any were written, then one data
         * element per type with a state, in ascending index. Because addElement files types 2 and
         * 5 under 1 and 4, folder elements appear inside the favorite and bookmark data elements.
         */
        public Document build() {
            Element linkElement = createElement("link");
            linkElement.setAttribute("version", "2.0");
            linkElement.appendChild(buildClientInfo());
            if (this.actionsElement != null) {
                linkElement.appendChild(this.actionsElement);
            }
            for (int i = 0; i < this.syncStates.length; i++) {
                if (this.syncStates[i] != null) {
                    Element dataElement = createElement("data");
                    dataElement.setAttribute("datatype", LinkSyncManager.this.dataTypeName(i));
                    dataElement.setAttribute("syncstate", this.syncStates[i]);
                    if (this.elementsByType[i] != null) {
                        for (Element el : this.elementsByType[i]) {
                            dataElement.appendChild(el);
                        }
                    }
                    linkElement.appendChild(dataElement);
                }
            }
            this.document.appendChild(linkElement);
            return this.document;
        }

        @Override
        public void writeItem(Change change) {
            // The element is filed by the change's type, so a folder change joins its item type's
            // list.
            addElement(change.dataType, buildActionElement(change));
        }

        @Override
        public void writeHandlerId(int handlerId) {
            // resync, merge and delpush elements are all appended to one shared actions element,
            // in the order the observers write them.
            addSimpleAction("resync", handlerId);
        }

        @Override
        public void writeRemovedId(int handlerId) {
            addSimpleAction("merge", handlerId);
        }

        @Override
        public void writeClear(int handlerId) {
            addSimpleAction("delpush", handlerId);
        }

        private void addSimpleAction(String action, int dataType) {
            Element e = createElement(action);
            e.setAttribute("datatype", LinkSyncManager.this.dataTypeName(dataType));
            appendAction(e);
        }

        /**
         * The last state written for a type wins. handlerId must be 0 to 5.
         */
        @Override
        public void writeHandlerState(int handlerId, String state) {
            this.syncStates[handlerId] = state;
        }

        /**
         * Created lazily so that build leaves out the actions element when no action was written.
         */
        private void appendAction(Element action) {
            if (this.actionsElement == null) {
                this.actionsElement = createElement("actions");
            }
            this.actionsElement.appendChild(action);
        }

        /**
         * operation must be 0 to 2 and dataType 0 to 5, or the name lookups throw
         * ArrayIndexOutOfBoundsException.
         */
        private Element createActionElement(int dataType, String id, int operation) {
            Element action = createElement(LinkSyncManager.this.dataTypeName(dataType));
            action.setAttribute("status", LinkSyncManager.this.syncStateName(operation));
            action.setAttribute("id", id);
            return action;
        }

        /**
         * A deleted change (operation 0) carries only its id and status. Otherwise each type adds
         * one child per set bit of flags; e.g. a type 4 change with flags 5 (bits 1 and 4) gets
         * parent and uri. Each tag here is read back into the same field by parseAction, e.g. type
         * 1 writes previous from title and parses previous into title, so both sides must change
         * together. Type 1 always adds pushed, and type 3 always adds type.
         */
        private Element buildActionElement(Change change) {
            Element action = createActionElement(change.dataType, change.name, change.operation);
            if (change.operation == 0) {
                return action;
            }
            switch (change.dataType) {
                case 0:
                    RemoteChange sr = (RemoteChange) change;
                    if ((sr.flags & 1) != 0) {
                        action.appendChild(createTextElement("title", sr.name2));
                    }
                    if ((sr.flags & 2) != 0) {
                        action.appendChild(createTextElement("uri", sr.value));
                    }
                    if ((sr.flags & 4) != 0) {
                        action.appendChild(createTextElement("key", sr.source));
                    }
                    if ((sr.flags & 8) != 0) {
                        action.appendChild(createTextElement("encoding", sr.target));
                    }
                    if ((sr.flags & 16) != 0) {
                        action.appendChild(createTextElement("post_query", sr.reference));
                        break;
                    }
                    break;
                case 1:
                    BookmarkEntry2 bookmarkEntry2 = (BookmarkEntry2) change;
                    if ((bookmarkEntry2.flags & 1) != 0) {
                        action.appendChild(createTextElement("parent", bookmarkEntry2.parentUuid));
                    }
                    if ((bookmarkEntry2.flags & 2) != 0) {
                        action.appendChild(createTextElement("previous", bookmarkEntry2.title));
                    }
                    if ((bookmarkEntry2.flags & 4) != 0) {
                        action.appendChild(createTextElement("title", bookmarkEntry2.url));
                    }
                    if ((bookmarkEntry2.flags & 8) != 0) {
                        action.appendChild(createTextElement("uri", bookmarkEntry2.remoteParentUuid));
                    }
                    if ((bookmarkEntry2.flags & 16) != 0) {
                        action.appendChild(createTextElement("mobile_uri", bookmarkEntry2.notes));
                    }
                    action.appendChild(createTextElement("pushed", String.valueOf(bookmarkEntry2.pinned)));
                    break;
                case 2:
                    BookmarkLink bookmarkLink = (BookmarkLink) change;
                    if ((bookmarkLink.flags & 4) != 0) {
                        action.appendChild(createTextElement("title", bookmarkLink.title));
                    }
                    if ((bookmarkLink.flags & 2) != 0) {
                        action.appendChild(createTextElement("previous", bookmarkLink.url));
                        break;
                    }
                    break;
                case 3:
                    TypedChange th = (TypedChange) change;
                    if ((th.flags & 1) != 0) {
                        action.appendChild(createTextElement("content", th.content));
                    }
                    action.appendChild(createTextElement("type", "text"));
                    if ((th.flags & 2) != 0) {
                        // contentType holds seconds. It is turned into milliseconds for Time.set,
                        // e.g. 60 becomes 60000, then formatted as RFC 3339 text; parseAction
                        // divides by 1000 on the way back.
                        Time last = new Time();
                        last.set(((long) th.contentType) * 1000);
                        action.appendChild(createTextElement("last_typed", last.format3339(false)));
                        break;
                    }
                    break;
                case 4:
                    BookmarkItem2 bookmarkItem2 = (BookmarkItem2) change;
                    if ((bookmarkItem2.flags & 1) != 0) {
                        action.appendChild(createTextElement("parent", bookmarkItem2.parentUuid));
                    }
                    if ((bookmarkItem2.flags & 2) != 0) {
                        action.appendChild(createTextElement("title", bookmarkItem2.title));
                    }
                    if ((bookmarkItem2.flags & 4) != 0) {
                        action.appendChild(createTextElement("uri", bookmarkItem2.url));
                    }
                    if ((bookmarkItem2.flags & 16) != 0) {
                        action.appendChild(createTextElement("previous", bookmarkItem2.remoteParentUuid));
                        break;
                    }
                    break;
                case 5:
                    BookmarkFolder2 bookmarkFolder2 = (BookmarkFolder2) change;
                    if ((bookmarkFolder2.flags & 2) != 0) {
                        action.appendChild(createTextElement("title", bookmarkFolder2.title));
                    }
                    if ((bookmarkFolder2.flags & 16) != 0) {
                        action.appendChild(createTextElement("previous", bookmarkFolder2.remoteParentUuid));
                        break;
                    }
                    break;
            }
            return action;
        }

        private Element createElement(String tag) {
            return this.document.createElement(tag);
        }

        /**
         * An empty or null value still creates the tag, with no text. findChildText then reads it
         * back as "" rather than null, so the receiving field is set to "".
         */
        private Element createTextElement(String tag, String value) {
            Element element = createElement(tag);
            if (!TextUtils.isEmpty(value)) {
                element.setTextContent(value);
            }
            return element;
        }
    }

    /**
     * Handles the reply of the single request in flight and hands its parts to the registered
     * ChangeSinks.
     */
    class ResponseHandler implements XmlRequest.Callback {
        private ResponseHandler() {
        }

        /**
         * A type index of -1 throws ArrayIndexOutOfBoundsException. For data and resync elements
         * with an unknown datatype, that exception reaches the generic catch in onSuccess and ends
         * as onError(3).
         */
        private ChangeSink getDataHandler(int dataType) {
            return LinkSyncManager.this.dataHandlers[dataType];
        }

        private ChangeSink getDataHandlerFor(Element element) {
            return getDataHandler(LinkSyncManager.this.indexOfDataType(element.getNodeName()));
        }

        private ChangeSink getDataHandlerByType(Element element) {
            return getDataHandler(LinkSyncManager.this.indexOfDataType(element.getAttribute("datatype")));
        }

        /**
         * Checked before getDataHandlerFor, so item elements are only looked up with a known type
         * index.
         */
        private boolean isDataElement(Element element) {
            return LinkSyncManager.this.indexOfDataType(element.getNodeName()) >= 0;
        }

        /**
         * Walks every element of the reply in one pass, so elements visited before a failure have
         * already been applied. An error element throws a CodedException that stops the walk and
         * is reported through onError with the server's code. Interval elements are in seconds,
         * e.g. 300 becomes 300000 ms. finishSync(true) runs only when the whole walk finishes.
         */
        @Override
        public void onSuccess(Document document) {
            LinkSyncManager.this.syncRequest = null;
            boolean ok = false;

            try {
                new ElementWalker(new ElementWalker.Visitor() {
                    @Override
                    public void visit(Element e) throws CodedException {
                        ChangeSink handler;
                        String tag = e.getNodeName();
                        if (tag.equals("data")) {
                            int dataType = LinkSyncManager.this.indexOfDataType(e.getAttribute("datatype"));
                            handler = ResponseHandler.this.getDataHandler(dataType);
                            if (handler != null) {
                                handler.onState(dataType, e.getAttribute("syncstate"));
                            }
                        } else if (tag.equals("resync")) {
                            handler = ResponseHandler.this.getDataHandlerByType(e);
                            if (handler != null) {
                                handler.onEnabled(LinkSyncManager.this.indexOfDataType(e.getAttribute("datatype")));
                            }
                        } else if (ResponseHandler.this.isDataElement(e)) {
                            handler = ResponseHandler.this.getDataHandlerFor(e);
                            if (handler != null) {
                                handler.onItem(ResponseHandler.this.parseAction(e));
                            }
                        } else if (tag.equals("error")) {
                            throw new CodedException(Integer.parseInt(e.getAttribute("code").trim()), e.getTextContent());
                        } else if (tag.equals("poll_interval")) {
                            LinkSyncManager.this.pollIntervalMs = Integer.parseInt(e.getTextContent().trim()) * 1000;
                        } else if (tag.equals("send_interval")) {
                            LinkSyncManager.this.sendIntervalMs = Integer.parseInt(e.getTextContent().trim()) * 1000;
                        }
                    }
                }).walk(document.getDocumentElement());
                ok = true;
            } catch (CodedException err) {
                onError(err.code, err.reason);
            } catch (Exception err) {
                OpLog.error("link", "sync response failed", err);
                onError(3, err.getMessage());
            }

            if (ok) {
                LinkSyncManager.this.finishSync(true);
            }
        }

        /**
         * Codes 100 to 199 go to the account as a login failure and are not retried. Code 2, which
         * cancelSync uses, is neither retried nor reported. Every other code counts toward
         * RetryPolicy. finishSync(false) then runs a sync queued during this one, if any.
         */
        @Override
        public void onError(int errorCode, String errorMessage) {
            LinkSyncManager.this.syncRequest = null;
            if (errorCode < 100 || errorCode >= 200) {
                if (errorCode != 2) {
                    LinkSyncManager.this.retryPolicy.onRetry(errorCode, errorMessage);
                }
            } else {
                LinkSyncManager.this.account.onLoginFailed(errorCode, errorMessage);
            }
            LinkSyncManager.this.finishSync(false);
        }

        /**
         * Looks only at direct children and returns the first match. It returns null when the tag
         * is absent and "" when the tag has no text, so callers keep a field's default only for
         * absent tags.
         */
        private String findChildText(Element parentEl, String tag) {
            NodeList nodeList = parentEl.getChildNodes();
            if (nodeList != null) {
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i);
                    if (tag.equals(node.getNodeName())) {
                        String text = node.getTextContent();
                        if (text == null) {
                            text = "";
                        }
                        return text;
                    }
                }
            }
            return null;
        }

        /**
         * Reverses buildActionElement. Fields are set only for tags that are present, operation is
         * looked up from the status attribute, and the name comes from id. For example, <bookmark
         * status="added" id="x"><title>T</title></bookmark> yields a BookmarkItem2 with dataType
         * 4, operation 1, name "x" and title "T".
         */
        private Change parseAction(Element action) {
            Change c;
            int dataType = LinkSyncManager.this.indexOfDataType(action.getNodeName());
            String t;
            switch (dataType) {
                case 0:
                    RemoteChange sr = new RemoteChange();
                    c = sr;
                    t = findChildText(action, "title");
                    if (t != null) {
                        sr.name2 = t;
                    }
                    t = findChildText(action, "uri");
                    if (t != null) {
                        sr.value = t;
                    }
                    t = findChildText(action, "key");
                    if (t != null) {
                        sr.source = t;
                    }
                    t = findChildText(action, "encoding");
                    if (t != null) {
                        sr.target = t;
                    }
                    t = findChildText(action, "post_query");
                    if (t != null) {
                        sr.reference = t;
                        break;
                    }
                    break;
                case 1:
                    BookmarkEntry2 bookmarkEntry2 = new BookmarkEntry2();
                    c = bookmarkEntry2;
                    t = findChildText(action, "parent");
                    if (t != null) {
                        bookmarkEntry2.parentUuid = t;
                    }
                    t = findChildText(action, "previous");
                    if (t != null) {
                        bookmarkEntry2.title = t;
                    }
                    t = findChildText(action, "title");
                    if (t != null) {
                        bookmarkEntry2.url = t;
                    }
                    t = findChildText(action, "uri");
                    if (t != null) {
                        bookmarkEntry2.remoteParentUuid = t;
                    }
                    t = findChildText(action, "pushed");
                    if (t != null) {
                        bookmarkEntry2.pinned = Boolean.parseBoolean(t);
                        break;
                    }
                    break;
                case 2:
                    BookmarkLink bookmarkLink = new BookmarkLink();
                    c = bookmarkLink;
                    t = findChildText(action, "title");
                    if (t != null) {
                        bookmarkLink.title = t;
                    }
                    t = findChildText(action, "previous");
                    if (t != null) {
                        bookmarkLink.url = t;
                        break;
                    }
                    break;
                case 5:
                    BookmarkFolder2 bookmarkFolder2 = new BookmarkFolder2();
                    c = bookmarkFolder2;
                    t = findChildText(action, "title");
                    if (t != null) {
                        bookmarkFolder2.title = t;
                    }
                    t = findChildText(action, "previous");
                    if (t != null) {
                        bookmarkFolder2.remoteParentUuid = t;
                        break;
                    }
                    break;
                case 3:
                    TypedChange th = new TypedChange();
                    c = th;
                    t = findChildText(action, "content");
                    if (t != null) {
                        th.content = t;
                    }
                    t = findChildText(action, "last_typed");
                    if (t != null) {
                        Time time = new Time();
                        if (time.parse3339(t)) {
                            // Converts the parsed time back to whole seconds, the unit
                            // buildActionElement multiplies by 1000.
                            th.contentType = (int) (time.toMillis(true) / 1000);
                            break;
                        }
                    }
                    break;
                case 4:
                    BookmarkItem2 bookmarkItem2 = new BookmarkItem2();
                    c = bookmarkItem2;
                    t = findChildText(action, "parent");
                    if (t != null) {
                        bookmarkItem2.parentUuid = t;
                    }
                    t = findChildText(action, "title");
                    if (t != null) {
                        bookmarkItem2.title = t;
                    }
                    t = findChildText(action, "previous");
                    if (t != null) {
                        bookmarkItem2.remoteParentUuid = t;
                    }
                    t = findChildText(action, "uri");
                    if (t != null) {
                        bookmarkItem2.url = t;
                        break;
                    }
                    break;
                default:
                    c = null;
                    break;
            }
            c.dataType = dataType;
            c.operation = LinkSyncManager.this.indexOfSyncState(action.getAttribute("status"));
            c.name = action.getAttribute("id");
            return c;
        }
    }

    /**
     * Each run first reposts itself one poll interval ahead when auto sync is on, so polling goes
     * on whether or not this attempt syncs; only then does it call trySync.
     */
    class SyncTask implements Runnable {
        private SyncTask() {
        }

        @Override
        public void run() {
            if (SettingsManager.getInstance().isAutoSyncEnabled()) {
                LinkSyncManager.this.scheduleWithDeadline(LinkSyncManager.this.pollIntervalMs);
            }
            LinkSyncManager.this.trySync();
        }
    }

    public static LinkSyncManager getInstance() {
        return INSTANCE;
    }

    /**
     * The Handler uses the main looper, so the timer task and the request callbacks (the same
     * handler is passed to XmlRequest) run on the main thread. loadState runs before the first
     * scheduling, so saved intervals apply from the start. The first sync comes initialDelayMs
     * after construction only if the account is already logged in.
     */
    private LinkSyncManager() {
        this.observers = new LinkedList();
        this.nextPollTime = Long.MAX_VALUE;
        this.scheduledTime = Long.MAX_VALUE;
        this.handler = new Handler(Looper.getMainLooper());
        this.dataHandlers = new ChangeSink[6];
        this.syncers = new LinkHandler[6];
        this.responseHandler = new ResponseHandler();
        this.payloadBuilder = new PayloadBuilder();
        this.syncRunnable = new SyncTask();
        this.retryPolicy = new RetryPolicy();
        this.versionName = "unknown";
        OperaMainActivity activity = SystemUtil.getMainActivity();
        this.context = activity.getApplicationContext();
        try {
            // versionName stays "unknown" if the package lookup fails.
            this.versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        EventDispatcher.register(new SettingListener(), EventDispatcher.Group.Main);
        loadState();
        this.account = UserManager.getInstance();
        this.account.addListener(new AccountListener());
        activity.addStatusListener(this);
        this.syncers[1] = new FavoriteSync(this);
        this.syncers[2] = this.syncers[1];
        this.syncers[3] = new TypedLinkHandler(this);
        this.syncers[4] = new BookmarkSync(this);
        this.syncers[5] = this.syncers[4];
        for (LinkHandler h : this.syncers) {
            if (h != null) {
                h.attach(activity);
            }
        }
        this.enabled = this.account.isLoggedIn();
        if (this.enabled) {
            scheduleWithDeadline(initialDelayMs);
        }
    }

    public final void onStart() {
    }

    /**
     * Once the deadline has passed, the sync is posted at once. Otherwise local changes reported
     * through removeId are sent after the send interval.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        this.paused = false;
        if (System.currentTimeMillis() > this.nextPollTime) {
            scheduleWithDeadline(0);
        } else if (this.pendingPoll) {
            scheduleAutoSync();
        }
    }

    /**
     * Saves the intervals before pausing, because trySync does nothing while paused.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        saveState();
        this.paused = true;
    }

    /**
     * Writes one format byte (1), then the send interval, then the poll interval as big-endian
     * ints. loadState reads them in the same order.
     */
    private void saveState() {
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(DiskStorage.getInstance().openOutputStream("LinkClient", "state"));
            out.writeByte(1);
            out.writeInt(this.sendIntervalMs);
            out.writeInt(this.pollIntervalMs);
        } catch (IOException e) {
            OpLog.warn("link", "write LinkClient state failed");
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Skips the format byte. If the file is missing or short, the fields not yet read keep their
     * defaults and only a warning is logged.
     */
    private void loadState() {
        DataInputStream in = null;
        try {
            in = new DataInputStream(DiskStorage.getInstance().openInputStream("LinkClient", "state"));
            in.readByte();
            this.sendIntervalMs = in.readInt();
            this.pollIntervalMs = in.readInt();
        } catch (IOException e) {
            OpLog.warn("link", "load LinkClient state failed");
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    @Override
    public void addHandler(SyncObserver observer) {
        this.observers.add(observer);
    }

    @Override
    public void removeHandlerObj(SyncObserver observer) {
        this.observers.remove(observer);
    }

    /**
     * Replaces any sink already registered for the type.
     */
    @Override
    public void registerSink(int dataType, ChangeSink sink) {
        this.dataHandlers[dataType] = sink;
    }

    /**
     * Clears the sink slot, so reply elements of this type are ignored from now on.
     */
    @Override
    public void activate(int dataType) {
        this.dataHandlers[dataType] = null;
    }

    /**
     * Records that local changes wait to be sent and asks for a send after sendIntervalMs.
     * pendingPoll stays set until a sync succeeds, so a later resume can schedule the send again.
     */
    @Override
    public void removeId(int dataType) {
        if (this.enabled) {
            this.pendingPoll = true;
            scheduleAutoSync();
        }
    }

    /**
     * Pulls the deadline to now. The sync still runs through the handler and trySync, so every
     * trySync condition applies.
     */
    public void syncNow() {
        notifyChanged(0);
    }

    /**
     * forceSync lets trySync skip the Wi-Fi-only setting, but a connection is still required. If
     * there is none, forceSync stays true for the next attempt.
     */
    public void requestSync() {
        if (!this.syncing) {
            this.forceSync = true;
            trySync();
        }
    }

    public boolean isSyncing() {
        return this.syncing;
    }

    /**
     * Also clears nextPollTime, so the next notifyChanged or resume sets a fresh deadline.
     */
    private void cancelScheduled() {
        this.handler.removeCallbacks(this.syncRunnable);
        this.scheduledTime = Long.MAX_VALUE;
        this.nextPollTime = Long.MAX_VALUE;
    }

    /**
     * Posts only when the send would come before the deadline. For example, with the send interval
     * 10000 and the deadline 5000 ms away, nothing is posted because the deadline sync comes
     * sooner.
     */
    private void scheduleAutoSync() {
        if (System.currentTimeMillis() + ((long) this.sendIntervalMs) < this.nextPollTime && SettingsManager.getInstance().isAutoSyncEnabled()) {
            schedule(this.sendIntervalMs);
        }
    }

    /**
     * Removing first keeps at most one pending SyncTask, so every call replaces the previous
     * schedule.
     */
    private void schedule(int timeoutMs) {
        this.handler.removeCallbacks(this.syncRunnable);
        this.handler.postDelayed(this.syncRunnable, (long) timeoutMs);
        this.scheduledTime = System.currentTimeMillis() + ((long) timeoutMs);
    }

    private void scheduleWithDeadline(int timeoutMs) {
        this.nextPollTime = System.currentTimeMillis() + ((long) timeoutMs);
        schedule(timeoutMs);
    }

    /**
     * Observers hear the result while syncing is still true. A sync requested during this one
     * (pendingSync) is then scheduled with no delay.
     */
    private void finishSync(boolean ok) {
        notifySyncFinished(ok);
        if (ok) {
            this.pendingPoll = false;
            this.retryPolicy.resetErrors();
        }
        this.syncing = false;
        if (this.pendingSync) {
            notifyChanged(0);
        }
    }

    private void notifySyncFinished(boolean ok) {
        for (SyncObserver ob : this.observers) {
            ob.onSyncDone(ok);
        }
    }

    private void notifySyncStarting() {
        for (SyncObserver ob : this.observers) {
            ob.onSyncStarting(this.payloadBuilder);
        }
    }

    /**
     * pendingSync is cleared before starting, so requests arriving during this sync queue another
     * one. reset runs before observers are notified, so they write into a fresh document. If
     * serialization fails, the body is an empty string.
     */
    private void startSync() {
        this.pendingSync = false;
        this.syncing = true;
        this.payloadBuilder.reset();
        notifySyncStarting();
        String payload = documentToString(this.payloadBuilder.build());
        // The "sync-server-url" switch of the command line file points the sync at another server.
        this.syncRequest = new XmlRequest(this.context, CommandLine.getInstance().getString("sync-server-url",
                "https://sync.example/pull"), this.responseHandler, this.handler);
        this.syncRequest.setBody(payload);
        this.syncRequest.addParam("Cookie", this.account.getCookie());
        this.syncRequest.addParam("Content-Type", "application/xml");
        this.syncRequest.send();
    }

    /**
     * Needs a connection and either Wi-Fi, the Wi-Fi-only setting off, or a forced sync. Then it
     * needs the activity resumed, sync enabled and the account not logged out. A call during a
     * running sync only queues one more through pendingSync.
     */
    private void trySync() {
        if (DeviceInfoUtils.isConnected(this.context) && (DeviceInfoUtils.isWifiConnected(this.context) || !SettingsManager.getInstance().isSyncOnWifiOnly() || this.forceSync)) {
            this.forceSync = false;
            if (!this.paused && this.enabled && !this.account.isLoggedOut()) {
                if (this.syncing) {
                    this.pendingSync = true;
                    return;
                }
                startSync();
            }
        }
    }

    /**
     * Only ever moves the deadline earlier. With the deadline 60000 ms away and delayMs 2000, the
     * task is reposted for 2000 ms; with it 1000 ms away, nothing changes.
     */
    @Override
    public void notifyChanged(int delayMs) {
        if (this.nextPollTime > System.currentTimeMillis() + ((long) delayMs)) {
            scheduleWithDeadline(delayMs);
        }
    }

    public void onAccountChanged(boolean loggedIn) {
        cancelSync();
        for (SyncObserver ob : this.observers) {
            ob.onLoginChanged(loggedIn);
        }
    }

    /**
     * Disabling cancels the running sync but leaves the posted task, which then finds enabled
     * false in trySync and does nothing.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            cancelSync();
        }
    }

    /**
     * Slot 0 has no syncer, so type 0 always gives false.
     */
    public boolean hasPendingData(int dataType) {
        return this.syncers[dataType] != null && this.syncers[dataType].isEnabled();
    }

    public void setDataSyncEnabled(int dataType, boolean enabled) {
        if (this.syncers[dataType] != null) {
            this.syncers[dataType].setEnabled(enabled);
        }
    }

    /**
     * pendingSync is cleared first, so the finishSync(false) reached through onError does not
     * start a new sync. Code 2 keeps the cancel out of the retry count.
     */
    private void cancelSync() {
        this.pendingSync = false;
        if (this.syncRequest != null) {
            this.syncRequest.cancel();
            this.syncRequest = null;
        }
        if (this.syncing) {
            this.responseHandler.onError(2, "Sync canceled");
        }
    }

    /**
     * Serializes without indentation as UTF-8 and returns an empty string on any failure.
     */
    private String documentToString(Document doc) {
        String xml = "";
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty("indent", "no");
            transformer.setOutputProperty("encoding", "utf-8");
            StreamResult result = new StreamResult(new StringWriter());
            transformer.transform(new DOMSource(doc), result);
            return result.getWriter().toString();
        } catch (Exception e) {
            OpLog.error("link", "getXML failed", e);
            return xml;
        }
    }

    /**
     * Callers treat a negative result as an unknown type name.
     */
    private int indexOfDataType(String type) {
        return ArrayUtils.indexOf(DATA_TYPES, type);
    }

    /**
     * Any index outside 0 to 5 throws ArrayIndexOutOfBoundsException.
     */
    private String dataTypeName(int dataType) {
        return DATA_TYPES[dataType];
    }

    private int indexOfSyncState(String state) {
        return ArrayUtils.indexOf(SYNC_STATES, state);
    }

    private String syncStateName(int state) {
        return SYNC_STATES[state];
    }
}
