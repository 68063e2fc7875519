/*
 * Declares signing, signature verification, key-pair generation, self-signed certificate creation
 * and certificate parsing around Bouncy Castle types, but every constructor and method body throws
 * java.lang.Error unconditionally, so no call returns a value. Because the constructor throws, no
 * instance can be created, and a subclass would fail in its super() call, so the instance methods
 * and the keyPair field cannot be reached on a live object. Error is not a subclass of Exception,
 * so a catch of CryptoEngineException or IOException around these calls will not intercept what
 * they throw.
 */
package com.ericsson.p2psip.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Calendar;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.RSAKeyParameters;

public class CryptoEngine {

	private static final String DISTINGUISHED_NAME = "CN=FI,O=ExampleOrg,OU=ExampleLab";
	private static DERObjectIdentifier PUBLIC_KEY_ALGORITHM;
	private static DERObjectIdentifier SIGNATURE_ALGORITHM;
	private static final int RSA_KEY_LENGTH = 1024;
	private static final int RSA_CERTAINTY = 25;
	private AsymmetricCipherKeyPair keyPair;

	/**
	 * Every construction attempt ends here with an Error, so calculateSignature(byte[]),
	 * generateSelfSignedX509Certificate, getKeyPair, getPublicKey() and getPrivateKey have no
	 * object to run on.
	 */
	public CryptoEngine() {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tThe import java2 cannot be resolved\n"
				+ "\tThe import java2 cannot be resolved\n"
				+ "\tBigInteger cannot be resolved to a type\n"
				+ "\tBigInteger cannot be resolved\n"
				+ "\tSecureRandom cannot be resolved to a type\n"
				+ "\tThe method verifySignature(byte[], byte[], BigInteger, BigInteger) from the type CryptoEngine refers to the missing type BigInteger\n"
				+ "\tBigInteger cannot be resolved to a type\n"
				+ "\tBigInteger cannot be resolved to a type\n"
				+ "\tThe method verifySignature(byte[], byte[], BigInteger, BigInteger) from the type CryptoEngine refers to the missing type BigInteger\n"
				+ "\tThe method verifySignature(byte[], byte[], BigInteger, BigInteger) from the type CryptoEngine refers to the missing type BigInteger\n");
	}

	private static String getCalField(Calendar calendar, int field) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private static String getDateString(boolean isEndDate) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private static TBSCertificateStructure fillTBSCertificate(
			AsymmetricCipherKeyPair keyPair, AlgorithmIdentifier sigAlgId) {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Instance form of signing; like the static overload below, it throws Error rather than the
	 * declared CryptoEngineException.
	 */
	public byte[] calculateSignature(byte[] body)
			throws CryptoEngineException {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Static overload that takes the private key as a parameter instead of reading it from an
	 * instance.
	 */
	public static byte[] calculateSignature(byte[] body,
			RSAKeyParameters privateKey) throws CryptoEngineException {
		throw new Error("Unresolved compilation problem: \n");
	}

	private AsymmetricCipherKeyPair generateKeyPair() {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tBigInteger cannot be resolved to a type\n"
				+ "\tBigInteger cannot be resolved\n"
				+ "\tSecureRandom cannot be resolved to a type\n");
	}

	public byte[] generateSelfSignedX509Certificate()
			throws CryptoEngineException {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * The three verifySignature overloads take the key as RSAKeyParameters, as a BigInteger
	 * modulus and exponent, or as encoded certificate bytes; each throws Error before any check,
	 * so none returns true or false.
	 */
	public static boolean verifySignature(byte[] body, byte[] signature,
			RSAKeyParameters publicKey) {
		throw new Error(
				"Unresolved compilation problem: \n"
						+ "\tThe method verifySignature(byte[], byte[], BigInteger, BigInteger) from the type CryptoEngine refers to the missing type BigInteger\n");
	}

	public static boolean verifySignature(byte[] body, byte[] signature,
			BigInteger modulus, BigInteger exponent) {
		throw new Error("Unresolved compilation problems: \n"
				+ "\tBigInteger cannot be resolved to a type\n"
				+ "\tBigInteger cannot be resolved to a type\n");
	}

	public static boolean verifySignature(byte[] body, byte[] signature,
			byte[] senderCertificate) throws CryptoEngineException {
		throw new Error(
				"Unresolved compilation problem: \n"
						+ "\tThe method verifySignature(byte[], byte[], BigInteger, BigInteger) from the type CryptoEngine refers to the missing type BigInteger\n");
	}

	/**
	 * Both certificate helpers declare IOException, but what a caller actually receives is an
	 * Error.
	 */
	public static RSAPublicKeyStructure getPublicKey(
			X509CertificateStructure x509CertificateStructure) throws IOException {
		throw new Error("Unresolved compilation problem: \n");
	}

	public static X509CertificateStructure getX509CertificateStructure(
			byte[] certificateBytes) throws IOException {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Declares CryptoEngineException, yet throws Error on every call.
	 */
	public static boolean verifySelfSignedCertificate(
			byte[] selfSignedCert) throws CryptoEngineException {
		throw new Error(
				"Unresolved compilation problem: \n"
						+ "\tThe method verifySignature(byte[], byte[], BigInteger, BigInteger) from the type CryptoEngine refers to the missing type BigInteger\n");
	}

	public AsymmetricCipherKeyPair getKeyPair() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public RSAKeyParameters getPublicKey() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public RSAKeyParameters getPrivateKey() {
		throw new Error("Unresolved compilation problem: \n");
	}
}
