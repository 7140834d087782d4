/*
 * Decrypts hex-encoded text with a 16-bit-word block cipher whose key schedule rotates a 128-bit
 * key. setKey stores a 16-byte key in the key field, which decrypt reads, so setKey must run
 * first. decrypt turns hex into bytes and passes them to cryptBlocks. cryptBlocks expands the key
 * with expandKey and inverts the subkeys into a reversed schedule. It then runs eight rounds of
 * multiply, add and XOR on each 8-byte block.
 */
package unnamed;

public final class IdeaCipher {
   // Multiplicative inverse modulo 65537 (extended Euclid)
   private static int inverse(int value) {
      // 0 and 1 are their own inverses; 0 stands for 65536, which is -1 modulo 65537.
      if(value < 2) {
         return value;
      } else {
         int t0 = ('\uffff' + 2) / value;
         int remainder = ('\uffff' + 2) % value;
         int divisor = value;
         int t1 = 1;

         // Alternating Euclid steps; t0 and t1 carry the running coefficients, kept to 16 bits.
         while(remainder != 1) {
            int quotient = divisor / remainder;
            divisor %= remainder;
            t1 = quotient * t0 + t1 & '\uffff';
            if(divisor == 1) {
               return t1;
            }

            quotient = remainder / divisor;
            remainder %= divisor;
            t0 = t0 + quotient * t1 & '\uffff';
         }

         return 1 - t0 & '\uffff';
      }
   }

   // Multiplication modulo 65537, where 0 stands for 65536
   private static int multiply(int a, int b) {
      int result;
      if(a == 0) {
         // 0 means 65536, which is -1, so the product is -b, which is 65537 - b. For b = 0 this
         // gives 65537, which the mask turns into 1.
         result = '\uffff' + 2 - b;
      } else if(b == 0) {
         result = '\uffff' + 2 - a;
      } else {
         int product = a * b;
         int low = product & '\uffff';
         // The >>> shift treats the product as unsigned, so a product above the int range still
         // splits correctly.
         int high = product >>> 16;
         // 2^16 is -1 mod 65537, so the result is low - high, plus 1 when it would go negative.
         // For 256 * 256: low 0, high 1, result 0, which stands for 65536.
         result = (low < high?1:0) + (low - high);
      }

      return result & '\uffff';
   }

   private static int readWord(byte[] bytes, int offset) {
      // Big-endian word; the 0xff00 mask drops the sign extension of the high byte.
      return (bytes[offset + 0] << 8 & '\uff00') + (bytes[offset + 1] & 255);
   }

   private static void writeWord(int value, byte[] bytes, int offset) {
      // The byte casts keep only the low 16 bits, so a sum over 65535 wraps here.
      bytes[offset + 0] = (byte)(value >>> 8);
      bytes[offset + 1] = (byte)value;
   }

   private static byte[] hexToBytes(byte[] hex) {
      if(hex.length % 2 != 0) {
         throw new IllegalArgumentException("Length Not Double Num");
      } else {
         byte[] result = new byte[hex.length / 2];

         for(int i = 0; i < hex.length; i += 2) {
            String pair = new String(hex, i, 2);
            // parseInt throws on a pair that is not hex.
            int value = Integer.parseInt(pair, 16);
            result[i / 2] = (byte)value;
         }

         return result;
      }
   }

   // PKCS#7-style padding; always adds at least one byte
   private static byte[] padToMultiple(byte[] data, int blockSize) {
      // 5 bytes with block 8 gives 3 pad bytes of value 3. 16 bytes gains a full block of eights.
      int blocks = data.length / blockSize + 1;
      byte padValue = (byte)(blockSize * blocks - data.length);
      int paddedLength = blockSize * blocks;
      byte[] padded = new byte[paddedLength];
      System.arraycopy(data, 0, padded, 0, data.length);

      for(int i = data.length; i < paddedLength; ++i) {
         padded[i] = padValue;
      }

      return padded;
   }

   private byte[] cryptBlocks(byte[] keyBytes, byte[] data, boolean decrypt) {
      // A 16-byte key becomes 32 bytes; only the first 16 are copied out.
      byte[] paddedKey = padToMultiple(keyBytes, 16);
      byte[] paddedData = padToMultiple(data, 8);
      int length = paddedData.length;
      int blockCount = length / 8;
      byte[] output = new byte[length];

      for(int block = 0; block < blockCount; ++block) {
         byte[] keyBlock = new byte[16];
         byte[] input = new byte[8];
         System.arraycopy(paddedKey, 0, keyBlock, 0, 16);
         System.arraycopy(paddedData, block << 3, input, 0, 8);
         byte[] result = new byte[8];
         int[] encKey = this.expandKey(keyBlock);
         int[] decKey = new int[52];

         // Build the decryption subkeys from the encryption subkeys
         int firstMul = inverse(encKey[0]);
         // Negation masked to 16 bits is the additive inverse mod 65536.
         int firstAdd = '\uffff' & 0 - encKey[1];
         int secondAdd = '\uffff' & 0 - encKey[2];
         int src = 4;
         // The schedule is filled from index 51 downward, so the last encryption subkeys come
         // first.
         decKey[51] = inverse(encKey[3]);
         decKey[50] = secondAdd;
         decKey[49] = firstAdd;
         int dst = 48;
         decKey[48] = firstMul;

         for(int round = 1; round < 8; ++round) {
            int k0 = encKey[src++];
            int k1 = encKey[src++];
            decKey[--dst] = k1;
            decKey[--dst] = k0;
            int mul0 = inverse(encKey[src++]);
            int add0 = '\uffff' & 0 - encKey[src++];
            int add1 = '\uffff' & 0 - encKey[src++];
            int mul1 = inverse(encKey[src++]);
            decKey[--dst] = mul1;
            // Inner rounds swap the two addition subkeys; the final group at 140-141 does not.
            decKey[--dst] = add0;
            decKey[--dst] = add1;
            decKey[--dst] = mul0;
         }

         int k0 = encKey[src++];
         int k1 = encKey[src++];
         decKey[--dst] = k1;
         decKey[--dst] = k0;
         int mul0 = inverse(encKey[src++]);
         int add0 = 0 - encKey[src++] & '\uffff';
         int add1 = 0 - encKey[src] & '\uffff';
         int mul1 = inverse(encKey[src + 1]);
         decKey[--dst] = mul1;
         decKey[--dst] = add1;
         decKey[--dst] = add0;
         decKey[--dst] = mul0;

         int keyIndex = 0;
         int x1 = readWord(input, 0);
         int x2 = readWord(input, 2);
         int x3 = readWord(input, 4);
         int x4 = readWord(input, 6);

         // Six subkeys per round take indices 0 to 47; the output step uses 48 to 51.
         for(int round = 0; round < 8; ++round) {
            int y1 = multiply(x1, decKey[keyIndex++]);
            int y2 = '\uffff' & x2 + decKey[keyIndex++];
            int y3 = x3 + decKey[keyIndex++] & '\uffff';
            int y4 = multiply(x4, decKey[keyIndex++]);
            int t1 = multiply(y3 ^ y1, decKey[keyIndex++]);
            int t2 = multiply('\uffff' & (y2 ^ y4) + t1, decKey[keyIndex++]);
            int t3 = '\uffff' & t1 + t2;
            x1 = y1 ^ t2;
            x4 = y4 ^ t3;
            // The middle words cross over each round; the output step writes x3 before x2 to undo
            // the last crossing.
            x2 = t2 ^ y3;
            x3 = t3 ^ y2;
         }

         writeWord(multiply(x1, decKey[keyIndex++]), result, 0);
         writeWord(decKey[keyIndex++] + x3, result, 2);
         writeWord(decKey[keyIndex] + x2, result, 4);
         writeWord(multiply(x4, decKey[keyIndex + 1]), result, 6);
         System.arraycopy(result, 0, output, block << 3, 8);
      }

      return output;
   }

   private int[] expandKey(byte[] keyBytes) {
      int[] subkeys = new int[52];
      // A shorter key is right-aligned, with zero bytes in front.
      if(keyBytes.length < 16) {
         byte[] padded = new byte[16];
         System.arraycopy(keyBytes, 0, padded, padded.length - keyBytes.length, keyBytes.length);
         keyBytes = padded;
      }

      for(int i = 0; i < 8; ++i) {
         subkeys[i] = readWord(keyBytes, i << 1);
      }

      // Each further subkey comes from rotating the 128-bit key left by 25 bits
      for(int i = 8; i < 52; ++i) {
         // i & 7 is the position in a group of eight. For i = 8, the low 7 bits of word 1 join the
         // top 9 bits of word 2.
         if((i & 7) < 6) {
            subkeys[i] = ((subkeys[i - 7] & 127) << 9 | subkeys[i - 6] >> 7) & '\uffff';
         } else if((i & 7) == 6) {
            subkeys[i] = ((subkeys[i - 7] & 127) << 9 | subkeys[i - 14] >> 7) & '\uffff';
         } else {
            subkeys[i] = ((subkeys[i - 15] & 127) << 9 | subkeys[i - 14] >> 7) & '\uffff';
         }
      }

      return subkeys;
   }

   /**
    * Holds the key bytes from setKey. It is null before setKey, so decrypt then throws inside its
    * try and returns "".
    */
   private byte[] key;

   public final String decrypt(String hex) {
      // Stays empty when any step throws.
      String result = "";

      try {
         String plain = new String(this.cryptBlocks(this.key, hexToBytes(hex.getBytes()), false));
         // The last six characters of the decoded text are dropped.
         result = plain.substring(0, plain.length() - 6);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   // Uses the first 16 characters, right-padded with '0' when shorter
   public final byte[] setKey(String keyText) {
      // "abc" becomes "abc" followed by thirteen '0' characters.
      int length = keyText.length();
      String padded;
      if(length >= 16) {
         padded = keyText.substring(0, 16);
      } else {
         padded = keyText;

         for(int i = 0; i < 16 - length; ++i) {
            padded = padded.concat("0");
         }
      }

      this.key = padded.getBytes();
      return this.key;
   }
}
