/*
 * Adapts the JDK's RSA/ECB/PKCS1Padding cipher to the Cipher type that Cipher.getInstance casts
 * to, passing init and doFinal through unchanged.
 */
package cmb.net.aba.crypto.provider;

import cmb.javax.crypto.Cipher;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;

/**
 * The provider's RSA cipher with PKCS#1 v1.5 padding: mode 1 with a private key pads the input as
 * block type 1 and raises it to the private exponent, mode 2 with a public key undoes that. The
 * JDK's RSA does the padding and the arithmetic.
 */
public class RSACipher extends Cipher
{
	private javax.crypto.Cipher rsa;

	public RSACipher() throws GeneralSecurityException
	{
		rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
	}

	public void init(int mode, Key key) throws InvalidKeyException
	{
		// The mode goes straight to the JDK, whose ENCRYPT_MODE and DECRYPT_MODE are 1 and 2;
		// calling doFinal before init throws IllegalStateException.
		rsa.init(mode, key);
	}

	public byte[] doFinal(byte input[]) throws GeneralSecurityException
	{
		return rsa.doFinal(input);
	}
}
