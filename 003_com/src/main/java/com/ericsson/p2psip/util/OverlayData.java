package com.ericsson.p2psip.util;

/**
 * This class is a container for a P2P Overlay data.
 */
public class OverlayData {

  /**
   * Identifies the Overlay.
   */
  private byte[] overlayID;

  /**
   * Total overlayID length in bytes.
   */
  private int overlayIDLength;

  /**
   * The hash algorithm currently in use in the P2P overlay.
   */
  private byte hashAlgorithm;

  /**
   * Total length of the hash.
   */
  private int hashAlgorithmLength;

  /**
   * Identifies the P2P overlay algorithm.
   */
  private byte p2pAlgorithm;

  /**
   * Constructor.
   * 
   * @param id
   *          Identifies the Overlay.
   * @param idLen
   *          Total overlayID length in bytes.
   * @param alg
   *          The hash algorithm currently in use in the P2P overlay.
   * @param algLen
   *          Total length of the hash.
   * @param p2pAlg
   *          Identifies the P2P overlay algorithm.
   */
  public OverlayData(byte[] id, int idLen, byte alg, int algLen, byte p2pAlg) {
    // The array is stored, not copied, so a caller changing it also changes this object's overlay
    // ID.
    overlayID = id;
    overlayIDLength = idLen;
    hashAlgorithm = alg;
    hashAlgorithmLength = algLen;
    p2pAlgorithm = p2pAlg;
  }

  /**
   * Gets the overlay ID.
   * 
   * @return Overlay ID.
   */
  public byte[] getOverlayID() {
    // Returns the stored array itself, so callers must not modify it.
    return overlayID;
  }

  /**
   * Sets the the Overlay ID.
   * 
   * @param overlayID
   */
  public void setOverlayID(byte[] overlayID) {
    this.overlayID = overlayID;
  }

  /**
   * Gets the length of the overlay ID.
   * 
   * @return Length of the overlay ID.
   */
  public int getOverlayIDLength() {
    return overlayIDLength;
  }

  /**
   * Sets the length of the overlay ID.
   * 
   * @param overlayIDLength
   */
  public void setOverlayIDLength(int overlayIDLength) {
    // Nothing keeps this in step with overlayID.length, so callers must update both together.
    this.overlayIDLength = overlayIDLength;
  }

  /**
   * Gets the hash algorithm.
   * 
   * @return Hash algorithm (byte)
   */
  public byte getHashAlgorithm() {
    return hashAlgorithm;
  }

  /**
   * Sets the hash algorithm.
   * 
   * @param hashAlgorithm
   */
  public void setHashAlgorithm(byte hashAlgorithm) {
    this.hashAlgorithm = hashAlgorithm;
  }

  /**
   * Gets the total length of the hash.
   * 
   * @return Total length of the hash.
   */
  public int getHashAlgorithmLength() {
    return hashAlgorithmLength;
  }

  /**
   * Sets the total length of the hash.
   * 
   * @param hashAlgorithmLength
   */
  public void setHashAlgorithmLength(int hashAlgorithmLength) {
    this.hashAlgorithmLength = hashAlgorithmLength;
  }

  /**
   * Gets the P2P overlay algorithm.
   * 
   * @return P2P overlay algorithm (byte)
   */
  public byte getP2pAlgorithm() {
    return p2pAlgorithm;
  }

  /**
   * Sets the P2P overlay algorithm.
   * 
   * @param algorithm
   */
  public void setP2pAlgorithm(byte algorithm) {
    this.p2pAlgorithm = algorithm;
  }
}
