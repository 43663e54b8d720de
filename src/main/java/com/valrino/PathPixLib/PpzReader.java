/*
 * Reads a pix file: the whole stream is loaded into memory and a PixFileHeader is parsed from its
 * front. The remaining bytes are then served through big-endian reads on a DataInputStream over
 * that array. Errors are not thrown; they set a message and a failed flag. Once failed is set,
 * readByte, readShort, readInt and readFloat return 0 without touching the stream. close clears
 * the data, the stream and the error state, and open and load both call it first, so one reader
 * can be reused across files.
 */
package com.valrino.PathPixLib;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class PpzReader {
  /**
   * The constant's name becomes the text of errorMessage.
   */
  private static enum ReaderError {
    NO_ERROR,
    FILE_DOES_NOT_EXIST,
    NOT_A_FILE,
    CANNOT_READ_HEADER,
    FILE_SHORTER_THAN_HEADER,
    NO_INPUT_STREAM,
    INCORRECT_DATA_SIZE,
    CANNOT_READ_CHECKSUM,
    NEGATIVE_DATA_SIZE,
    CANNOT_READ_DATA,
    INCORRECT_CHECKSUM,
    READBYTE_FAILED,
    READBUFFER_FAILED,
    SKIPBYTES_FAILED,
    READSHORT_FAILED,
    READINT_FAILED,
    READFLOAT_FAILED
  }

  private String errorMessage = "";
  /**
   * Stays set once true, because setError only ORs into it; only close clears it.
   */
  private boolean failed;

  private PixFileHeader header;
  private DataInputStream stream;
  private byte[] data;

  public PpzReader() {
    super();
    header = new PixFileHeader();
  }

  private final void setError(ReaderError err) {
    errorMessage = err.name();
    // Passing NO_ERROR replaces the message but never clears an earlier failure.
    failed = failed | (err != ReaderError.NO_ERROR);
  }

  private final void setError(ReaderError err, String s) {
    errorMessage = err.name() + "; " + s;
    failed = failed | (err != ReaderError.NO_ERROR);
  }

  public final int byteAt(int idx) {
    // Reads by absolute index into the whole file, header included, independent of the stream
    // position. It returns 0 to 255, so byte -1 gives 255. An out-of-range index or missing data
    // also gives 0.
    return ((data != null) && (idx >= 0) && (idx < data.length)) ? (int)data[idx] & 255 : 0;
  }

  /**
   * Does not check failed first. It returns the number of bytes actually read, or -1 with no
   * stream or at end of data; a short read is recorded as an error but its count is still
   * returned.
   */
  public final int readBytes(byte[] buffer, int offset, int count) {
    Integer size = -1;
    try {
      size = stream != null ? stream.read(buffer, offset, count) : null;
      if (size == null) {
        setError(ReaderError.READBUFFER_FAILED, "expected " + count + " bytes, received -1");
      } else if (size != count) {
        setError(ReaderError.READBUFFER_FAILED, "expected " + count + " bytes, received " + size);
      }
    } catch (IOException e) {
      setError(ReaderError.READBUFFER_FAILED);
    }

    return size != null ? size : -1;
  }

  public final boolean isFailed() {
    return failed;
  }

  public final boolean open(File file) {
    // Resets the previous file first. If the path does not exist or is not a regular file, the
    // reader is left closed.
    close();
    boolean retval;
    if (!file.exists()) {
      setError(ReaderError.FILE_DOES_NOT_EXIST);
      retval = false;
    } else if (!file.isFile()) {
      setError(ReaderError.NOT_A_FILE);
      retval = false;
    } else {
      FileInputStream fis;
      try {
        fis = new FileInputStream(file);
      } catch (FileNotFoundException e) {
        setError(ReaderError.NO_INPUT_STREAM);
        return false;
      }

      return load(fis);
    }
    return retval;
  }

  public final boolean load(InputStream is) {
    try {
      boolean retval = false;
      close();
      byte[] dt;
      try {
        // Reads the whole stream into an array; the finally block closes the input even when
        // reading throws.
        dt = kotlin.io.ByteStreamsKt.readBytes(is);
      } finally {
        is.close();
      }
      this.data = dt;
      stream = new DataInputStream(new ByteArrayInputStream(data));
      // The header reader is given this reader, and the message built below includes any error it
      // recorded along the way.
      header = PixFileHeader.FACTORY.read(this);
      boolean hdrError = header.hasErrorFlag();
      if (hdrError) {
        setError(ReaderError.CANNOT_READ_HEADER, errorMessage + "; BHError: " + header.getErrorMessage());
      }

      if (!hdrError && getDataSize() < 0) {
        hdrError = true;
        setError(ReaderError.NEGATIVE_DATA_SIZE);
      }

      if (!hdrError) {
        // The bytes after the header must equal the declared data size exactly. For example, with
        // a 20-byte header and a declared size of 100, a 120-byte file passes, while a 121-byte
        // file fails with "expected 100 bytes, received 101 bytes".
        int usableLen = data.length - PixFileHeader.FACTORY.headerSize(this.getHeaderVersion());
        if (usableLen != getDataSize()) {
          hdrError = true;
          setError(ReaderError.CANNOT_READ_DATA, "expected " + getDataSize() + " bytes, received " + usableLen + " bytes");
        }
      }

      // True only when all three header checks pass. The data and stream stay loaded either way.
      return hdrError ? retval : true;
    } catch (IOException e) {
      // An IOException from reading or closing the input is rethrown unchecked rather than turned
      // into a reader error.
      throw sneakyThrow(e);
    }
  }

  /**
   * Does not check failed first. At the end of the data it can skip fewer than n bytes, and it
   * returns the count actually skipped.
   */
  public final int skipBytes(int n) {
    Integer count = -1;
    try {
      count = stream != null ? stream.skipBytes(n) : null;
    } catch (IOException e) {
      setError(ReaderError.SKIPBYTES_FAILED);
    }
    return count != null ? count : -1;
  }

  public final String getMarker() {
    return header.getMarker();
  }

  public final int getHeaderVersion() {
    return header.getHeaderVersion();
  }

  public final int getVersion() {
    return header.getDataVersion();
  }

  public final int getDataSize() {
    return header.getDataSize();
  }

  public final int getHeaderSize() {
    return PixFileHeader.FACTORY.headerSize(getHeaderVersion());
  }

  public final boolean isClosed() {
    return this.data == null || this.stream == null;
  }

  public final byte readByte() {
    Byte result = 0;
    // After a failure this returns 0 and does not advance the stream. Reading past the end raises
    // EOFException, which sets READBYTE_FAILED.
    if (!failed) {
      try {
        result = stream != null ? stream.readByte() : null;
      } catch (IOException e) {
        setError(ReaderError.READBYTE_FAILED);
      }
    }
    return result != null ? result : 0;
  }

  public final short readShort() {
    Short result = (short)0;
    if (!failed) {
      try {
        result = (stream != null) ? stream.readShort() : null;
      } catch (IOException e) {
        setError(ReaderError.READSHORT_FAILED);
      }
    }
    return result != null ? result : (short)0;
  }

  public final int readInt() {
    Integer result = 0;
    if (!failed) {
      try {
        result = (stream != null) ? stream.readInt() : null;
      } catch (IOException e) {
        setError(ReaderError.READINT_FAILED);
      }
    }
    return result != null ? result : 0;
  }

  public final float readFloat() {
    Float result = 0.0F;
    if (!failed) {
      try {
        result = (stream != null) ? stream.readFloat() : null;
      } catch (IOException e) {
        setError(ReaderError.READFLOAT_FAILED);
      }
    }

    return result != null ? result : 0.0F;
  }

  public final void close() {
    try {
      if (stream != null) {
        stream.close();
      }
    } catch (IOException e) {
      // Ignore failure to close
    }
    // These are cleared even if closing the stream threw.
    stream = null;
    data = null;
    errorMessage = "";
    failed = false;
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so the original exception object is thrown unchanged and the
    // declared RuntimeException return is never produced; callers write throw sneakyThrow(e) to
    // satisfy flow analysis.
    throw (T) thrown;
  }
}
