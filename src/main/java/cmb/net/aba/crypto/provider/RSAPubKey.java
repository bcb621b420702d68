/*
 * Decodes X.509 DER bytes with the JDK's RSA KeyFactory and keeps the key's modulus, public
 * exponent and re-encoded bytes, which the getters return as stored.
 */
package cmb.net.aba.crypto.provider;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * An RSA public key read from its X.509 SubjectPublicKeyInfo DER bytes. The name says whose key
 * it is.
 */
public class RSAPubKey implements RSAPublicKey
{
	private BigInteger modulus;
	private BigInteger publicExponent;
	private byte encoded[];

	public RSAPubKey(byte encoded[], String name) throws GeneralSecurityException
	{
		// Bytes that aren't a valid RSA SubjectPublicKeyInfo make generatePublic throw
		// InvalidKeySpecException, a GeneralSecurityException, so the constructor fails before any
		// field is set.
		RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
		this.modulus = key.getModulus();
		this.publicExponent = key.getPublicExponent();
		this.encoded = key.getEncoded();
	}

	public BigInteger getModulus()
	{
		return modulus;
	}

	public BigInteger getPublicExponent()
	{
		return publicExponent;
	}

	public String getAlgorithm()
	{
		return "RSA";
	}

	public String getFormat()
	{
		return "X.509";
	}

	public byte[] getEncoded()
	{
		return encoded;
	}
}
