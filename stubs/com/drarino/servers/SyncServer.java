/*
 * Stand-in for the sync server that keeps a signed-in user's speed dials, bookmarks, typed history
 * and search engines. It runs on this machine (127.0.0.1, a free port) and answers the sync
 * client's POST of an XML <link> document: the items of each <data datatype=".." syncstate="..">
 * block are stored for the account named by the Cookie header, and the answer holds, for each
 * data type sent, the items that other devices changed after the given sync state, and the new
 * sync state. A <resync> or <merge> action asks for every item of that type. A request without a
 * cookie gets the not-logged-in error (code 101). Items can also be given by the test or run, as
 * if another device had sent them.
 */
package com.drarino.servers;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class SyncServer extends LoopbackServer {
    /** One stored item: its element name, id, fields and the revision of its last change. */
    public static class Item {
        public final String type;
        public final String id;
        public final Map<String, String> fields = new LinkedHashMap<String, String>();
        public boolean deleted;
        int revision;

        Item(String type, String id) {
            this.type = type;
            this.id = id;
        }
    }

    /** Folders travel in the data block of their item type. */
    private static String blockOf(String type) {
        return type.endsWith("_folder") ? type.substring(0, type.length() - "_folder".length()) : type;
    }

    /** Per account: items by block type, then by id. */
    private final Map<String, Map<String, Map<String, Item>>> accounts = new HashMap<String, Map<String, Map<String, Item>>>();
    private int revision;
    private int requests;

    public SyncServer() throws IOException {
    }

    /** The address the sync client posts to. */
    public String url() {
        return url("/pull");
    }

    public synchronized int requestCount() {
        return requests;
    }

    /** Stores an item for the account as another device would, e.g. type "favorite". */
    public synchronized void putItem(String cookie, String type, String id, Map<String, String> fields) {
        Item item = find(cookie, type, id, true);
        item.fields.putAll(fields);
        item.deleted = false;
        item.revision = ++revision;
    }

    /** The account's live items of the type ("favorite", "favorite_folder", "bookmark"...). */
    public synchronized List<Item> items(String cookie, String type) {
        List<Item> result = new ArrayList<Item>();
        Map<String, Map<String, Item>> account = accounts.get(cookie);
        Map<String, Item> block = account == null ? null : account.get(blockOf(type));
        if (block != null) {
            for (Item item : block.values()) {
                if (!item.deleted && item.type.equals(type)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    private Item find(String cookie, String type, String id, boolean create) {
        Map<String, Map<String, Item>> account = accounts.get(cookie);
        if (account == null) {
            account = new HashMap<String, Map<String, Item>>();
            accounts.put(cookie, account);
        }
        Map<String, Item> block = account.get(blockOf(type));
        if (block == null) {
            block = new LinkedHashMap<String, Item>();
            account.put(blockOf(type), block);
        }
        Item item = block.get(id);
        if (item == null && create) {
            item = new Item(type, id);
            block.put(id, item);
        }
        return item;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            body = answer(exchange.getRequestHeaders().getFirst("Cookie"), exchange.getRequestBody().readAllBytes());
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        send(exchange, "application/xml; charset=utf-8", body);
    }

    private synchronized byte[] answer(String cookie, byte[] request) throws Exception {
        requests++;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document in = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(request));
        Document out = factory.newDocumentBuilder().newDocument();
        Element root = out.createElement("link");
        root.setAttribute("version", "2.0");
        out.appendChild(root);
        if (cookie == null || cookie.trim().length() == 0) {
            Element error = out.createElement("error");
            error.setAttribute("code", "101");
            error.setTextContent("not logged in");
            root.appendChild(error);
            return toBytes(out);
        }

        Set<String> fullTypes = new HashSet<String>();
        for (Element action : children(in.getDocumentElement(), "actions")) {
            for (Element a : children(action, null)) {
                fullTypes.add(blockOf(a.getAttribute("datatype")));
            }
        }
        for (Element data : children(in.getDocumentElement(), "data")) {
            String type = blockOf(data.getAttribute("datatype"));
            int since = 0;
            if (!fullTypes.contains(type)) {
                try {
                    since = Integer.parseInt(data.getAttribute("syncstate").trim());
                } catch (NumberFormatException e) {
                    since = 0;
                }
            }
            // what other devices changed since the client's state, before its own changes land
            Element answer = out.createElement("data");
            answer.setAttribute("datatype", type);
            Map<String, Item> block = accounts.containsKey(cookie) ? accounts.get(cookie).get(type) : null;
            if (block != null) {
                for (Item item : block.values()) {
                    if (item.revision > since && !(since == 0 && item.deleted)) {
                        answer.appendChild(toElement(out, item, since == 0 ? "added" : "modified"));
                    }
                }
            }
            for (Element e : children(data, null)) {
                Item item = find(cookie, e.getNodeName(), e.getAttribute("id"), true);
                item.deleted = "deleted".equals(e.getAttribute("status"));
                for (Element field : children(e, null)) {
                    item.fields.put(field.getNodeName(), field.getTextContent());
                }
                item.revision = ++revision;
            }
            answer.setAttribute("syncstate", String.valueOf(revision));
            root.appendChild(answer);
        }
        return toBytes(out);
    }

    private static Element toElement(Document doc, Item item, String status) {
        Element e = doc.createElement(item.type);
        e.setAttribute("id", item.id);
        e.setAttribute("status", item.deleted ? "deleted" : status);
        if (!item.deleted) {
            for (Map.Entry<String, String> field : item.fields.entrySet()) {
                Element f = doc.createElement(field.getKey());
                f.setTextContent(field.getValue());
                e.appendChild(f);
            }
        }
        return e;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(n.getNodeName()))) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static byte[] toBytes(Document doc) throws Exception {
        StringWriter writer = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString().getBytes(StandardCharsets.UTF_8);
    }
}
