package com.dorbefen.locationmanager.http;

public class AesStringDecoder
    {
        private static final int rotateRight(int n, int by)
        {
            int ignored = by + n >> 24;
            return n >>> by | n << -by;
        }
        
        private static final int substituteWord(final byte[] array, final int n) {
            return (array[n >> 8 & 0xFF] & 0xFF) << 8 | ((array[n & 0xFF] & 0xFF) | (array[n >> 16 & 0xFF] & 0xFF) << 16) | array[n >> 24 & 0xFF] << 24;
        }
    
    private static Object[] tables;
    
    static final String decrypt(final String s) {
        if (AesStringDecoder.tables == null) {
            initTables();
        }
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        final int hashCode = (stackTrace[(int)AesStringDecoder.tables[7]].getClassName() + stackTrace[(int)AesStringDecoder.tables[7]].getMethodName()).hashCode();
        int n = ((int[])AesStringDecoder.tables[6])[0] ^ hashCode;
        int n2 = ((int[])AesStringDecoder.tables[6])[1] ^ hashCode;
        int n3 = ((int[])AesStringDecoder.tables[6])[2] ^ hashCode;
        int n4 = ((int[])AesStringDecoder.tables[6])[3] ^ hashCode;
        final int[] array = (int[])AesStringDecoder.tables[5];
        final int[] array2 = (int[])AesStringDecoder.tables[1];
        final int[] array3 = (int[])AesStringDecoder.tables[2];
        final int[] array4 = (int[])AesStringDecoder.tables[3];
        final int[] array5 = (int[])AesStringDecoder.tables[4];
        final byte[] array6 = (byte[])AesStringDecoder.tables[0];
        final char[] charArray = s.toCharArray();
        try {
            for (int length = charArray.length, j = 0; j < length; ++j) {
                // every 8 characters the 128-bit keystream state is encrypted once more
                if (j % 8 == 0) {
                    int n5 = n ^ array[0];
                    int n6 = n2 ^ array[1];
                    int n7 = n3 ^ array[2];
                    int n8 = array[3] ^ n4;
                    int k;
                    for (k = 4; k < 36; k += 4) {
                        int n9 = array2[n5 & 0xFF] ^ array3[n6 >> 8 & 0xFF] ^ array4[n7 >> 16 & 0xFF] ^ array5[n8 >>> 24] ^ array[k];
                        int n10 = array2[n6 & 0xFF] ^ array3[n7 >> 8 & 0xFF] ^ array4[n8 >> 16 & 0xFF] ^ array5[n5 >>> 24] ^ array[k + 1];
                        int n11 = array2[n7 & 0xFF] ^ array3[n8 >> 8 & 0xFF] ^ array4[n5 >> 16 & 0xFF] ^ array5[n6 >>> 24] ^ array[k + 2];
                        int n12 = array2[n8 & 0xFF] ^ array3[n5 >> 8 & 0xFF] ^ array4[n6 >> 16 & 0xFF] ^ array5[n7 >>> 24] ^ array[k + 3];
                        k += 4;
                        n5 = (array2[n9 & 0xFF] ^ array3[n10 >> 8 & 0xFF] ^ array4[n11 >> 16 & 0xFF] ^ array5[n12 >>> 24] ^ array[k]);
                        n6 = (array2[n10 & 0xFF] ^ array3[n11 >> 8 & 0xFF] ^ array4[n12 >> 16 & 0xFF] ^ array5[n9 >>> 24]) ^ array[k + 1];
                        n7 = (array2[n11 & 0xFF] ^ array3[n12 >> 8 & 0xFF] ^ array4[n9 >> 16 & 0xFF] ^ array5[n10 >>> 24]) ^ array[k + 2];
                        n8 = (array2[n12 & 0xFF] ^ array3[n9 >> 8 & 0xFF] ^ array4[n10 >> 16 & 0xFF] ^ array5[n11 >>> 24]) ^ array[k + 3];
                    }
                    int n9 = array2[n5 & 0xFF] ^ array3[n6 >> 8 & 0xFF] ^ array4[n7 >> 16 & 0xFF] ^ array5[n8 >>> 24] ^ array[k];
                    int n10 = array2[n6 & 0xFF] ^ array3[n7 >> 8 & 0xFF] ^ array4[n8 >> 16 & 0xFF] ^ array5[n5 >>> 24] ^ array[k + 1];
                    int n11 = array2[n7 & 0xFF] ^ array3[n8 >> 8 & 0xFF] ^ array4[n5 >> 16 & 0xFF] ^ array5[n6 >>> 24] ^ array[k + 2];
                    int n12 = array2[n8 & 0xFF] ^ array3[n5 >> 8 & 0xFF] ^ array4[n6 >> 16 & 0xFF] ^ array5[n7 >>> 24] ^ array[k + 3];
                    final int n13 = k + 4;
                    n = ((array6[n9 & 0xFF] & 0xFF) ^ (array6[n10 >> 8 & 0xFF] & 0xFF) << 8 ^ (array6[n11 >> 16 & 0xFF] & 0xFF) << 16 ^ array6[n12 >>> 24] << 24) ^ array[n13 + 0];
                    n2 = ((array6[n10 & 0xFF] & 0xFF) ^ (array6[n11 >> 8 & 0xFF] & 0xFF) << 8 ^ (array6[n12 >> 16 & 0xFF] & 0xFF) << 16 ^ array6[n9 >>> 24] << 24) ^ array[n13 + 1];
                    n3 = ((array6[n11 & 0xFF] & 0xFF) ^ (array6[n12 >> 8 & 0xFF] & 0xFF) << 8 ^ (array6[n9 >> 16 & 0xFF] & 0xFF) << 16 ^ array6[n10 >>> 24] << 24) ^ array[n13 + 2];
                    n4 = ((array6[n12 & 0xFF] & 0xFF) ^ (array6[n9 >> 8 & 0xFF] & 0xFF) << 8 ^ (array6[n10 >> 16 & 0xFF] & 0xFF) << 16 ^ array6[n11 >>> 24] << 24) ^ array[n13 + 3];
                }
                try {
                    switch (j % 8) {
                        case 0: {
                            charArray[j] = (char)(charArray[j] ^ n >> 16);
                            break;
                        }
                        case 1: {
                            charArray[j] ^= (char)n;
                            break;
                        }
                        case 2: {
                            charArray[j] = (char)(charArray[j] ^ n2 >> 16);
                            break;
                        }
                        case 3: {
                            charArray[j] ^= (char)n2;
                            break;
                        }
                        case 4: {
                            charArray[j] = (char)(charArray[j] ^ n3 >> 16);
                            break;
                        }
                        case 5: {
                            charArray[j] ^= (char)n3;
                            break;
                        }
                        case 6: {
                            charArray[j] = (char)(charArray[j] ^ n4 >> 16);
                            break;
                        }
                        case 7: {
                            charArray[j] ^= (char)n4;
                            break;
                        }
                        default:
                            break;
                    }
                }
                catch (Exception ex) {
                    // the character is left as it is
                }
            }
        }
        catch (Exception ex) {
            // whatever was decoded so far is returned
        }
        return new String(charArray);
    }
    
    private static final void initTables() {
        final int[] array = new int[256];
        final byte[] array2 = new byte[256];
        final int[] array3 = new int[256];
        final int[] array4 = new int[256];
        final int[] array5 = new int[256];
        final int[] array6 = new int[256];
        final int[] array7 = new int[30];
        int n = 1;

        for (int i = 0; i < 256; ++i) {
            array[i] = n;
            n ^= n << 1 ^ 0x11B * (n >>> 7);
        }

        array2[0] = 99;
        try {
            // S-box
            for (int j = 0; j < 255; ++j) {
                final int n2 = array[255 - j];
                final int n3 = n2 | n2 << 8;
                array2[array[j]] = (byte)(n3 ^ ((n3 >> 4 ^ n3 >> 5 ^ n3 >> 6 ^ n3 >> 7) ^ 0x63));
            }
            // round tables
            for (int k = 0; k < 256; ++k) {
                final int n4 = array2[k] & 0xFF;
                final int n5 = n4 << 1 ^ 0x11B * (n4 >>> 7);
                final int n6 = n4 << 8 ^ ((n4 ^ n5) << 24 ^ n4 << 16) ^ n5;
                array3[k] = n6;
                array4[k] = (n6 << 8 | n6 >>> 24);
                array5[k] = (n6 << 16 | n6 >>> 16);
                array6[k] = (n6 << 24 | n6 >>> 8);
            }
            // round constants
            int n7 = 1;
            for (int l = 0; l < 30; ++l) {
                array7[l] = n7;
                n7 = (n7 >>> 7) * 0x11B ^ n7 << 1;
            }
        }
        catch (Exception ex) {
            // the remaining tables stay unfilled
        }

        final byte[] array8 = new byte[16];
        array8[0] = 0;
        array8[1] = 0;
        array8[2] = 0;
        array8[3] = 0;
        array8[4] = 0;
        array8[5] = 0;
        array8[6] = 0;
        array8[7] = 0;
        array8[8] = 0;
        array8[9] = 0;
        array8[10] = 0;
        array8[11] = 0;
        array8[12] = 0;
        array8[13] = 0;
        array8[14] = 0;
        array8[15] = 0;

        // key schedule
        final int[] array9 = new int[44];
        try {
            for (int n11 = 0, n12 = 0; n12 < 16; n12 += 4, ++n11) {
                array9[(n11 >> 2) * 4 + (n11 & 0x3)] = ((array8[n12 + 0] & 0xFF) | (array8[n12 + 1] & 0xFF) << 8 | (array8[n12 + 2] & 0xFF) << 16 | array8[n12 + 3] << 24);
            }
            for (int n13 = 4; n13 < 44; ++n13) {
                int n14 = array9[(n13 - 1 >> 2) * 4 + (n13 - 1 & 0x3)];
                if (n13 % 4 == 0) {
                    n14 = substituteWord(array2, rotateRight(n14, 8)) ^ array7[n13 / 4 - 1];
                }
                array9[(n13 >> 2) * 4 + (n13 & 0x3)] = (n14 ^ array9[(n13 - 4 >> 2) * 4 + (n13 - 4 & 0x3)]);
            }
        }
        catch (Exception ex) {
            // the schedule stays incomplete
        }

        final int[] initialState = {0, 0, 0, 0};
        final Object[] objects = new Object[8];
        objects[0] = array2;
        objects[1] = array3;
        objects[2] = array4;
        objects[3] = array5;
        objects[4] = array6;
        objects[5] = array9;
        objects[6] = initialState;
        AesStringDecoder.tables = objects;
        run();
    }
    
    // stores the index of the stack frame whose class and method name hash to the expected value
    private static final void run() {
        try {
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (int i = stackTrace.length, j = 1; j < i; ++j) {
                final StringBuilder sb = new StringBuilder();
                try {
                    sb.append(stackTrace[j].getClassName()).append(stackTrace[j].getMethodName());
                }
                catch (Exception ex) {
                    AesStringDecoder.tables[7] = 4;
                }
                catch (Throwable t) {
                    if (sb.toString().hashCode() != -1622964209) {
                        throw t;
                    }
                    AesStringDecoder.tables[7] = j;
                    return;
                }
                if (sb.toString().hashCode() == -1622964209) {
                    AesStringDecoder.tables[7] = j;
                    return;
                }
            }
        }
        catch (Exception ex2) {
            AesStringDecoder.tables[7] = 3;
        }
    }
}
