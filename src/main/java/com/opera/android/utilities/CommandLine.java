package com.opera.android.utilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Developer switches for the app, read once from a command line file: words separated by white
 * space, each switch written "--name" or "--name=value"; other words are ignored. Without the
 * file there are no switches.
 */
public final class CommandLine {

    private static CommandLine instance;

    private final Map<String, String> switches = new HashMap<String, String>();

    private CommandLine(String text) {
        if (text == null) {
            return;
        }
        for (String word : text.trim().split("\\s+")) {
            if (!word.startsWith("--") || word.length() == 2) {
                continue;
            }
            String body = word.substring(2);
            int eq = body.indexOf('=');
            if (eq < 0) {
                switches.put(body, "");
            } else {
                switches.put(body.substring(0, eq), body.substring(eq + 1));
            }
        }
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static synchronized void initFromFile(String path) {
        File file = new File(path);
        instance = new CommandLine(file.isFile() ? FileUtils.readFile(file, StandardCharsets.UTF_8) : null);
    }

    /**
     * The switches read by initFromFile; none when it has not run.
     */
    public static synchronized CommandLine getInstance() {
        if (instance == null) {
            instance = new CommandLine(null);
        }
        return instance;
    }

    public boolean hasSwitch(String name) {
        return switches.containsKey(name);
    }

    /**
     * The switch's value, or def when the switch is absent or has none.
     */
    public String getString(String name, String def) {
        String value = switches.get(name);
        return value == null || value.length() == 0 ? def : value;
    }
}
