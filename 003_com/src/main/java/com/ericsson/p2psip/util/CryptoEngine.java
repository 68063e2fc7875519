/*
 * Wraps RSA key generation, SHA-1 with PKCS#1 v1.5 signing and verification, and creation and
 * checking of self-signed X.509 certificates on top of the Bouncy Castle low-level API. Each
 * instance creates one 2048-bit key pair in its constructor and keeps it. The instance methods
 * sign and build certificates with that pair, while the static methods work from keys or encoded
 * certificates given by the caller. Certificate generation fills a TBS structure, DER-encodes it,
 * signs those bytes and wraps structure, algorithm and signature into one sequence. Verification
 * parses that sequence back, pulls out modulus and exponent, and repeats the digest comparison.
 */
package com.ericsson.p2psip.util;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Calendar;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;

import com.ericsson.p2psip.logger.P2pSipLogger;

/**
 * Encapsulation of cryptographic functionality
 * 
 * 
 */
public class CryptoEngine {
  /**
   * Used as both issuer and subject, which is what makes the generated certificate self-signed.
   */
  private static final String DISTINGUISHED_NAME = "CN=FI,O=ExampleOrg,OU=ExampleUnit";

  /**
   * Both identifiers are built in the static block below; if construction throws, the exception is
   * only logged and the fields stay null.
   */
  private static DERObjectIdentifier PUBLIC_KEY_ALGORITHM;

  private static DERObjectIdentifier SIGNATURE_ALGORITHM;

  static {
    try {
      PUBLIC_KEY_ALGORITHM = new DERObjectIdentifier("1.2.840.113549.1.1.1");
      SIGNATURE_ALGORITHM = new DERObjectIdentifier("1.2.840.113549.1.1.5");
    } catch (Exception ex) {
      P2pSipLogger logger = P2pSipLogger.getInstance("CryptoEngine");
      logger.log("CryptoEngine: " + ex.toString(), 1);

    }
  }

  /**
   * Key size in bits; with it each signature is 256 bytes long, the size of the modulus.
   */
  private static final int RSA_KEY_LENGTH = 2048;
  /**
   * Certainty handed to the key generator for its prime tests.
   */
  private static final int RSA_CERTAINTY = 25;

  /**
   * The pair made at construction; every instance method that signs or hands out a key reads it.
   */
  private AsymmetricCipherKeyPair keyPair;

  public CryptoEngine() {
    this.keyPair = generateKeyPair();
  }

  /**
   * Turns one calendar field into a string, prefixing a zero below ten, so 7 becomes 07 and 12
   * stays 12.
   */
  private static String getCalField(Calendar cal, int field) {
    int l = cal.get(field);
    if (l < 10) {
      return "0" + l;
    } else {
      return Integer.toString(l);
    }
  }

  /**
   * The start date is the current time and the end date is the last second that UTCTime can hold.
   * Calendar.MONTH counts from zero, so one is added to it. The year is cut to two digits, as
   * UTCTime expects.
   */
  private static String getDateString(boolean isEndDate) {
    Calendar cal = Calendar.getInstance();
    int year = cal.get(Calendar.YEAR);
    if (isEndDate) {
      // UTCTime holds years up to 2049 only.
      return "491231235959Z";
    }
    // The year keeps only its last two digits, padded, so a year whose remainder mod 100 is 5
    // yields 05.
    String yearString = String.format("%02d", year % 100);
    // Fields are joined in UTCTime order YYMMDDhhmmss followed by Z; Calendar.MONTH 0 becomes 01.
    return yearString + String.format("%02d", cal.get(Calendar.MONTH) + 1)
        + getCalField(cal, Calendar.DATE)
        + getCalField(cal, Calendar.HOUR_OF_DAY) + getCalField(cal, Calendar.MINUTE)
        + getCalField(cal, Calendar.SECOND) + "Z";
  }

  /**
   * Builds the to-be-signed part of a version 3 certificate for the given key pair: fixed serial
   * 1, the signature algorithm passed in, identical issuer and subject, validity from now to the
   * UTCTime limit, and the RSA public key. Any exception returns null instead, which the caller
   * then hits when encoding and reports as a CryptoEngineException.
   */
  private static TBSCertificateStructure fillTBSCertificate(
      AsymmetricCipherKeyPair keyPair, AlgorithmIdentifier sigAlgId) {
    // Version 3: the generator writes the version field (2) itself
    V3TBSCertificateGenerator tmpTbsCertStruct = new V3TBSCertificateGenerator();

    // Serial number
    DERInteger bInt = new DERInteger(1);
    tmpTbsCertStruct.setSerialNumber(bInt);

    // Signature
    tmpTbsCertStruct.setSignature(sigAlgId);

    // Issuer
    X509Name x509Name;
    ASN1EncodableVector vector;

    // Validity
    String date1 = getDateString(false);
    String date2 = getDateString(true);

    try {
      x509Name = new X509Name(DISTINGUISHED_NAME);
      tmpTbsCertStruct.setIssuer(x509Name);

      tmpTbsCertStruct.setStartDate(new DERUTCTime(date1));
      tmpTbsCertStruct.setEndDate(new DERUTCTime(date2));
      tmpTbsCertStruct.setSubject(x509Name);

      // Subject Public Key Info
      vector = new ASN1EncodableVector();
      RSAKeyParameters pk = (RSAKeyParameters) (keyPair.getPublic());
      // The public key is written as a sequence of modulus then exponent; getPublicKey reads it
      // back in that same layout through RSAPublicKeyStructure.
      vector.add(new DERInteger(pk.getModulus()));
      vector.add(new DERInteger(pk.getExponent()));
      AlgorithmIdentifier algId = new AlgorithmIdentifier(PUBLIC_KEY_ALGORITHM);
      tmpTbsCertStruct.setSubjectPublicKeyInfo(new SubjectPublicKeyInfo(algId, new DERSequence(
          vector)));

      return tmpTbsCertStruct.generateTBSCertificate();
    } catch (Exception e) {
      return null;
    }

  }

  /**
   * 
   * @param data
   * @return byte[]
   * @throws CryptoEngineException
   */
  public byte[] calculateSignature(byte[] data) throws CryptoEngineException {
    // Signs with the private half of this instance's own key pair.
    return calculateSignature(data, (RSAKeyParameters) keyPair.getPrivate());
  }

  /**
   * 
   * @param data
   * @param privateKeyParams
   * @return byte[]
   * @throws CryptoEngineException
   */
  public static byte[] calculateSignature(byte[] data, RSAKeyParameters privateKeyParams)
      throws CryptoEngineException {
    // Hashes the data with SHA-1 into 20 bytes, wraps the digest in a DER DigestInfo that names
    // SHA-1, and runs it through PKCS#1 v1.5 padding with the private RSA key; the result is as
    // long as the modulus. Any failure, including a null data array, is rethrown as
    // CryptoEngineException carrying the original message.
    try {
      Digest dig = new SHA1Digest();
      dig.update(data, 0, data.length);
      byte[] dg = new byte[dig.getDigestSize()];
      dig.doFinal(dg, 0);
      PKCS1Encoding pkcs1sig = new PKCS1Encoding(new RSABlindedEngine());
      // Without an explicit random source, ParametersWithRandom makes Bouncy Castle supply a
      // default SecureRandom for blinding and padding.
      pkcs1sig.init(true, new ParametersWithRandom(privateKeyParams));
      DigestInfo digI = new DigestInfo(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1), dg);
      byte[] encodedDigestInfo = digI.getEncoded(ASN1Encodable.DER);
      return pkcs1sig.processBlock(encodedDigestInfo, 0, encodedDigestInfo.length);
    } catch (Exception ex) {
      throw new CryptoEngineException("Crypto engine error: " + ex.toString());
    }

  }

  /**
   * 
   * @return AsymmetricCipherKeyPair
   */
  private AsymmetricCipherKeyPair generateKeyPair() {
    // generate the RSA key pair
    RSAKeyPairGenerator kpGen = new RSAKeyPairGenerator();

    // Public exponent 65537, with a new SecureRandom for every call.
    kpGen.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(),
        RSA_KEY_LENGTH, RSA_CERTAINTY));

    return kpGen.generateKeyPair();
  }

  /**
   * 
   * @return byte[]
   * @throws CryptoEngineException
   */
  public byte[] generateSelfSignedX509Certificate() throws CryptoEngineException {
    try {
      AlgorithmIdentifier algId;

      // The same identifier goes both inside the TBS structure and beside the signature in the
      // outer sequence.
      algId = new AlgorithmIdentifier(SIGNATURE_ALGORITHM);

      TBSCertificateStructure tbsCertStruct = fillTBSCertificate(keyPair, algId);

      byte[] tbsCertStrBytes = tbsCertStruct.getEncoded(ASN1Encodable.DER);
      // Signing must come after the TBS part is encoded, since the signature covers exactly these
      // DER bytes.
      byte[] sig = calculateSignature(tbsCertStrBytes);

      // create the certificate - version 3
      ASN1EncodableVector v = new ASN1EncodableVector();
      // Certificate layout: TBS structure, signature algorithm, then the signature as a bit
      // string, all in one DER sequence.
      v.add(tbsCertStruct);
      v.add(algId);
      v.add(new DERBitString(sig));

      return new DERSequence(v).getEncoded(ASN1Encodable.DER);
    } catch (Exception ex) {
      throw new CryptoEngineException("Can't generate self-signed X509 certificate: "
          + ex.toString());
    }
  }

  /**
   * 
   * @param data
   * @param signature
   * @param pubKey
   * @return boolean
   */
  public static boolean verifySignature(byte[] data, byte[] signature, RSAKeyParameters pubKey) {
    return verifySignature(data, signature, pubKey.getModulus(), pubKey.getExponent());
  }

  /**
   * 
   * @param data
   * @param signature
   * @param modulus
   * @param publicExponent
   * @return boolean
   */
  public static boolean verifySignature(byte[] data, byte[] signature, BigInteger modulus,
      BigInteger publicExponent) {
    // The digest is computed outside the try block, so a null data array throws rather than
    // returning false.
    Digest dig = new SHA1Digest();
    dig.update(data, 0, data.length);
    byte[] dg = new byte[dig.getDigestSize()];
    dig.doFinal(dg, 0);
    PKCS1Encoding pkcs1sig = new PKCS1Encoding(new RSABlindedEngine());
    RSAKeyParameters rsaKey = new RSAKeyParameters(false, modulus, publicExponent);
    // In the public-key direction, processBlock below undoes the RSA operation and strips the
    // PKCS#1 padding, leaving the DigestInfo the signer encoded.
    pkcs1sig.init(false, rsaKey);
    DigestInfo digI = new DigestInfo(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1), dg);
    try {
      byte[] encodedDigestInfo = digI.getEncoded(ASN1Encodable.DER);
      byte[] decoded = pkcs1sig.processBlock(signature, 0, signature.length);
      // Valid only when the recovered DigestInfo matches the locally built one byte for byte; a
      // padding error throws and yields false.
      return java.util.Arrays.equals(decoded, encodedDigestInfo);
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * 
   * @param data
   * @param signature
   * @param x509Cert
   * @return boolean
   * @throws CryptoEngineException
   */
  public static boolean verifySignature(byte[] data, byte[] signature, byte[] x509Cert)
      throws CryptoEngineException {
    // Takes the public key from the given certificate and delegates; a null certificate or any
    // parse error ends up as CryptoEngineException.
    try {
      X509CertificateStructure strX509Cert = getX509CertificateStructure(x509Cert);
      RSAPublicKeyStructure pubKey = getPublicKey(strX509Cert);
      return CryptoEngine.verifySignature(data, signature, pubKey.getModulus(), pubKey
          .getPublicExponent());
    } catch (Exception ex) {
      throw new CryptoEngineException("Crypto engine error: " + ex.toString());
    }

  }

  /**
   * 
   * @param x509Cert
   * @return the RSA public key of the certificate
   * @throws IOException
   */
  public static RSAPublicKeyStructure getPublicKey(X509CertificateStructure x509Cert)
      throws IOException {
    TBSCertificateStructure tbs = x509Cert.getTBSCertificate();
    SubjectPublicKeyInfo pi = tbs.getSubjectPublicKeyInfo();
    // Expects the key bits to hold a sequence of modulus and exponent, the form fillTBSCertificate
    // writes; other key encodings fail the cast.
    return new RSAPublicKeyStructure((ASN1Sequence) (pi.getPublicKey()));
  }

  /**
   * 
   * @param encCert
   * @return the parsed certificate, or null if encCert is null
   * @throws IOException
   */
  public static X509CertificateStructure getX509CertificateStructure(byte[] encCert)
      throws IOException {
    if (encCert == null) {
      return null;
    }
    // Only the first ASN.1 object is read, so trailing bytes are ignored, and a non-sequence
    // object fails the cast below.
    ASN1InputStream asIn = new ASN1InputStream(encCert);
    DERObject dO = asIn.readObject();

    return new X509CertificateStructure((ASN1Sequence) (dO));
  }

  /**
   * 
   * @param encCert
   * @return boolean
   * @throws CryptoEngineException
   */
  public static boolean verifySelfSignedCertificate(byte[] encCert) throws CryptoEngineException {
    try {
      X509CertificateStructure x509Cert = getX509CertificateStructure(encCert);

      // The TBS part is re-encoded in DER to rebuild the exact bytes that were signed.
      byte[] data = x509Cert.getTBSCertificate().getEncoded(ASN1Encodable.DER);
      byte[] signature = x509Cert.getSignature().getBytes();

      // The key comes from the same certificate, so success shows only that the certificate was
      // signed with its own key.
      RSAPublicKeyStructure pubKey = getPublicKey(x509Cert);
      return verifySignature(data, signature, pubKey.getModulus(), pubKey.getPublicExponent());
    } catch (Exception ex) {
      throw new CryptoEngineException("Can't verify certificate: " + ex.toString());
    }
  }

  /**
   * 
   * @return AsymmetricCipherKeyPair
   */
  public AsymmetricCipherKeyPair getKeyPair() {
    return keyPair;
  }

  /**
   * 
   * @return RSAKeyParameters
   */
  public RSAKeyParameters getPublicKey() {
    return (RSAKeyParameters) (keyPair.getPublic());
  }

  /**
   * 
   * @return RSAKeyParameters
   */
  public RSAKeyParameters getPrivateKey() {
    return (RSAKeyParameters) (keyPair.getPrivate());
  }
}
