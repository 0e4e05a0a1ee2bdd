/*
 * Holds fixture data for host-extraction checks: a list of sample hostnames and a flat array of
 * URL inputs, each followed by its expected host.
 */
package com.opera.android.compressionstats;

import junit.framework.TestCase;

class Test extends TestCase {
    /**
     * Read in pairs, the URL entries expect an encoded originalUrl parameter to yield its target
     * host, and an empty one to yield the redirect's own host. Scheme, path, query and port 80 are
     * expected to be dropped, and plain words lowercased. Inputs like bream:8080, foo:baR, mailto
     * addresses or ./ paths are expected back unchanged.
     */
    private static final String[] sampleHosts = new String[]{"foo.bar.baz.com", "bar.baz.com", "foo.bar.baz.com.cn", "bar.baz.com.cn", "omg.foo.bar.baz.edu.cn", "bar.baz.edu.cn", "foo.bar.baz.cn", "bar.baz.cn"};
    // Pairs of input URL and expected host
    private static final String[] sampleUrls = new String[]{"http://redir.browservendor.example/click.php?id=9612&originalUrl=http%3A%2F%2Fpartnersite.example%2F%3Ffrom%3D3468", "partnersite.example", "http://redir.bj.browservendor.example/click.php?id=19818&originalUrl=http%3A%2F%2F8.sina.cn%2Findex.do%3FagentId%3D2333397%26vt%3D3", "8.sina.cn", "http://redir.browservendor.example/click.php?id=9612&originalUrl=", "redir.browservendor.example", "http://redir.browservendor.example/click.php?id=9612", "redir.browservendor.example", "m.baidu.com", "m.baidu.com", "m.baidu.com?from=123", "m.baidu.com", "localhost", "localhost", "127.0.0.1/index.php", "127.0.0.1", "bream/", "bream", "FOOBaR", "foobar", "http://m.browservendor.example:80", "m.browservendor.example", "HTTP://m.baidu.com/", "m.baidu.com", "http://www.XEROX.com", "www.xerox.com", "", "", "ftp://ftp.browservendor.example/file/foobar.apk", "ftp.browservendor.example", "action://speeddial", "speeddial", "javascript:void", "javascript:void", "bream:8080", "bream:8080", "action:speeddial", "action:speeddial", "foo:baR", "foo:baR", "mailto:Noreplay@parentvendor.example", "mailto:Noreplay@parentvendor.example", "./index.html", "./index.html", "../img/foobar.png", "../img/foobar.png", "img/foobar.png", "img", "foobar.png", "foobar.png"};
}
