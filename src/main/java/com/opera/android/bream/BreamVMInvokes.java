/*
 * Implements the VM's calls into the Android side: link handling, font-calculation progress, HTTP
 * requests, text encoding, word segmentation, saved-file listing and platform values, mostly by
 * delegating to app singletons. Each HTTP call registers the VM's id with Bream.instance and gives
 * it to a new BreamHttpHandler, whose listener callback answers later. The font-calculation calls
 * do nothing until setFontCalculationHandler supplies a handler.
 */
package com.opera.android.bream;

import com.opera.android.browser.obml.Platform;
import com.opera.android.browser.obml.SystemInfo;
import com.opera.android.browser.webview.webviewarchive.WebViewArchiveUtils;
import com.opera.android.favorites.FavoriteManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BreamVMInvokes extends VMInvokes {

    /**
     * One static iterator serves every instance, and getWordIterator replaces its text on each
     * call, so one getWordRanges walk must finish before another starts.
     */
    private static final BreakIterator wordIterator = BreakIterator.getWordInstance();
    private static BreakIterator getWordIterator(String s) {
        wordIterator.setText(s);
        return wordIterator;
    }

// Navigation
    @Override
    public int checkSpecialLink(String url) {
        // Returns 0 when SystemInfo handled the link itself, and 2 otherwise.
        return SystemInfo.getInstance().handleSpecialLink(url) ? 0 : 2;
    }

// OBML calculations
    private BreamVMInvokes$FontCalculationHandler fontHandler;

    @Override
    public void cancelFontCalculation() {
        if (fontHandler != null) {
            fontHandler.cancel();
        }
    }

    @Override
    public void startFontCalculation(int total) {
        if (fontHandler != null) {
            fontHandler.start(total);
        }
    }

    public void setFontCalculationHandler(BreamVMInvokes$FontCalculationHandler handler) {
        fontHandler = handler;
    }

// HTTP
    @Override
    public void httpGet(String url, String headers, int requestId) {
        // BreamHttpHandler later maps this returned id back with getVmRequestId and releases it
        // when the request ends.
        requestId = Bream.instance.registerRequest(requestId);
        BreamHttpHandler httpHandler = new BreamHttpHandler(requestId);
        httpHandler.get(url, headers);
    }

    @Override
    public void httpPost(String url, String headers, String body, int requestId) {
        requestId = Bream.instance.registerRequest(requestId);
        BreamHttpHandler httpHandler = new BreamHttpHandler(requestId);
        httpHandler.post(url, headers, body);
    }

// Other
    @Override
    public byte[] encodeText(String text, String encoding) {
        // Returns null for an illegal or unsupported charset name.
        Charset charset;
        try {
            charset = Charset.forName(encoding);
        } catch (IllegalCharsetNameException e) {
            return null;
        } catch (UnsupportedCharsetException e) {
            return null;
        }

        CharsetEncoder encoder = charset.newEncoder();
        // REPORT makes malformed or unmappable input throw instead of being replaced, so text the
        // charset cannot hold yields null rather than lossy bytes.
        encoder.onMalformedInput(CodingErrorAction.REPORT);
        encoder.onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            ByteBuffer bb = encoder.encode(CharBuffer.wrap(text));
            // The backing array may be longer than the encoded bytes
            byte[] bytes = new byte[bb.remaining()];
            bb.get(bytes);
            return bytes;
        } catch (MalformedInputException e) {
            return null;
        } catch (UnmappableCharacterException e) {
            return null;
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    /**
     * Returns flat [start, end) pairs for the iterator's segments that contain at least one letter
     * or, with fillSpaces, begin with whitespace. For "Hi, you" the segments are 0-2, 2-3, 3-4 and
     * 4-7, so without fillSpaces the result is {0, 2, 4, 7}. Digit-only segments such as "42" are
     * left out, and null text gives an empty array.
     */
    @Override
    public int[] getWordRanges(String text, boolean fillSpaces) {
        int [] results;
        if (text == null) {
            results = new int [0];
        } else {
            List<Integer> result = new ArrayList<Integer>();
            BreakIterator wi = getWordIterator(text);
            int start = wi.first();
            int end = wi.next();

            while (end != BreakIterator.DONE) {
                String word = text.substring(start, end);
                int charCount = word.length();
                int i;
                int codePoint;
                // Steps by code point, so a letter stored as a surrogate pair is tested as one
                // character.
                for (i = 0; i < charCount; i += Character.charCount(codePoint)) {
                    codePoint = word.codePointAt(i);
                    if (Character.isLetter(codePoint)) {
                        break;
                    }
                }
                // i ends below charCount only when a letter was found, and for fillSpaces only the
                // segment's first char is checked.
                if (i < charCount || (fillSpaces && StringUtils.isWhitespace(word.charAt(0)))) {
                    result.add(Integer.valueOf(start));
                    result.add(Integer.valueOf(end));
                }

                start = end;
                end = wi.next();
            }

            results = new int[result.size()];
            int i = 0;
            for (Integer elem : result) {
                results[i++] = elem.intValue();
            }
        }

        return results;
    }

// File system
    private final VMInvokes.NativeFileSystem fileSystem = new BreamVMInvokes$AndroidFileSystem();

    @Override
    public VMInvokes.NativeFileSystem getFileSystem() {
        return fileSystem;
    }

    // Not implemented
    @Override
    public void ignore(String string) {
        // With assertions disabled, the call does nothing.
        assert false;
    }

    @Override
    public String getPlatformName() {
        return com.opera.android.browser.obml.Platform.getName() + '-' + Platform.getVersion();
    }

    @Override
    public String lowerCase(String s) {
        // Locale.US keeps the mapping independent of the device locale; under a Turkish locale,
        // for example, "I" would become a dotless i.
        return s != null ? s.toLowerCase(Locale.US) : null;
    }

    @Override
    public boolean getSetting(String name) {
        return SettingsManager.getInstance().getBoolean(name);
    }

    @Override
    public String [] listMhtmlFiles() {
        // Returns null when FavoriteManager has no saved-pages folder. File.list also returns null
        // if the path is not a readable directory, and it returns bare names without the folder
        // path.
        File savedPagesDir = FavoriteManager.getInstance().getSavedPagesDir();
        return savedPagesDir != null ? savedPagesDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".mhtml");
            }
        }) : null;
    }

    @Override
    public String [] listArchiveFiles() {
        // Works like listMhtmlFiles, but matches WebViewArchiveUtils.archiveExtension.
        File savedPagesDir = FavoriteManager.getInstance().getSavedPagesDir();
        return savedPagesDir != null ? savedPagesDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(WebViewArchiveUtils.archiveExtension);
            }
        }) : null;
    }

    @Override
    public String getNativeIdentifier() {
        return Platform.getValue("NativeIdentifier");
    }

    @Override
    public String getNativeSignature() {
        return Platform.getValue("NativeSignature");
    }

    @Override
    public void resetPlatform() {
        Platform.reset();
    }

}
