/*
 * Encrypts and decrypts strings with XXTEA-style rounds, producing and reading hex text. Text and
 * key are NUL-padded to 32 characters, encoded as UTF-8 and packed into little-endian 64-bit
 * words. Encryption prints 16 hex digits per word, and decryption reverses each step, then drops
 * trailing zero bytes. Only four key words are ever read, because key indexes are masked to 0–3.
 */
package com.opera.max.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class Xxtea {

    /**
     * Added to sum once per round; decryption subtracts it back down to zero.
     */
    private static long DELTA = 0x9e3779b9L;

    private static int PAD_LENGTH = 32;

    private static char PAD_CHAR = (char) 0;

    /**
     * Example: "hi" pads to 32 bytes, which is four words, so 64 hex digits come out.
     */
    public static String encrypt(String plainText, String key) {

        long[] s = encryptBlocks(
                toLongArray(padRight(plainText, PAD_LENGTH).getBytes(Charset.forName("UTF8"))),
                toLongArray(padRight(key, PAD_LENGTH).getBytes(Charset.forName("UTF8"))));

        return toHexString(s);
    }

    public static String decrypt(String encryptedText, String key) {

        // Null or under-32-character input is returned undecrypted.
        if (encryptedText == null || encryptedText.length() < PAD_LENGTH) {

            return encryptedText;
        } else {

            byte[] bytes = toBytes(
                    decryptBlocks(hexToLongArray(encryptedText), toLongArray(padRight(key, PAD_LENGTH).getBytes(Charset.forName("UTF8")))));

            return new String(bytes, Charset.forName("UTF8"));
        }
    }

    // XXTEA rounds, computed on 64-bit words with arithmetic shifts
    private static long[] encryptBlocks(long[] v, long[] k) {

        int n = v.length;

        if (n >= 1) {

            long z = v[n - 1];
            long y = v[0];

            long sum = 0;
            long e;
            long p;
            long q;

            // The round count is 6 + 52/n with integer division, so four words give 19 rounds.
            for (q = 6 + 52 / n; q-- > 0;) {

                sum += DELTA;
                // Bits 2–3 of sum, XORed with the word index, choose the key word.
                e = (sum >> 2) & 3;                
                for (p = 0; p < n - 1; p++) {

                    y = v[(int) (p + 1)];
                    z = v[(int) p] += (z ^ k[(int)(p & 3 ^ e)]) + (y ^ sum) ^ ((z >> 5 ^ y << 2) + (y >> 3 ^ z << 4)); 
                }

                // After the inner loop p is n - 1; the last word is mixed with v[0], closing the
                // ring.
                y = v[0];
                z = v[n - 1] += (k[(int) (p & 3 ^ e)] ^ z) + (y ^ sum) ^ ((z >> 5 ^ y << 2) + (y >> 3 ^ z << 4));
            }
        }

        return v;
    }

    private static long[] decryptBlocks(long[] v, long[] k) {

        int n = v.length;

        if (n >= 1) {

            long z = v[n - 1];
            long y = v[0];

            long q = 6 + 52 / n;
            // sum starts at rounds times DELTA and falls by DELTA each round, so the loop runs the
            // same number of rounds as encryption.
            long sum = q * DELTA;
            long e;
            long p;

            while (sum != 0) {

                e = (sum >> 2) & 3;              
                for (p = n - 1; p > 0; p--) {

                    z = v[(int) (p - 1)];
                    y = v[(int) p] -= (z ^ k[(int)(p & 3 ^ e)]) + (y ^ sum) ^ ((z >> 5 ^ y << 2) + (y >> 3 ^ z << 4));
                }

                z = v[n - 1];
                y = v[0] -= (k[(int)(p & 3 ^ e)] ^ z) + (y ^ sum) ^ ((z >> 5 ^ y << 2) + (y >> 3 ^ z << 4));

                sum -= DELTA;
            }
        }

        return v;
    }


    private static long[] toLongArray(byte[] arr) {

        // Rounds up: 33 bytes give 5 words, the last holding one byte and seven zeros.
        int outArrLen = (arr.length / 8) + (arr.length % 8 == 0 ? 0 : 1);

        long[] res = new long[outArrLen];

        for (int i = 0; i < outArrLen - 1; i++) {
            res[i] = bytesToLong(arr, i * 8);
        }

        byte[] lastChunk = new byte[8];

        int arrPos = 0;
        for (int i = (outArrLen - 1) * 8; i < arr.length; i++) {
            lastChunk[arrPos] = arr[i];
            arrPos++;
        }

        res[outArrLen - 1] = bytesToLong(lastChunk, 0);

        return res;
    }

    /**
     * Unpacks each word into 8 little-endian bytes, then drops trailing zero bytes. This removes
     * the padding along with any NULs that ended the original text.
     */
    private static byte[] toBytes(long[] arr) {

        List<Byte> list = new ArrayList<Byte>();

        for (int i = 0; i < arr.length; i++) {

            byte[] longByteArr = longToBytes(arr[i]);

            for (int count = 0; count < 8; count++) {
                list.add(longByteArr[count]);
            }
        }

        // Remove trailing pad chars
        while (list.get(list.size() - 1) == PAD_CHAR) {
            list.remove(list.size() - 1);
        }

        byte[] res = new byte[list.size()];

        for (int i = 0; i < res.length; i++) {
            res[i] = list.get(i);
        }

        return res;
    }

    public static byte[] longToBytes(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(x);
        return buffer.array();
    }

    public static long bytesToLong(byte[] bytes, int offset) {
        ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(bytes, offset, 8);
        buffer.position(0);
        return buffer.getLong();
    }

    private static String toHexString(long[] arr) {

        StringBuilder res = new StringBuilder();

        for (int i = 0; i < arr.length; i++) {
            // toHexString omits leading zeros and prints negative values as unsigned, so padding
            // back to 16 digits keeps the fixed width that hexToLongArray splits on.
            res.append(padLeft(Long.toHexString(arr[i]), 16));
        }

        return res.toString();
    }

    private static long[] hexToLongArray(String str) {

        int strParts = str.length() / 16;
        long[] resArr = new long[strParts];

        for (int i = 0; i < strParts; i++) {
            // BigInteger accepts values up to sixteen f digits, and longValue keeps the low 64
            // bits, which restores the negative words too. Characters beyond the last full
            // 16-digit group are ignored.
            resArr[i] = new BigInteger(str.substring(i * 16, i * 16 + 16), 16).longValue();
        }
        return resArr;
    }


    /**
     * Strings already at least minLength long are returned unchanged.
     */
    private static String padRight(String str, int minLength) {
        while (str.length() < minLength) {
            str += PAD_CHAR;
        }
        return str;
    }

    private static String padLeft(String str, int minLength) {
        while (str.length() < minLength) {
            str = "0" + str;
        }
        return str;
    }
}
