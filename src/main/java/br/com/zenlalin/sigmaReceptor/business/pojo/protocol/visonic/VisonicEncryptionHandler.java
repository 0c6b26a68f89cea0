package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.visonic;

import br.com.zenlalin.sigmaReceptor.util.SystemPropertiesUtils;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.util.crypto.AesEncryptor;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Properties;

import org.apache.commons.lang3.ArrayUtils;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.DataLengthException;

/**
 * SIA DC-09 encryption: AES-CBC with an all-zero IV over "pad|data", the pad (never '|', '[' or ']') making the
 * length a multiple of 16; the cipher text travels as upper-case hex. The key is the setting visonicAesKey of
 * config/app.properties (32, 48 or 64 hex digits).
 */
public class VisonicEncryptionHandler {

	public static final String KEY_PROPERTY = "visonicAesKey";
	private static final int BLOCK_SIZE = 16;
	private static final SecureRandom RANDOM = new SecureRandom();

	public byte[] encrypt(byte[] data) throws CryptoException {
		// At least 1 and at most 16 pad bytes. 20 data bytes give 16 - 21 % 16 = 11, so 11 + 1 +
		// 20 = 32 bytes. 15 data bytes give 16 pad bytes.
		int padLength = BLOCK_SIZE - (data.length + 1) % BLOCK_SIZE;
		byte[] plain = new byte[padLength + 1];
		for (int i = 0; i < padLength; i++) {
			plain[i] = randomPadByte();
		}
		plain[padLength] = '|';
		plain = ArrayUtils.addAll(plain, data);
		return Utils.toHexString(getEncryptor().encrypt(plain)).getBytes(StandardCharsets.US_ASCII);
	}

	/** @return "pad|data" from the hex cipher text. */
	public byte[] decrypt(byte[] hex) throws CryptoException {
		try {
			return getEncryptor().decrypt(Utils.hexToByteArray(new String(hex, StandardCharsets.US_ASCII)));
		} catch (IllegalArgumentException | DataLengthException e) {
			throw new CryptoException("Invalid DC-09 cipher text", e);
		}
	}

	private AesEncryptor getEncryptor() throws CryptoException {
		Properties properties = SystemPropertiesUtils.getProperties();
		// Missing properties or a blank key fail here, before any cipher is built. The key is read
		// again on every call.
		String key = properties == null ? null : properties.getProperty(KEY_PROPERTY);
		if (key == null || key.isBlank()) {
			throw new CryptoException("No DC-09 key: set " + KEY_PROPERTY + " in config/app.properties");
		}
		return new AesEncryptor(Utils.hexToByteArray(key.trim()));
	}

	private byte randomPadByte() {
		byte b;
		do {
			b = (byte) RANDOM.nextInt(256);
		} while (b == '|' || b == '[' || b == ']');
		return b;
	}
}
