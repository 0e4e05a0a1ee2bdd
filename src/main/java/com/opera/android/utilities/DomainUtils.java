/*
 * Reduces a host to its registered domain plus a chosen number of labels in front of it, and keeps
 * an in-memory cache of page titles keyed by such domains. putTitle stores titles under the
 * stripped, lower-cased domain, while getTitle only lower-cases its argument, so a lookup matches
 * only when given the same domain form. loadTitles and saveTitles move the cache to and from a
 * "titles" file in the app's private "blob" directory. That file holds an int marker 1, an entry
 * count, then UTF key/value pairs.
 */
package com.opera.android.utilities;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.LruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DomainUtils {

  /**
   * Scans from the end and returns the index of the nth occurrence of ch counted from the right,
   * or -1 if there are fewer; e.g. '.' with nth 2 in "a.b.c.d" gives 3.
   */
  private static int lastIndexOfNth(char ch, int nth, String text) {
    for (int i = text.length() - 1, n = 0; i >= 0; i--) {
      if (text.charAt(i) == ch) {
        n++;
        if (nth == n) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Requires exactly four dot-separated parts, each parsing to 0..255; "1.2.3" or "1.2.3.x" give
   * false.
   */
  private static boolean isIpv4Address(String host) {
    String[] digits = host.split("\\.");
    if (digits.length != 4) {
      return false;
    }

    for (String digit : digits) {
      try {
        int i = Integer.parseInt(digit);
        if (i < 0 || i > 255) {
          return false;
        }
      } catch (NumberFormatException e) {
        return false;
      }
    }
    return true;
  }

  /**
   * Two-label suffixes treated as one TLD, so stripSubdomains skips two labels for them instead of
   * one.
   */
  private static final Set<String> twoLevelTlds = new HashSet<String>(10);

  static {
    twoLevelTlds.add("com.cn");
    twoLevelTlds.add("org.cn");
    twoLevelTlds.add("edu.cn");
    twoLevelTlds.add("net.cn");
    twoLevelTlds.add("gov.cn");
    twoLevelTlds.add("mil.cn");
    twoLevelTlds.add("bj.cn");

    twoLevelTlds.add("com.hk");
    twoLevelTlds.add("net.hk");
    twoLevelTlds.add("org.hk");
  }

  /**
   * The URL's host, keeping count labels in front of its registered domain.
   */
  public static String getDomain(String url, int count) {
    return stripSubdomains(UrlUtils.getLowerHost(url), count);
  }

  /**
   * Returns host unchanged for count <= 0, IPv4 hosts, fewer than two dots, or too few labels;
   * e.g. "a.b.example.com.cn" with count 1: last two labels "com.cn" are in the set, the third dot
   * from the right is used, giving "example.com.cn".
   */
  public static String stripSubdomains(String host, int count) {
    if (count <= 0 || isIpv4Address(host)) {
      return host;
    }
    // Skip the TLD
    int lastDot = lastIndexOfNth('.', 2, host);
    if (lastDot == -1) {
      return host;
    }
    String tld = host.substring(lastDot + 1);
    if (twoLevelTlds.contains(tld)) {
      lastDot = lastIndexOfNth('.', 2 + count, host);
    } else {
      lastDot = lastIndexOfNth('.', 1 + count, host);
    }
    if (lastDot != -1) {
      return host.substring(lastDot + 1);
    }
    return host;
  }

  /**
   * Paths whose page title may overwrite a domain's existing title in putTitle.
   */
  private static final Set<String> indexPaths = new HashSet<String>(10);

  static {
    indexPaths.add("/");
    indexPaths.add("/index.asp");
    indexPaths.add("/index.do");
    indexPaths.add("/index.html");
    indexPaths.add("/index.php");
  }

  /**
   * Holds at most 512 entries, evicting the least recently used.
   */
  private static final LruCache<String, String> titleCache = new LruCache<String, String>(512);

  private static File getBlobDir() {
    return SystemUtil.getAppContext().getDir("blob", Context.MODE_PRIVATE);
  }

  public static String getTitle(String url) {
    return titleCache.get(url.toLowerCase(Locale.US));
  }

  public static void putTitle(String url, String title) {
    if (TextUtils.isEmpty(url) || TextUtils.isEmpty(title)) {
      return;
    }
    Uri parsedUrl = Uri.parse(url);
    if (parsedUrl.getHost() == null) {
      return;
    }
    final String domain = stripSubdomains(parsedUrl.getHost(), 2).toLowerCase(Locale.US);
    // Index pages always replace the title; other pages only fill in a missing one.
    if (parsedUrl.getPath() == null
            || indexPaths.contains(parsedUrl.getPath().toLowerCase(Locale.US))
            || titleCache.get(domain) == null) {
      titleCache.put(domain, title);
    }
  }

  /**
   * Loaded entries are added to what the cache already holds; a missing file or read error stops
   * loading, keeping entries read so far.
   */
  public static void loadTitles() {
    DataInputStream in = null;
    try {
      in = new DataInputStream(new BufferedInputStream(new FileInputStream(
              new File(getBlobDir(), "titles"))));
      // Format marker; files with any other value are ignored.
      int magic = in.readInt();
      if (magic != 1) {
        return;
      }
      int size = in.readInt();
      for (int i = 0; i < size; i++) {
        String key = in.readUTF();
        String value = in.readUTF();
        titleCache.put(key, value);
      }
    } catch (IOException ignored) {
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  /**
   * Overwrites the "titles" file in the format loadTitles expects; write errors are ignored.
   */
  public static void saveTitles() {
    DataOutputStream out = null;
    try {
      out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(
              new File(getBlobDir(), "titles"))));
      out.writeInt(1); // Magic number
      out.writeInt(titleCache.size());
      for (Map.Entry<String, String> entry : titleCache.snapshot().entrySet()) {
        out.writeUTF(entry.getKey());
        out.writeUTF(entry.getValue());
      }
      out.flush();
    } catch (IOException ignored) {
    } finally {
      IOUtils.closeQuietly(out);
    }
  }

}
