/*
 * Builds an Encryptor backed by the BouncyCastle AES engine, optionally with a given padding.
 */
package br.com.zenlalin.sigmaReceptor.util.crypto;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;

public class AesEncryptor extends Encryptor {

	public AesEncryptor(String key){
		// getBytes() uses the platform default charset.
		this(key.getBytes());
	}
	
	public AesEncryptor(byte[] key){
		super(key, new AESEngine());
	}

	public AesEncryptor(byte[] key, BlockCipherPadding padding){
		super(key, new AESEngine(), padding);
	}
}
