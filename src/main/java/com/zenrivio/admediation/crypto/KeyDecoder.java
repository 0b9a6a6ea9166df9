/*
 * Turns three byte fragments into a key string. The fragments are concatenated, read as UTF-8
 * Base64 text and decoded. The result is XORed against a repeating byte table, read as UTF-8, and
 * then each character is substituted through an alphabet mapping. combineAndDecode is the public
 * entry; xorBytes and remapAlphabet are its later stages, in that order. All fields are static and
 * final, so calls share no mutable state.
 */
package com.zenrivio.admediation.crypto;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class KeyDecoder {

    private static final String className = KeyDecoder.class.getName();
    private static final byte[] xorKey = {};

    /**
     * Replaces each character with the one at the same index in targetAlphabet as the character's
     * position in sourceAlphabet. Output length equals input length, and null stays null.
     */
    private static String remapAlphabet(String encodedKey) {

        String decodedKey;

        if (encodedKey == null) {

            decodedKey = null;

        } else {

            String targetAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz.-";
            String sourceAlphabet = "";
            char[] remappedChars = new char[encodedKey.length()];

            for (int i = 0; i < encodedKey.length(); i++) {
                char c = encodedKey.charAt(i);
                int idx = sourceAlphabet.indexOf(c);
                char remappedChar = targetAlphabet.charAt(idx);
                remappedChars[i] = remappedChar;
            }

            decodedKey = new String(remappedChars);
        }

        return decodedKey;

    }

   /**
    * Returns null when any fragment is null or writing to the stream fails.
    */
   public static String combineAndDecode(byte[] encodedKeyHead, byte[] encodedKey,
                                         byte[] encodedKeyTail) throws UnsupportedEncodingException {

        String decodedKey = null;

        if ((encodedKeyHead != null) && (encodedKey != null) && (encodedKeyTail != null)) {

            boolean parseError = false;

            ByteArrayOutputStream b64KeyStream = new ByteArrayOutputStream();
            // ByteArrayOutputStream.write(byte[]) inherits a declared IOException from
            // OutputStream, so the catch is required to compile.
            try {
                b64KeyStream.write(encodedKeyHead);
                b64KeyStream.write(encodedKey);
                b64KeyStream.write(encodedKeyTail);
            } catch (IOException ioex) {
                parseError = true;
            }

            byte[] base64KeyBytes = null;
            byte[] xorKeyBytes = null;

            if (! parseError) {

                String base64Key = new String(b64KeyStream.toByteArray(), "UTF-8");
                // The two flags are distinct bits, so adding them equals OR-ing them.
                base64KeyBytes = Base64.decode(base64Key, Base64.NO_PADDING + Base64.NO_WRAP);

                xorKeyBytes = xorBytes(base64KeyBytes, base64KeyBytes.length);

                String tmpKey = new String(xorKeyBytes, "UTF-8");
                decodedKey = remapAlphabet(tmpKey);

            }

        }

        return decodedKey;

    }

    private static byte[] xorBytes(byte[] encodedBytes, int encodedBytesLen) {

        int xk = xorKey.length;
        byte[] decryptedXor = new byte[encodedBytes.length];

        // The table index advances by 3 and resets to 0, not to a remainder, once it reaches the
        // table length. With a 7-byte table it runs 0, 3, 6, 0, 3, 6.
        for (int k = 0, n = 0; n < encodedBytesLen; n++, k = k + 3) {
            if (k >= xk)
                k = 0;
            decryptedXor[n] = (byte) (encodedBytes[n] ^ xorKey[k]);
        }

        return decryptedXor;
    }

}
