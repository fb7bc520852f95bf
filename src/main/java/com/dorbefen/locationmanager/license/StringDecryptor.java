/*
 * Turns an encrypted string back into text by XOR with a keystream from AES-128 encryption built
 * from lookup tables. The S-box, round tables, expanded key and seed are made on the first call
 * and kept in one static array, together with a stack index found by scanning for a frame whose
 * class and method name hash to a fixed value. Each call hashes the class and method name found at
 * that stack index, XORs it with the seed to form a block, and encrypts the block again for every
 * eight characters, so the result depends on the caller.
 */
package com.dorbefen.locationmanager.license;

public class StringDecryptor {

    /**
     * Slots: 0 the S-box, 1 to 4 the four round tables, 5 the 44 expanded key words, 6 the seed, 7
     * the boxed stack index of the frame whose names start the keystream.
     */
    private static Object[] cache = null;

    static final String decrypt(String param) {
        // Tables are built on the first call and reused by all later calls.
        if (StringDecryptor.cache == null) {
            StringDecryptor.initCipherTables();
        }

        // the starting block is seeded with the hash of the calling frame's class and method name
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // The index was fixed when the tables were built, so it only reaches the intended frame if
        // later calls arrive through a call chain of the same depth.
        int frame = (Integer) StringDecryptor.cache[7];
        int callerHash = (trace[frame].getClassName() + trace[frame].getMethodName()).hashCode();

        int[] seed = (int[]) StringDecryptor.cache[6];
        // All four state words start from the same caller hash and differ only by their seed
        // words.
        int state0 = callerHash ^ seed[0];
        int state1 = callerHash ^ seed[1];
        int state2 = callerHash ^ seed[2];
        int state3 = callerHash ^ seed[3];

        int[] sk = (int[]) StringDecryptor.cache[5];
        int[] SD = (int[]) StringDecryptor.cache[1];
        int[] SE = (int[]) StringDecryptor.cache[2];
        int[] SF = (int[]) StringDecryptor.cache[3];
        int[] SG = (int[]) StringDecryptor.cache[4];
        byte[] sbox = (byte[]) StringDecryptor.cache[0];
        // toCharArray returns a new array, so the XOR below works in place without touching the
        // argument.
        char[] input = param.toCharArray();

        try {
            int length = input.length;
            for (int index = 0; index < length; index++) {
                // every 8 chars the state block is encrypted again and used as the next keystream block
                if (index % 8 == 0) {
                    // Initial round-key step with key words 0 to 3.
                    int col0 = state0 ^ sk[0];
                    int col1 = state1 ^ sk[1];
                    int col2 = state2 ^ sk[2];
                    int col3 = sk[3] ^ state3;
                    int tmp0, tmp1, tmp2, tmp3;
                    int round;
                    // Each pass does two full rounds of four key words each; passes starting at 4,
                    // 12, 20 and 28 give eight rounds, and the ninth below reads words 36 to 39.
                    for (round = 4; round < 36;) {
                        // Each table entry folds SubBytes and MixColumns for one byte position;
                        // >>> 24 needs no mask because the unsigned shift leaves only eight bits.
                        tmp0 = SD[col0 & 255]^SE[(col1 >> 8) & 255]^SF[(col2 >> 16) & 255]^SG[col3 >>> 24]^sk[round++];
                        tmp1 = SD[col1 & 255]^SE[(col2 >> 8) & 255]^SF[(col3 >> 16) & 255]^SG[col0 >>> 24]^sk[round++];
                        tmp2 = SD[col2 & 255]^SE[(col3 >> 8) & 255]^SF[(col0 >> 16) & 255]^SG[col1 >>> 24]^sk[round++];
                        tmp3 = SD[col3 & 255]^SE[(col0 >> 8) & 255]^SF[(col1 >> 16) & 255]^SG[col2 >>> 24]^sk[round++];

                        col0 = SD[tmp0 & 255]^SE[(tmp1 >> 8) & 255]^SF[(tmp2 >> 16) & 255]^SG[tmp3 >>> 24]^sk[round++];
                        col1 = SD[tmp1 & 255]^SE[(tmp2 >> 8) & 255]^SF[(tmp3 >> 16) & 255]^SG[tmp0 >>> 24]^sk[round++];
                        col2 = SD[tmp2 & 255]^SE[(tmp3 >> 8) & 255]^SF[(tmp0 >> 16) & 255]^SG[tmp1 >>> 24]^sk[round++];
                        col3 = SD[tmp3 & 255]^SE[(tmp0 >> 8) & 255]^SF[(tmp1 >> 16) & 255]^SG[tmp2 >>> 24]^sk[round++];
                    }
                    tmp0 = SD[col0 & 255]^SE[(col1 >> 8) & 255]^SF[(col2 >> 16) & 255]^SG[col3 >>> 24]^sk[round++];
                    tmp1 = SD[col1 & 255]^SE[(col2 >> 8) & 255]^SF[(col3 >> 16) & 255]^SG[col0 >>> 24]^sk[round++];
                    tmp2 = SD[col2 & 255]^SE[(col3 >> 8) & 255]^SF[(col0 >> 16) & 255]^SG[col1 >>> 24]^sk[round++];
                    tmp3 = SD[col3 & 255]^SE[(col0 >> 8) & 255]^SF[(col1 >> 16) & 255]^SG[col2 >>> 24]^sk[round++];

                    // final round, written back into the state
                    state0 = sk[round + 0]^(sbox[tmp0 & 255]&255)^((sbox[(tmp1 >> 8) & 255]&255) << 8)^((sbox[(tmp2 >> 16) & 255]&255) << 16)^(sbox[tmp3 >>> 24] << 24);
                    // The top S-box byte is shifted left by 24 without masking because the
                    // sign-extended bits of the byte are pushed out of the int.
                    state1 = sk[round + 1]^(sbox[tmp1 & 255]&255)^((sbox[(tmp2 >> 8) & 255]&255) << 8)^((sbox[(tmp3 >> 16) & 255]&255) << 16)^(sbox[tmp0 >>> 24] << 24);
                    state2 = sk[round + 2]^(sbox[tmp2 & 255]&255)^((sbox[(tmp3 >> 8) & 255]&255) << 8)^((sbox[(tmp0 >> 16) & 255]&255) << 16)^(sbox[tmp1 >>> 24] << 24);
                    state3 = sk[round + 3]^(sbox[tmp3 & 255]&255)^((sbox[(tmp0 >> 8) & 255]&255) << 8)^((sbox[(tmp1 >> 16) & 255]&255) << 16)^(sbox[tmp2 >>> 24] << 24);
                }
                // decrypt one char with 16 bits of the keystream
                switch (index % 8) {
                    case 0:
                        // The compound assignment casts back to char, so only 16 bits of the word
                        // are used; for index 9, index % 8 is 1, so the low half of state0 from
                        // the second block is used.
                        input[index] ^= state0 >> 16;
                        break;
                    case 1:
                        input[index] ^= state0;
                        break;
                    case 2:
                        input[index] ^= state1 >> 16;
                        break;
                    case 3:
                        input[index] ^= state1;
                        break;
                    case 4:
                        input[index] ^= state2 >> 16;
                        break;
                    case 5:
                        input[index] ^= state2;
                        break;
                    case 6:
                        input[index] ^= state3 >> 16;
                        break;
                    case 7:
                        input[index] ^= state3;
                        break;
                }
            }
        } catch(Exception exception) {}
        return new String(input);
    }

    private static final void initCipherTables() {
        // powers of 3 in GF(2^8)
        int[] xtime = new int[256];
        int x = 1;
        for (int i = 0; i < 256; i++) {
            xtime[i] = x;
            // Multiplies x by 3: x << 1 doubles it and (x >>> 7) * 0x011b reduces by the AES
            // polynomial; for x = 0x80, 0x100 ^ 0x11b gives 0x1b, and XOR with x gives 0x9b.
            x ^= (x << 1) ^ ((x >>> 7) * 0x011b);
        }

        // create the S-box
        byte[] sbox = new byte[256];
        // Zero has no multiplicative inverse, so its entry is set directly.
        sbox[0] = 0x63;
        for (x = 0; x < 255; x++) {
            // 3 to the power 255 − x is the inverse of 3 to the power x, because the powers of 3
            // repeat with period 255.
            int inverse = xtime[255 - x];
            // Copying the byte into the next eight bits lets the right shifts act as 8-bit
            // rotations for the affine step; the byte cast drops the extra bits.
            int value = inverse | inverse << 8;
            sbox[xtime[x]] = (byte) (value ^ (value >> 4 ^ value >> 5 ^ value >> 6 ^ value >> 7) ^ 0x63);
        }

        // compute the round tables
        int[] SD = new int[256];
        int[] SE = new int[256];
        int[] SF = new int[256];
        int[] SG = new int[256];
        for (x = 0; x < 256; x++) {
            int s = sbox[x] & 0xff;
            // doubled is 2·s in GF(2^8), and s ^ doubled is 3·s.
            int doubled = s << 1 ^ (s >>> 7) * 0x011b;
            // Packs the MixColumns column 2·s, s, s, 3·s from low byte to high byte.
            int column = s << 8 ^ ((s ^ doubled) << 24 ^ s << 16) ^ doubled;

            SD[x] = column;
            // The other three tables are the same column rotated left by 8, 16 and 24 bits, so
            // each byte position gets its own table and nothing is rotated during decryption.
            SE[x] = (column << 8) | (column >>> 24);
            SF[x] = (column << 16) | (column >>> 16);
            SG[x] = (column << 24) | (column >>> 8);
        }

        // round constants
        xtime = new int[30];
        x = 1;
        for (int i = 0; i < 30; i++) {
            xtime[i] = x;
            // Doubling with reduction gives 1, 2, 4, … 0x80, 0x1b, 0x36; the key schedule reads
            // only the first ten, since w / 4 − 1 runs from 0 to 9.
            x = (x << 1) ^ ((x >>> 7) * 0x011b);
        }

        // key expansion from a placeholder key
        byte[] key = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        // Four words of key plus four words for each of ten rounds.
        int[] sk = new int[44];

        int v = 0;
        int w = 0;
        while (v < 16) {
            // Precedence makes this ((w >> 2) * 4 + w) & 3, which for w from 0 to 3 is just w.
            int u = (w >> 2) * 4 + w & 3;
            // Bytes are packed little-endian; the top byte needs no mask because its sign bits are
            // shifted out.
            sk[u] = (key[v] & 255) | ((key[v + 1] & 255) << 8) | ((key[v + 2] & 255) << 16) | (key[v + 3] << 24);
            v += 4;
            w += 1;
        }
        for (w = 4; w < 44; w++) {
            // (i >> 2) * 4 + (i & 3) equals i, so t is simply the previous key word.
            int t = sk[(w - 1 >> 2) * 4 + (w - 1 & 3)];
            if ((w % 4) == 0) {
                // Java uses only the low five bits of an int shift count, so << -8 shifts by 24
                // and the whole is a rotation right by 8 bits, moving byte 1 into byte 0.
                int rotated = t >>> 8 | t << -8;
                int substituted = (sbox[rotated & 255] & 255) | ((sbox[(rotated >> 8) & 255] & 255) << 8) | ((sbox[(rotated >> 16) & 255] & 255) << 16) | (sbox[rotated >>> 24] << 24);
                // Every fourth word also goes through the S-box and takes a round constant.
                t = substituted ^ xtime[w / 4 - 1];
            }
            // Each new word is t XORed with the word four places back.
            sk[(w >> 2) * 4 + (w & 3)] = t ^ sk[(w - 4 >> 2) * 4 + (w - 4 & 3)];
        }

        int[] seed = new int[] {};
        Object[] tmp = new Object[8];
        tmp[0] = sbox;
        tmp[1] = SD;
        tmp[2] = SE;
        tmp[3] = SF;
        tmp[4] = SG;
        tmp[5] = sk;
        tmp[6] = seed;

        // Slot 7 is still empty at this point; the call below fills it in this same array.
        StringDecryptor.cache = tmp;

        findCallerFrame();
    }

    // Stores the stack index of the frame whose class and method name hash to the expected value.
    private static final void findCallerFrame() {
        try {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            int length = trace.length;
            // Index 0 is skipped; the first frame whose class name plus method name hashes to the
            // fixed value wins, and its index is what decrypt later reads.
            for (int index = 1; index < length; index++) {
                StringBuilder frameName = new StringBuilder();
                try {
                    frameName.append(trace[index].getClassName()).append(trace[index].getMethodName());
                } catch (Exception ex) {
                    // If a frame's names cannot be read, 4 is stored as a default and the scan
                    // goes on, so a later match still replaces it.
                    StringDecryptor.cache[7] = 4;
                }
                if (frameName.toString().hashCode() == 1807851964) {
                    StringDecryptor.cache[7] = index;
                    return;
                }
            }
        } catch (Exception ex) {
            // If the stack trace itself cannot be taken, 3 is stored instead.
            StringDecryptor.cache[7] = 3;
        }
    }
}
