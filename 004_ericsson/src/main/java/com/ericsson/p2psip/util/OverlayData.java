/*
 * Holds the settings that identify an overlay: its ID bytes with their length, a hash algorithm
 * code with a length, and a P2P algorithm code. P2PEngineUtils.getOverlayData builds it from
 * configuration.
 */
package com.ericsson.p2psip.util;

public class OverlayData {
      private byte[] overlayID;

      /**
       * getOverlayData sets this to the byte length of the ID array; the setters let it drift from
       * the array, since neither is checked against the other.
       */
      private int overlayIDLength;

      private byte hashAlgorithm;

      /**
       * getOverlayData pairs hash code 1 with the value 20 here.
       */
      private int hashAlgorithmLength;

      private byte p2pAlgorithm;

    public OverlayData(byte[] overlayID, int overlayIDLength, byte hashAlgorithm,
                                       int hashAlgorithmLength, byte p2pAlgorithm) {
            // The array is stored by reference, so later changes to the caller's array show
            // through getOverlayID.
            this.overlayID = overlayID;
            this.overlayIDLength = overlayIDLength;
            this.hashAlgorithm = hashAlgorithm;
            this.hashAlgorithmLength = hashAlgorithmLength;
            this.p2pAlgorithm = p2pAlgorithm;
    }

    public byte[] getOverlayID() {
        return overlayID;
    }

      public void setOverlayID(byte[] overlayID) {
            this.overlayID = overlayID;
    }

      public int getOverlayIDLength() {
            return overlayIDLength;
    }

      public void setOverlayIDLength(int overlayIDLength) {
            this.overlayIDLength = overlayIDLength;
    }

      public byte getHashAlgorithm() {
            return hashAlgorithm;
    }

      public void setHashAlgorithm(byte hashAlgorithm) {
            this.hashAlgorithm = hashAlgorithm;
    }

      public int getHashAlgorithmLength() {
            return hashAlgorithmLength;
    }

      public void setHashAlgorithmLength(int hashAlgorithmLength) {
            this.hashAlgorithmLength = hashAlgorithmLength;
    }

      public byte getP2pAlgorithm() {
            return p2pAlgorithm;
    }

      public void setP2pAlgorithm(byte p2pAlgorithm) {
            this.p2pAlgorithm = p2pAlgorithm;
    }
}
