package br.com.zenlalin.sigmaReceptor.util;

import br.com.zenlalin.sigmaReceptor.util.crypto.AesEncryptor;

import java.util.Arrays;

import org.bouncycastle.crypto.CryptoException;

/**
 * Vianet frame cipher: AES-128 with the 16-character key. Outgoing data is zero-filled to whole blocks; incoming
 * frames are decrypted whole, with no padding stripped (the protocol reads fixed byte positions).
 */
public class Encryptor extends AesEncryptor {

    private static final int BLOCK_SIZE = 16;

    public Encryptor(String key) {
        super(key);
    }

    @Override
    public byte[] encrypt(byte[] data) throws CryptoException {
        // Rounds up to whole blocks with zero bytes: 20 bytes become 32, 16 stay 16, 0 stays 0.
        return super.encrypt(Arrays.copyOf(data, (data.length + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE));
    }
}
