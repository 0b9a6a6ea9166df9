/*
 * Stand-in for the app's native helper library (JNI), which is not in the sources: the file calls
 * are done in Java. The authorization members keep apart below and grant nothing: the native
 * decryption cannot be had, so decryptData always fails and no key ever matches a hash.
 */
package com.zenrivio.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class JniHelper {

    /** The entry's status (type 6 for a link, 2 a directory, 1 a file), or null if it can't be read. */
    public static FileStat getFileStat(String path) {
        try {
            BasicFileAttributes attrs = Files.readAttributes(Paths.get(path), BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            return new FileStat(attrs.isSymbolicLink() ? 6 : attrs.isDirectory() ? 2 : attrs.isRegularFile() ? 1 : 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String resolveSymLink(String path) throws IOException {
        return new File(path).getCanonicalPath();
    }

    // Authorization members (the activation helper's check): fail closed.

    public static byte[] hashData(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    public static byte[] decryptData(byte[] data, byte[] passwd) {
        throw new UnsupportedOperationException("native decryption not available");
    }
}
