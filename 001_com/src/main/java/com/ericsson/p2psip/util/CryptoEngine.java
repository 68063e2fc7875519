/*
 * Declares an RSA signing and X.509 certificate API built on Bouncy Castle types: signing with an
 * instance key pair or a given private key, verifying signatures by key parameters, raw modulus
 * and exponent, or an encoded certificate, and parsing DER-encoded certificates. Every constructor
 * and method body here throws java.lang.Error as soon as it is called. So no instance can be
 * created, no static helper returns a value, and the declared SignatureException and IOException
 * are never how these calls fail. Because Error is unchecked and not a subclass of Exception,
 * catch blocks for Exception around these calls will not intercept it.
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
    /**
     * Distinguished-name text in comma-separated attribute form, as used for an X.509 subject.
     */
    private static final String certificateSubject = "CN=FI,O=ExampleOrg,OU=ExampleUnit";
    private static DERObjectIdentifier PUBLIC_KEY_ALGORITHM;
    private static DERObjectIdentifier SIGNATURE_ALGORITHM;
    /**
     * These constants record a 1024-bit key size, a prime-test certainty of 25 and the certificate
     * subject, but no working code here uses them.
     */
    private static final int keySize = 1024;
    private static final int RSA_CERTAINTY = 25;
    /**
     * Instance RSA key pair that getKeyPair, getPublicKey and getPrivateKey expose through their
     * signatures; since the constructor throws, no instance ever holds one.
     */
    private AsymmetricCipherKeyPair keyPair;

    public CryptoEngine() {
        // Throws unconditionally, so new CryptoEngine() never completes and the instance methods
        // below cannot be reached through a real object.
        throw new Error("Unresolved compilation problems: \n\tThe import java2 cannot be resolved\n\tThe import java2 cannot be resolved\n\tBigInteger cannot be resolved to a type\n\tBigInteger cannot be resolved\n\tSecureRandom cannot be resolved to a type\n\tThe method verifySignature(byte[], byte[], BigInteger, BigInteger) from the type CryptoEngine refers to the missing type BigInteger\n\tBigInteger cannot be resolved to a type\n\tBigInteger cannot be resolved to a type\n\tThe method verifySignature(byte[], byte[], BigInteger, BigInteger) from the type CryptoEngine refers to the missing type BigInteger\n\tThe method verifySignature(byte[], byte[], BigInteger, BigInteger) from the type CryptoEngine refers to the missing type BigInteger\n");
    }

    private static String getCalField(Calendar c, int field) {
        throw new Error("Unresolved compilation problem: \n");
    }

    private static String getDateString(boolean isEndDate) {
        throw new Error("Unresolved compilation problem: \n");
    }

    private static TBSCertificateStructure fillTBSCertificate(AsymmetricCipherKeyPair keyPair,
        AlgorithmIdentifier sigAlgId) {
        throw new Error("Unresolved compilation problem: \n");
    }

    public byte[] sign(byte[] message)
        throws SignatureException {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * Static variant that takes the private key as an argument instead of using an instance key
     * pair; it throws Error before doing any work.
     */
    public static byte[] signWithKey(byte[] message, RSAKeyParameters sk)
        throws SignatureException {
        throw new Error("Unresolved compilation problem: \n");
    }

    private AsymmetricCipherKeyPair generateKeyPair() {
        throw new Error("Unresolved compilation problems: \n\tBigInteger cannot be resolved to a type\n\tBigInteger cannot be resolved\n\tSecureRandom cannot be resolved to a type\n");
    }

    public byte[] generateSelfSignedX509Certificate()
        throws SignatureException {
        throw new Error("Unresolved compilation problem: \n");
    }

    public static boolean verify(byte[] data, byte[] signature,
        RSAKeyParameters pubKey) {
        throw new Error("Unresolved compilation problem: \n\tThe method verifySignature(byte[], byte[], BigInteger, BigInteger) from the type CryptoEngine refers to the missing type BigInteger\n");
    }

    /**
     * Of the verify variants, this one takes the raw RSA modulus and public exponent; like the
     * others, it throws Error rather than returning true or false.
     */
    public static boolean verifySignature(byte[] data,
        byte[] signature, BigInteger modulus, BigInteger publicExponent) {
        throw new Error("Unresolved compilation problems: \n\tBigInteger cannot be resolved to a type\n\tBigInteger cannot be resolved to a type\n");
    }

    /**
     * Takes the certificate as encoded bytes. Its declared SignatureException is never thrown,
     * because the body throws Error first.
     */
    public static boolean verifySignature(byte[] data,
        byte[] signature, byte[] x509Cert) throws SignatureException {
        throw new Error("Unresolved compilation problem: \n\tThe method verifySignature(byte[], byte[], BigInteger, BigInteger) from the type CryptoEngine refers to the missing type BigInteger\n");
    }

    public static RSAPublicKeyStructure
        getPublicKey(X509CertificateStructure x509Cert)
        throws IOException {
        throw new Error("Unresolved compilation problem: \n");
    }

    public static X509CertificateStructure
        parseAsn1(byte[] encodedData)
        throws IOException {
        throw new Error("Unresolved compilation problem: \n");
    }

    public static boolean verifyCertificate(byte[] encodedData)
        throws SignatureException {
        throw new Error("Unresolved compilation problem: \n\tThe method verifySignature(byte[], byte[], BigInteger, BigInteger) from the type CryptoEngine refers to the missing type BigInteger\n");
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
