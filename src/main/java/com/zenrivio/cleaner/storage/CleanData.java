package com.zenrivio.cleaner.storage;

/**
 * The items of a storage scan or clean.
 */
public final class CleanData {
    /** A file or directory with its size in bytes when it was found. */
    public static class CleanItem {
        public final String path;
        public final long size;

        public CleanItem(String path, long size) {
            this.path = path;
            this.size = size;
        }
    }

    /** One item found or cleaned, under the name of its cleaner. */
    public static class CleanProgress {
        public final String key;
        public final CleanItem item;

        public CleanProgress() {
            this(null, null);
        }

        public CleanProgress(String key, CleanItem item) {
            this.key = key;
            this.item = item;
        }
    }
}
