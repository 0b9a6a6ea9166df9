/*
 * Turns bytes and ints into uppercase hex text, either as one plain string or as a dump with
 * offsets and an ASCII column. toHex(int) writes the int big-endian through intToBytes, so 255
 * becomes "000000FF". dumpHex uses that form for its offsets and prints 16 bytes per line.
 */
package com.ixsarix.utils;

public class HexUtils {

    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
        '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    static public String toHex(int i) {
        return toHexString(intToBytes(i));
    }

    static public String toHex(byte[] bytes) {
        return dumpHex(bytes, 0, bytes.length);
    }

    /**
     * Each line starts with "\n0x" and the eight-digit offset of its first byte, followed by " XX"
     * for each byte. Bytes above 0x20 and below 0x7E show as characters, and all others, space and
     * '~' included, as '.'. For {0x41, 0x00, 0x7E} at offset 0 this gives "\n0x00000000 41 00 7E",
     * 40 spaces, then "A..".
     */
    static public String dumpHex(byte[] bytes, int off, int len) {
        
        StringBuilder sb = new StringBuilder();
        
        int j = 0;
        byte l[] = new byte[16]; 

        sb.append( "\n0x" );
        sb.append( toHex(off) );

        for (int i = off; i < off+len; i++) {
            
            // A full line is flushed only when a seventeenth byte arrives, so the last line, even
            // a full one, is written by the loops after the main loop.
            if( j==16 ){
                
                sb.append( " " );
                for( j=0; j<16; j++ ){
                    if( l[j] > 0x20 && l[j] < 0x7E ) {
                        sb.append( new String( l, j, 1 ) );
                    } else {
                        sb.append( "." );
                    }
                }
                sb.append( "\n0x" );
                sb.append( toHex(i) );
                j=0;
            }
            

            byte b = bytes[i];
            sb.append( " " );
            sb.append( HEX_DIGITS[(b >>> 4) & 0x0F] );
            sb.append( HEX_DIGITS[b & 0x0F]);
            l[j++] = b;
        }
        
        // Pad the last line and print its characters
        for(int i=0, e=((16-j)*3)+1; i<e; i++ ){
            sb.append( " " );
        }
        for( int i=0; i<j; i++ ){
            if( l[i] > 0x20 && l[i] < 0x7E ) {
                sb.append( new String( l, i, 1 ) );
            } else {
                sb.append( "." );
            }
        }
        
        return sb.toString();
    }
    
    static public String toHexString(byte[] bytes) {
        return toHexString(bytes, 0, bytes.length);
    }

    /**
     * Writes two digits per byte with no separators; off and len must lie within the array.
     */
    static public String toHexString(byte[] bytes, int off, int len) {
        char[] buf = new char[len * 2];
        for (int i = off, j = 0; i < off+len; i++) {
            byte b = bytes[i];
            buf[j++] = HEX_DIGITS[(b >>> 4) & 0x0F];
            buf[j++] = HEX_DIGITS[b & 0x0F];
        }

        return new String(buf);
    }

    static public byte[] intToBytes(int i) {
        byte[] a = new byte[4];

        a[3] = (byte) (i & 0xFF);
        a[2] = (byte) ((i >> 8) & 0xFF);
        a[1] = (byte) ((i >> 16) & 0xFF);
        a[0] = (byte) ((i >> 24) & 0xFF);

        return a;
    }
}
