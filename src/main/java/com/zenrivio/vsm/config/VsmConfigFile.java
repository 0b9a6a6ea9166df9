package com.zenrivio.vsm.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An INI file: "[SECTION]" lines, then "key=value" lines; a missing or unreadable file is empty.
 */
public class VsmConfigFile {
    private final String path;
    private final Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();

    public VsmConfigFile(String path) {
        this.path = path;
        Map<String, String> current = null;
        File f = new File(path);
        if (!f.isFile()) {
            return;
        }
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
            try {
                for (String line = r.readLine(); line != null; line = r.readLine()) {
                    line = line.trim();
                    if (line.startsWith("[") && line.endsWith("]")) {
                        current = section(line.substring(1, line.length() - 1).trim());
                    } else if (current != null && line.indexOf('=') > 0 && !line.startsWith(";")) {
                        int i = line.indexOf('=');
                        current.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
                    }
                }
            } finally {
                r.close();
            }
        } catch (IOException e) {
            sections.clear();
        }
    }

    private Map<String, String> section(String name) {
        Map<String, String> s = sections.get(name);
        if (s == null) {
            s = new LinkedHashMap<String, String>();
            sections.put(name, s);
        }
        return s;
    }

    public String getPath() {
        return path;
    }

    public synchronized String getValue(String section, String key) {
        Map<String, String> s = sections.get(section);
        return (s == null) ? null : s.get(key);
    }

    public synchronized void setValue(String section, String key, String value) {
        if (value == null) {
            Map<String, String> s = sections.get(section);
            if (s != null) {
                s.remove(key);
            }
        } else {
            section(section).put(key, value);
        }
    }

    public synchronized Map<String, Map<String, String>> getSections() {
        return sections;
    }

    public synchronized void clear() {
        sections.clear();
    }

    public synchronized boolean save() {
        File f = new File(path);
        f.getParentFile().mkdirs();
        try {
            Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
            try {
                for (Map.Entry<String, Map<String, String>> s : sections.entrySet()) {
                    w.write("[" + s.getKey() + "]\n");
                    for (Map.Entry<String, String> e : s.getValue().entrySet()) {
                        w.write(e.getKey() + "=" + e.getValue() + "\n");
                    }
                }
            } finally {
                w.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
