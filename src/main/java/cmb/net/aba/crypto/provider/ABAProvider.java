/*
 * Registers, under the name ABA, the classes the JCA builds by name for its SHA1 message digest
 * and RSA cipher.
 */
package cmb.net.aba.crypto.provider;

import java.security.Provider;

/**
 * The "ABA" provider that SHA1withRSA takes its SHA1 digest and RSA cipher from.
 */
public class ABAProvider extends Provider
{
	public ABAProvider()
	{
		super("ABA", 1.0, "ABA provider: SHA1 digest, RSA cipher");
		put("MessageDigest.SHA1", "cmb.net.aba.crypto.provider.SHA1Digest");
		put("Cipher.RSA", "cmb.net.aba.crypto.provider.RSACipher");
	}
}
