/*
 * Sets up, once per class load, the shared encryption state for a session. It creates a random
 * 128-bit AES key and IV with an AES-CBC encrypting cipher, and an RSA-OAEP encrypting cipher over
 * a fixed public key. Callers fetch the shared AES cipher and the raw key and IV, and use
 * encryptRsa to wrap a key block with the public key. Every member is static, so all callers in
 * the process share the same key, IV and cipher objects.
 */
package com.brilarix.airtunes;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AirPlayCrypto
{
	private static byte[] aesKey;
	private static byte[] aesIv;
	private static Cipher aesCipher;
	private static Cipher rsaCipher;
	private static SecretKeySpec aesKeySpec;
	private static PublicKey rsaPublicKey;
	private static IvParameterSpec ivSpec;

	static
	{
		try
		{
			// Register an additional security provider
			Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());

			// The key and the IV both come from this 128-bit generator, so the IV is simply a
			// second random 16-byte value.
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			kgen.init(128);
			aesKey = kgen.generateKey().getEncoded();
			aesIv = kgen.generateKey().getEncoded();

			aesKeySpec = new SecretKeySpec(aesKey, "AES");
			ivSpec     = new IvParameterSpec(aesIv);
			// With NoPadding, each input given to this cipher must be a whole number of 16-byte
			// blocks.
			aesCipher  = Cipher.getInstance("AES/CBC/NoPadding");
			aesCipher.init(Cipher.ENCRYPT_MODE, aesKeySpec, ivSpec);

			// RSA public key: modulus and exponent
			String xn = "59dE8qLieItsH1WgjrcFRKj6eUWqi+bGLOX1HL3U3GhC/j0Qg90u3sG/1CUtwC5vOYvfDmFI6oSFXi5ELabWJmT2dKHzBJKa3k9ok+8t9ucRqMd6DZHJ2YCCLlDRKSKv6kDqnw4UwPdpOMXziC/AMj3Z/lUVX1G7WSHCAWKf1zNS1eLvqr+boEjXuBOitnZ/bDzPHrTOZz0Dew0uowxf/+sG+NCK3eQJVxqcaJ/vEHKIVd2M+5qL71yJQ+87X6oV3eaYvt3zWZYD6z5vYTcrtij2VZ9Zmni/UAaHqn9JdsBWLUEpVviYnhimNVvYFZeCXg/IdTQ+x4IRdiXNv5hEew==";
			String xe = "AQAB";

			byte[] modulus = Base64.decode(xn);
			byte[] exponent = Base64.decode(xe);

			// The signum of 1 makes both decoded byte arrays read as positive big-endian numbers,
			// even when their first byte has its top bit set.
			RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(new BigInteger(1, modulus),
					new BigInteger(1, exponent));

			rsaPublicKey = KeyFactory.getInstance("RSA").generatePublic(publicKeySpec);

			// Resolving this transformation, with its "None" mode name, relies on the provider
			// registered above.
			rsaCipher = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding");
			rsaCipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);
		}
		catch(NoSuchAlgorithmException e)
		{
			// Each setup failure is rethrown unchecked from the static initializer, so the class
			// fails to initialize rather than leaving its ciphers half built.
			throw new RuntimeException(e);
		}
		catch(InvalidKeySpecException e)
		{
			throw new RuntimeException(e);
		}
		catch(NoSuchPaddingException e)
		{
			throw new RuntimeException(e);
		}
		catch(InvalidKeyException e)
		{
			throw new RuntimeException(e);
		}
		catch(InvalidAlgorithmParameterException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static Cipher getAesCipher()
	{
		return aesCipher;
	}

	/** Encrypt the given key block using the public key */
	public static byte[] encryptRsa(byte[] keyBlock)
	{
        try
        {
            // Any failure, such as a key block too long for OAEP with SHA-1 under this modulus, is
            // rethrown unchecked.
            return rsaCipher.doFinal(keyBlock);
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
	}

	public static byte[] getAesKey()
	{
		return aesKey;
	}

	public static byte[] getAesIv()
	{
		return aesIv;
	}
}
