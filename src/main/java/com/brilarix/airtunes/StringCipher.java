package com.brilarix.airtunes;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES over text, Base64 on the outside. The same text always encrypts to the same result, so an
 * encrypted name can be looked up.
 */
public final class StringCipher
{
	private final SecretKeySpec key;

	public StringCipher(byte[] key)
	{
		this.key = new SecretKeySpec(key, "AES");
	}

	public String encrypt(String text)
	{
		return new String(Base64.encode(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8))));
	}

	/**
	 * Throws a RuntimeException for text that is not the output of encrypt with this key.
	 */
	public String decrypt(String text)
	{
		return new String(run(Cipher.DECRYPT_MODE, Base64.decode(text)), StandardCharsets.UTF_8);
	}

	private byte[] run(int mode, byte[] data)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, key);
			return cipher.doFinal(data);
		}
		catch(Exception e)
		{
			throw new IllegalArgumentException("Unable to " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " text", e);
		}
	}
}
