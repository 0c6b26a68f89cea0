/*
 * Encrypts and decrypts byte arrays with a fixed key, using a Bouncy Castle block cipher in CBC
 * mode with optional padding. Both directions go through process, which builds a fresh CBC wrapper
 * and buffered cipher on every call, so no chaining state carries from one message to the next.
 */
package br.com.zenlalin.sigmaReceptor.util.crypto;

import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Block cipher in CBC mode with an all-zero IV (as SIA DC-09 prescribes). Without a padding the input must be a
 * multiple of the block size.
 */
public class Encryptor {

    private final byte[] key;
    private final BlockCipher engine;
    private final BlockCipherPadding padding;

    public Encryptor(byte[] key, BlockCipher engine) {
        this(key, engine, null);
    }

    public Encryptor(byte[] key, BlockCipher engine, BlockCipherPadding padding) {
        this.key = key;
        this.engine = engine;
        this.padding = padding;
    }

    public byte[] encrypt(byte[] data) throws CryptoException {
        return process(true, data);
    }

    public byte[] decrypt(byte[] data) throws CryptoException {
        return process(false, data);
    }

    /**
     * Synchronized because every call wraps and initialises the same engine instance; two threads
     * doing this at once would mix their states.
     */
    private synchronized byte[] process(boolean forEncryption, byte[] data) throws CryptoException {
        BlockCipher cbc = CBCBlockCipher.newInstance(engine);
        BufferedBlockCipher cipher = padding == null ? new DefaultBufferedBlockCipher(cbc) : new PaddedBufferedBlockCipher(cbc, padding);
        // The IV is a zero-filled array as long as the engine's block, which is 16 bytes for AES.
        cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(key), new byte[engine.getBlockSize()]));
        // getOutputSize is only an upper bound. After a padded decryption the real length is
        // smaller, so the result is cut to the counts returned by processBytes and doFinal.
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        length += cipher.doFinal(out, length);
        return Arrays.copyOf(out, length);
    }
}
