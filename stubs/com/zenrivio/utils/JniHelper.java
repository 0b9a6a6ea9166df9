/*
 * Stand-in for the maker's native helper library (not to be had): file status, hashing,
 * decryption and symlinks. It fails closed: decryptData always throws (there is no native key
 * material), while hashData gives a real, never empty SHA-256 digest, so an authorization check
 * that compares a decrypted key with a hash (OobeAuthenticator) never passes.
 */
package com.zenrivio.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class JniHelper {
    private JniHelper() {
    }

    public static FileStat getFileStat(String path) {
        Path p = Paths.get(path);
        if (Files.isSymbolicLink(p)) {
            return new FileStat(FileStat.TYPE_LINK);
        }
        if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
            return new FileStat(FileStat.TYPE_DIRECTORY);
        }
        return new FileStat(Files.exists(p, LinkOption.NOFOLLOW_LINKS) ? FileStat.TYPE_FILE : FileStat.TYPE_UNKNOWN);
    }

    public static byte[] hashData(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    public static byte[] decryptData(byte[] data, byte[] passwd) {
        throw new UnsupportedOperationException("no native decryption");
    }

    public static String resolveSymLink(String path) throws IOException {
        return new File(path).getCanonicalPath();
    }
}
