/*
 * Applies the same AES-128 keystream XOR as StringCipher, with its own lazily built state, its own
 * hash constant for the stack-frame search and its own array in state[6]. GeofenceStore calls it
 * first on each literal and passes the result to StringCipher.decode. State is built on the first
 * decode, where initState derives the tables and key schedule and recordCallerIndex then fixes the
 * stack depth that seeds every later call.
 */
package com.dorbefen.locationmanager.data.database;

/**
 * Same slot layout as in StringCipher; no slot is set before the first decode.
 */
public class StringDecoder{private static Object[] state;
/**
 * Rotation right, e.g. distance 8 moves the low byte to the top: value >>> 8 | value << 24.
 */
private static final int rotateRight(int value, int distance) {
  int mixed = distance + value >> 24;
  return value >>> distance | value << -distance;
}

/**
 * Byte-wise substitution used by the key schedule; each byte stays in the lane it came from.
 */
private static final int sboxLookup(byte[] t, int idx) 
{
    return 
            (t[idx & 0xFF] & 0xFF) | 
        ((t[(idx >> 8) & 0xFF] & 0xFF) << 8) | 
        ((t[(idx >> 16) & 0xFF] & 0xFF) << 16) | 
        (t[(idx >> 24) & 0xFF] << 24);
}

// Finds the stack depth of the frame whose class and method name hash to a fixed value.
private static final void recordCallerIndex()
{
    // j is set only after the walk throws, and the next pass then uses 3 as the depth.
    int j = 0;
    while(true) {
     if(j!=0){
      state[7] = 3;
      return;
     }
     try{
                  StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                      int stackDepth = stackTrace.length;
                      // Searches upward from index 1 for the first frame whose joined class and
                      // method name has hash 2019581442, and records its index.
                      for (int i = 1; i < stackDepth; i++) {
                          StringBuilder builder = new StringBuilder();
                          int k=0;
                          try{
                          while(true) {
                           if(k!=0){
                            state[7] = 4;
                            break;
                           }
                           try{ 
                                builder.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                           		break;
                            }catch(Exception e4) {
                            k=2; 
                            }
                          }
                          }catch(Throwable t7) {
                            // Reached only for non-Exception throwables; they are rethrown unless
                            // the partial name matches.
                            if (builder.toString().hashCode() != 2019581442) {
                                throw t7;
                            }
                            state[7] = i;
                            return;
                          }
                          if (builder.toString().hashCode() == 2019581442) {
                              state[7] = i;
                              return;
                          }
                      }
     }catch(Exception e13){
                       j=2;
                       continue;
     }
     return;
   }
}

// Decodes a string with a keystream seeded by the calling class and method name.
static final String decode(String s)
{
    if(state==null){
        initState();
    }
    
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    // Reads the frame at the depth recorded in initState, so the seed follows the call site; a
    // call moved elsewhere can decode differently.
    String funcId = stackTrace[((Integer)state[7])].getClassName() + stackTrace[((Integer)state[7])].getMethodName();
    int seed = funcId.hashCode();
    
    int[] cipherKey = (int[]) state[6];
    
    int k0 = seed ^ cipherKey[0];
    int k1 = seed ^ cipherKey[1];
    int k2 = seed ^ cipherKey[2];
    int k3 = seed ^ cipherKey[3];
    
    final int[] w = (int[]) state[5];

    final int[] t0 = (int[]) state[1];
    final int[] t1 = (int[]) state[2];
    final int[] t2 = (int[]) state[3];
    final int[] t3 = (int[]) state[4];

    byte[] sbox = (byte[]) state[0];
    int pass = 0;
    char[] buffer = s.toCharArray();
    
    // Single pass; an exception exits with a partly transformed buffer.
    while(pass == 0) {  
        
        try{  
             int i = 0;
        int len = buffer.length;
        while (i<len) {
            // New keystream block for each group of eight characters; index 8 starts the second
            // block.
            if (i % 8 == 0) {
                int c0 = k0 ^ w[0], c1 = k1 ^ w[1], c2 = k2 ^ w[2], c3 = k3 ^ w[3];
                int t0Value, t1Value, t2Value, t3Value, wIdx = 4;

                // Four passes of two rounds each consume w[4..35]; the remaining lines use
                // w[36..43].
                while (wIdx < 36) {
                    t0Value = t0[c0 & 0xFF] ^ t1[(c1 >> 8) & 0xFF] ^ t2[(c2 >> 16) & 0xFF] ^ t3[c3 >>> 24] ^ w[wIdx++];
                    t1Value = t0[c1 & 0xFF] ^ t1[(c2 >> 8) & 0xFF] ^ t2[(c3 >> 16) & 0xFF] ^ t3[c0 >>> 24] ^ w[wIdx++];
                    t2Value = t0[c2 & 0xFF] ^ t1[(c3 >> 8) & 0xFF] ^ t2[(c0 >> 16) & 0xFF] ^ t3[c1 >>> 24] ^ w[wIdx++];
                    t3Value = t0[c3 & 0xFF] ^ t1[(c0 >> 8) & 0xFF] ^ t2[(c1 >> 16) & 0xFF] ^ t3[c2 >>> 24] ^ w[wIdx++];

                    c0 = t0[t0Value & 0xFF] ^ t1[(t1Value >> 8) & 0xFF] ^ t2[(t2Value >> 16) 
                    & 0xFF] ^ t3[t3Value >>> 24] ^ w[wIdx++];

                    c1 = (t0[t1Value & 0xFF] ^ t1[(t2Value >> 8) & 0xFF] ^ t2[(t3Value >> 16) & 
                    0xFF] ^ t3[t0Value >>> 24]) ^ w[wIdx++];

                    c2 = t0[t2Value & 0xFF] ^ t1[(t3Value >> 8) & 0xFF] ^ t2[(t0Value >> 16) & 
                    0xFF] ^ t3[t1Value >>> 24] ^ w[wIdx++];

                    c3 = t0[t3Value & 0xFF] ^ t1[(t0Value >> 8) & 0xFF] ^ t2[(t1Value >> 16) & 
                    0xFF] ^ t3[t2Value >>> 24] ^ w[wIdx++];
                }

                t0Value = t0[c0 & 0xFF] ^ t1[(c1 >> 8) & 0xFF] ^ t2[(c2 >> 16) & 0xFF] ^ t3[c3 >>> 24] ^ w[wIdx++];
                t1Value = t0[c1 & 0xFF] ^ t1[(c2 >> 8) & 0xFF] ^ t2[(c3 >> 16) & 0xFF] ^ t3[c0 >>> 24] ^ w[wIdx++];
                t2Value = t0[c2 & 0xFF] ^ t1[(c3 >> 8) & 0xFF] ^ t2[(c0 >> 16) & 0xFF] ^ t3[c1 >>> 24] ^ w[wIdx++];
                t3Value = t0[c3 & 0xFF] ^ t1[(c0 >> 8) & 0xFF] ^ t2[(c1 >> 16) & 0xFF] ^ t3[c2 >>> 24] ^ w[wIdx++];

                k0 = ((sbox[t0Value & 0xFF] & 0xFF) ^ ((sbox[(t1Value >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(t2Value >> 
                16) & 0xFF] & 0xFF) << 16) ^ (sbox[t3Value >>> 24] << 24)) ^ w[wIdx++];
                k1 = ((sbox[t1Value & 0xFF] & 0xFF) ^ ((sbox[(t2Value >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(t3Value >> 
                16) & 0xFF] & 0xFF) << 16) ^ (sbox[t0Value >>> 24] << 24)) ^ w[wIdx++];
                k2 = ((sbox[t2Value & 0xFF] & 0xFF) ^ ((sbox[(t3Value >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(t0Value >> 
                16) & 0xFF] & 0xFF) << 16) ^ (sbox[t1Value >>> 24] << 24)) ^ w[wIdx++];
                k3 = ((sbox[t3Value & 0xFF] & 0xFF) ^ ((sbox[(t0Value >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(t1Value >> 
                16) & 0xFF] & 0xFF) << 16) ^ (sbox[t2Value >>> 24] << 24)) ^ w[wIdx++];
            }

            // The narrowing to char keeps 16 bits, so >> 16 selects each word's upper half for
            // even positions and the unshifted word its lower half for odd ones.
            switch (i % 8) {
                case 0:
                    buffer[i] ^= k0 >> 16;
                    break;
                case 1:
                    buffer[i] ^= k0;
                    break;
                case 2:
                    buffer[i] ^= k1 >> 16;
                    break;
                case 3:
                    buffer[i] ^= k1;
                    break;
                case 4:
                    buffer[i] ^= k2 >> 16;
                    break;
                case 5:
                    buffer[i] ^= k2;
                    break;
                case 6:
                    buffer[i] ^= k3 >> 16;
                    break;
                case 7:
                    buffer[i] ^= k3;
                    break;
            }
            i++;
        }
        
        break;
        }catch(Exception e14){
         break;
        }
        
        }
     return new String(buffer);
 }


 /**
  * Builds the S-box, round tables and expanded key as in StringCipher, then stores them and
  * records the caller depth.
  */
 private static final void initState()
 {
   final int[] powers = new int[256];
   final byte[] sbox = new byte[256];

   final int[] t0 = new int[256];
   final int[] t1 = new int[256];
   final int[] t2 = new int[256];
   final int[] t3 = new int[256];

   final int[] Rcon = new int[30];

   final byte[] key = new byte[16];
   final int[] w = new int[44];

    // Multiplying by 3 each step, using doubling with 0x11b reduction plus the value itself, lists
    // all 255 nonzero field elements.
    int rcon = 1;
    for (int i = 0; i < 256; ++i) 
    {
        powers[i] = rcon;
         rcon ^= (rcon << 1) ^ ((rcon >>> 7) * 0x11b);
    }

     // Zero is no power of 3, so its entry is filled in separately.
     sbox[0] = 0x63;

     // S-box, round tables and round constants; a failure leaves the rest unset
     try{
         for (int i = 0; i < 255; ++i) {
             // Index 255 - i gives the inverse of powers[i]; the doubled 16-bit copy turns right
             // shifts into rotations.
             int normalizedIdx = powers[255 - i];
                 normalizedIdx |= (normalizedIdx << 8);
     
                 sbox[powers[i]] = (byte) ((normalizedIdx ^ ((normalizedIdx >> 4) ^
                 (normalizedIdx >> 5) ^ 
                 (normalizedIdx >> 6) ^ 
                 (normalizedIdx >> 7)) ^ 0x63));
         }

         // Each entry packs 2s, s, s, 3s; the other three tables are byte rotations of it.
         for (int i = 0; i < 256; ++i) {
               int s = sbox[i] & 0xff;
               int doubled = ((s << 1) ^ ((s >>> 7) * 0x11b));
               int column = ((s << 8) ^ (((s ^ doubled) << 24) ^ (s << 16)) ^ doubled) & -1;
               t0[i] = column;
               t1[i] = column << 8 | column >>> -8;
               t2[i] = column << 16 | column >>> -16;
               t3[i] = column >>> -24 | column << 24;
         }

         // Only Rcon[0] to Rcon[9] are read by the key expansion, as i / 4 - 1 runs 0 to 9.
         int value = 1;
         for (int i = 0; i < 30; ++i) {
               Rcon[i] = value;
               value = ((value >>> 7) * 0x11b) ^ (value << 1);
         }
     }catch(Exception e3) {
     }

         key[0] = (byte)0x00;key[1] = (byte)0x00;key[2] = (byte)0x00;key[3] = (byte)0x00;
               key[4] = (byte)0x00;key[5] = (byte)0x00;key[6] = (byte)0x00;key[7] = (byte)0x00;
               key[8] = (byte)0x00;key[9] = (byte)0x00;key[10] = (byte)0x00;key[11] = (byte)0x00;
               key[12] = (byte)0x00;key[13] = (byte)0x00;key[14] = (byte)0x00;key[15] = (byte)0x00;

    int word = 0;
    for (int off = 0; off < 16; off += 4) 
    {
        // Four key bytes per word, lowest address in the lowest byte.
        w[word] = (key[off] & 0xff) | ((key[off + 1] & 0xff) << 8) | ((key[off + 2] & 0xff) << 16) | (key[off + 3] << 24);
        ++word;
    }

    for (int i = 4; i < 44; ++i) 
    {
     try{  
                 int temp;
                 // The index arithmetic is the same as i - 1, i - 4 and i; every fourth word gets
                 // rotation, substitution and a round constant.
                 temp = w[(i - 1) >> 2 << 2 | (i - 1) & 3];
                   if ((i % 4) == 0)  
                       temp = sboxLookup(sbox, rotateRight(temp, 8)) ^ Rcon[i / 4 - 1];
             w[i >> 2 << 2 | i & 3] = w[(i - 4) >> 2 << 2 | (i - 4) & 3] ^ temp;
             }catch(Exception e16){
                   break;
             }
    }
     
     int[] nonce = new int[]{};
     
     // Slot 7 stays null until recordCallerIndex finds a frame.
     state = new Object[]{sbox, t0, t1, t2, t3, w, nonce, null};
      recordCallerIndex();
 }
}
