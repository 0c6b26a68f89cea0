/*
 * Pads a block by filling every byte from the offset to the end of the array with random values
 * that skip three delimiter characters. padCount derives its result from the array length alone.
 */
package br.com.zenlalin.sigmaReceptor.util.crypto;

import java.security.SecureRandom;
import java.util.Random;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;

public class SiaPadding implements BlockCipherPadding {

    private Random random = new Random();

    @Override
    public void init(SecureRandom random) throws IllegalArgumentException {
        // The supplied SecureRandom is ignored; padding bytes come from the java.util.Random field
        // instead.
        System.out.println("not implemented");
    }

    @Override
    public String getPaddingName() {
        return "SIA Padding";
    }

    @Override
    public int addPadding(byte[] in, int inOff) {
        for (int i = inOff; i < in.length; i++) {
            in[i] = generatePadding();
        }
        // E.g. a 16-byte block with inOff 10 gets 6 random bytes and returns 6.
        return in.length - inOff;
    }

    @Override
    public int padCount(byte[] in) throws InvalidCipherTextException {
        // E.g. a 16-byte array gives 0.
        return 16 - in.length;
    }

    // Random padding byte, never '|', '[' or ']'
    private byte generatePadding() {
        Integer value = 0;
        do {
            value = random.nextInt(256);
        } while (value == 124 || value == 91 || value == 93);
        return value.byteValue();
    }
}
