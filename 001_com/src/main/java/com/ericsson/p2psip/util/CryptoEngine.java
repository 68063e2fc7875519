package com.ericsson.p2psip.util;

import java.io.IOException;
import java.util.Calendar;

import org.bouncycastle.asn1.A.Y;
import org.bouncycastle.asn1.A.ak;
import org.bouncycastle.asn1.aj;
import org.bouncycastle.crypto.b_2;

import unnamed.BigInteger;

/**
 * Every constructor and method here throws an Error as soon as it is called, so no instance can be
 * built and none of its signing or verification operations return.
 */
public class CryptoEngine {
    private static final String certificateSubject = "CN=FI,O=ExampleOrg,OU=ExampleUnit";
    private static aj caCertificate;
    private static aj userCertificate;
    /**
     * These constants record a 1024-bit key size, a 25-year validity period and the certificate
     * subject, but no working code here uses them.
     */
    private static final int keySize = 1024;
    private static final int validityYears = 25;
    private b_2 engine;

    public CryptoEngine() {
        throw new Error("Unresolved compilation problems: \n\tThe import java2 cannot be resolved\n\tThe import java2 cannot be resolved\n\tBigInteger cannot be resolved to a type\n\tBigInteger cannot be resolved\n\tSecureRandom cannot be resolved to a type\n\tThe method verifySignature(byte[], byte[], BigInteger, BigInteger) from the type CryptoEngine refers to the missing type BigInteger\n\tBigInteger cannot be resolved to a type\n\tBigInteger cannot be resolved to a type\n\tThe method verifySignature(byte[], byte[], BigInteger, BigInteger) from the type CryptoEngine refers to the missing type BigInteger\n\tThe method verifySignature(byte[], byte[], BigInteger, BigInteger) from the type CryptoEngine refers to the missing type BigInteger\n");
    }

    private static String formatCalendar(Calendar c, int radix) {
        throw new Error("Unresolved compilation problem: \n");
    }

    private static String formatFlag(boolean bool) {
        throw new Error("Unresolved compilation problem: \n");
    }

    private static Y buildParams(b_2 engine,
        org.bouncycastle.asn1.A.b_2 pp) {
        throw new Error("Unresolved compilation problem: \n");
    }

    public byte[] sign(byte[] message)
        throws SignatureException {
        throw new Error("Unresolved compilation problem: \n");
    }

    public static byte[] signWithKey(byte[] message, org.bouncycastle.crypto.j.Y sk)
        throws SignatureException {
        throw new Error("Unresolved compilation problem: \n");
    }

    private b_2 createEngine() {
        throw new Error("Unresolved compilation problems: \n\tBigInteger cannot be resolved to a type\n\tBigInteger cannot be resolved\n\tSecureRandom cannot be resolved to a type\n");
    }

    public byte[] getSignature()
        throws SignatureException {
        throw new Error("Unresolved compilation problem: \n");
    }

    public static boolean verify(byte[] data, byte[] signature,
        org.bouncycastle.crypto.j.Y csk) {
        throw new Error("Unresolved compilation problem: \n\tThe method verifySignature(byte[], byte[], BigInteger, BigInteger) from the type CryptoEngine refers to the missing type BigInteger\n");
    }

    /**
     * Callers should treat any call to this class as throwing Error, which is not a
     * SignatureException, so catch blocks written for SignatureException do not catch it.
     */
    public static boolean verifySignature(byte[] data,
        byte[] signature, BigInteger g, BigInteger p) {
        throw new Error("Unresolved compilation problems: \n\tBigInteger cannot be resolved to a type\n\tBigInteger cannot be resolved to a type\n");
    }

    public static boolean verifyWithEncodedKey(byte[] data,
        byte[] signature, byte[] key) throws SignatureException {
        throw new Error("Unresolved compilation problem: \n\tThe method verifySignature(byte[], byte[], BigInteger, BigInteger) from the type CryptoEngine refers to the missing type BigInteger\n");
    }

    public static org.bouncycastle.asn1.A.O
        encodeAsn1(ak obj)
        throws IOException {
        throw new Error("Unresolved compilation problem: \n");
    }

    public static ak
        parseAsn1(byte[] encodedData)
        throws IOException {
        throw new Error("Unresolved compilation problem: \n");
    }

    public static boolean verifyCertificate(byte[] encodedData)
        throws SignatureException {
        throw new Error("Unresolved compilation problem: \n\tThe method verifySignature(byte[], byte[], BigInteger, BigInteger) from the type CryptoEngine refers to the missing type BigInteger\n");
    }

    public b_2 getEngine() {
        throw new Error("Unresolved compilation problem: \n");
    }

    public org.bouncycastle.crypto.j.Y getPublicKey() {
        throw new Error("Unresolved compilation problem: \n");
    }

    public org.bouncycastle.crypto.j.Y getPrivateKey() {
        throw new Error("Unresolved compilation problem: \n");
    }
}
