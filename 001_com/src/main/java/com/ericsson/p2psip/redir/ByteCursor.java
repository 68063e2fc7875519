package com.ericsson.p2psip.redir;

/**
 * This class is used to maintain a cursor object in a byte array.  
 */
public class ByteCursor
{
  /** Byte array containing data before parsing */
  private byte[] data;

  /** Offset pointing to starting position for next buffered block */
  private int offset;

  
  /**
   * Constructor by a given array of bytes and the offset.
   *
   * @param data   The array holding bytes to be parsed.
   * @param offset The position of cursor.
   */
  public ByteCursor(byte[] data, int offset)
  {
    // The offset is stored unchecked; it may point past the end of data.
    this.data = data;
    this.offset = offset;
  }

  /**
   * Constructor by a given array of bytes.
   *
   * @param data   The array holding bytes to be parsed.
   */
  public ByteCursor(byte[] data)
  {
    this.data = data;
    this.offset = 0;
  }

  /**
   * Getter for data.
   *
   * @return   The data held in byte[] at this moment.
   */
  public byte[] getData()
  {
    return data;
  }

  /**
   * Getter for offset.
   *
   * @return   The offset records the position of cursor to parse data.
   */
  public int getOffset()
  {
    return offset;
  }

  /**
   * Setter for offset.
   *
   * @param offset  The new position of the cursor.
   */
  public void setOffset(int offset)
  {
    // No bounds check is done here; whoever reads the bytes has to check the offset against the
    // data length.
    this.offset = offset;
  }

  /**
   * Setter for data.
   *
   * @param data  Change with new data to be parsed.
   */
  public void setData(byte[] data)
  {
    // Replacing the data leaves the offset unchanged, so callers must reset it if the new array is
    // parsed from its start.
    this.data = data;
  }
}
