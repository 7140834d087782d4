/*
 * Encrypts a byte array under a 16-byte key, running a 16-round TEA block function on chained
 * 8-byte blocks. encrypt resets the shared state fields and builds a random-padded header. It then
 * feeds the header, the data and seven zero bytes through plainBlock, and each time the block
 * fills, encryptBlock chains it and encrypts it into output via teaEncrypt. Because this state
 * lives in fields, one instance handles one encrypt call at a time.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public final class TeaEncryptor {
    
    private byte[] plainBlock;
    private byte[] key;
    private byte[] prevBlock;
    private int blockIndex;
    private byte[] output;
    private int prevPos;
    private int outPos;
    private int loopIndex;
    private boolean firstBlock = true;
    private Random random = new Random();

    /**
     * Reads four bytes big-endian as an unsigned 32-bit value: bytes 01 02 03 04 give 0x01020304,
     * and a top byte of FF stays positive.
     */
    private static long readUnsignedInt(byte[] array, final int start) {
        long result = 0L;
        for (int i = start, end = start + 4; i < end; ++i) {
            result = (result << 8 | (long) (array[i] & 255));
        }
        return (result >>> 32 | 0xffffffffL & result);
    }

    /**
     * XORs the block with the previous ciphertext (with zeros for the first block) and
     * TEA-encrypts it into output at outPos. That result is then XORed with the previous XORed
     * plaintext, which prevBlock then replaces. blockIndex returns to 0 so encrypt refills
     * plainBlock.
     */
    private void encryptBlock() {
        
        for (blockIndex = 0; blockIndex < 8; ++blockIndex) {
            
            if ((firstBlock)) {
                plainBlock[blockIndex] ^= prevBlock[blockIndex];
            } else {
                plainBlock[blockIndex] ^= output[prevPos + blockIndex];
            }

        }
        
        System.arraycopy(teaEncrypt(plainBlock), 0, output, outPos, 8);
        
        for (blockIndex = 0; blockIndex < 8; ++blockIndex) {
            output[outPos + blockIndex] ^= prevBlock[blockIndex];
        }
        System.arraycopy(plainBlock, 0, prevBlock, 0, 8);

        prevPos = outPos;
        outPos += 8;
        blockIndex = 0;
        firstBlock = false;
    }

    /**
     * Needs a 16-byte key and 8 input bytes. Masking with 0xffffffffL keeps each step at unsigned
     * 32-bit width inside longs, and writeInt writes the low 32 bits big-endian.
     */
    private byte[] teaEncrypt(byte[] input) {
        byte[] result = null;
        try {
            int i = 16;
            long v0 = readUnsignedInt(input, 0);
            long v1 = readUnsignedInt(input, 4);

            long k0 = readUnsignedInt(key, 0);
            long k1 = readUnsignedInt(key, 4);
            long k2 = readUnsignedInt(key, 8);
            long k3 = readUnsignedInt(key, 12);

            long sum = 0L;
            long delta = 0x9E3779B9L;
            while (i-- > 0) {
                sum = sum + delta & 0xffffffffL;
                v0 = v0 + ((v1 << 4) + k0 ^ v1 + sum ^ (v1 >>> 5) + k1) & 0xffffffffL;
                v1 = v1 + ((v0 << 4) + k2 ^ v0 + sum ^ (v0 >>> 5) + k3) & 0xffffffffL;
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream(8);
            DataOutputStream out = new DataOutputStream(bytes);

            out.writeInt((int) v0);
            out.writeInt((int) v1);
            out.close();

            result = bytes.toByteArray();

        } catch (IOException ex) {
        }
        return result;
    }

    public final byte[] encrypt(byte[] data, byte[] key) {

        int length = data.length;

        plainBlock = new byte[8];
        prevBlock = new byte[8];

        blockIndex = 1;
        loopIndex = 0;
        prevPos = 0;
        outPos = 0;
        this.key = key;
        firstBlock = true;
        // The pad count makes 1 header byte, the pad's random bytes, 2 random bytes, the data and
        // 7 zeros add up to a multiple of 8. Example: 5 data bytes give 15 % 8 = 7, so pad is 1
        // and output is 16 bytes.
        blockIndex = (length + 10) % 8;
        if (blockIndex != 0) {
            blockIndex = 8 - blockIndex;
        }

        
        output = new byte[length + 10 + blockIndex];
        
        // The low three bits of the first byte carry the pad count, and the high five bits are
        // random.
        plainBlock[0] = (byte) (blockIndex | random.nextInt() & 248);
        
        for (loopIndex = 1; loopIndex <= blockIndex; ++loopIndex) {
            plainBlock[loopIndex] = (byte) random.nextInt();
        }
        
        // Moves to the first free slot after the header; with a pad of 7 this is 8, so the next
        // loop encrypts the block at once.
        ++blockIndex;
        
        for (loopIndex = 0; loopIndex < 8; ++loopIndex) {
            prevBlock[loopIndex] = 0;
        }
        
        for (loopIndex = 1; loopIndex <= 2;) {

            if (blockIndex < 8) {
                plainBlock[blockIndex++] = (byte) random.nextInt();
                ++loopIndex;
            }

            if (blockIndex == 8) {
                encryptBlock();
            }
        }

        int dataPos = 0;
        
        while (length > 0) {
            
            if (blockIndex < 8) {
                plainBlock[blockIndex++] = data[dataPos++];
                --length;
            }

            if (blockIndex == 8) {
                encryptBlock();
            }
        }

        for (loopIndex = 1; loopIndex <= 7;) {
            
            if (blockIndex < 8) {
                plainBlock[blockIndex++] = 0;
                ++loopIndex;
            }

            if (blockIndex == 8) 
                encryptBlock();
        }

        return output;
    }

}
