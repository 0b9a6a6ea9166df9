package com.zenrivio.dsf.scan.impl;

import android.content.Context;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ObjectEnumerator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The files under the given paths, each folder once; links and the kernel's folders are skipped.
 */
public class FileEnumerator extends ObjectEnumerator {
    private static final String[] SKIPPED = {"/proc", "/sys", "/dev"};
    private final List<String> paths;

    public FileEnumerator(Context context, List<String> paths) {
        this.paths = new ArrayList<String>(paths);
    }

    public FileEnumerator(Context context, String path) {
        this(context, Collections.singletonList(path));
    }

    public List<String> getPaths() {
        return paths;
    }

    @Override
    public String getContentType() {
        return ContentType.FILE.getTypeString();
    }

    @Override
    public boolean enumerate(Visitor visitor) {
        Set<String> seen = new HashSet<String>();
        Deque<File> pending = new ArrayDeque<File>();
        for (String p : paths) {
            pending.add(new File(p));
        }
        while (!pending.isEmpty()) {
            File f = pending.pop();
            String canonical;
            try {
                canonical = f.getCanonicalPath();
            } catch (IOException e) {
                continue;
            }
            if (!seen.add(canonical) || isSkipped(canonical)) {
                continue;
            }
            if (f.isDirectory()) {
                File[] children = f.listFiles();
                if (children != null) {
                    for (File c : children) {
                        pending.push(c);
                    }
                }
            } else if (f.isFile() && !visitor.visit(new FileScanObj(f.getPath()))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSkipped(String path) {
        for (String s : SKIPPED) {
            if (path.equals(s) || path.startsWith(s + "/")) {
                return true;
            }
        }
        return false;
    }
}
