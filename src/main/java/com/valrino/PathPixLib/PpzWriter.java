/*
 * Builds a pix file in memory and writes it to disk. Big-endian writes go into a
 * ByteArrayOutputStream through a DataOutputStream. save then writes a PixFileHeader carrying the
 * buffered length, followed by the buffered bytes. Failures are not thrown: each sets a failed
 * flag and a message, and the method returns false. The overloads that take a DataOutputStream
 * write to any stream; save hands one such stream, backed by a separate header buffer, to
 * PixFileHeader.write together with this writer.
 */
package com.valrino.PathPixLib;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class PpzWriter {
    private final String marker;
    private final int version;
    private final int dataVersion;
    private String errorMessage;
    private boolean failed;

    private final ByteArrayOutputStream buffer;
    private final DataOutputStream dataOut;

    public PpzWriter(String marker, int version, int dataVersion) {
        super();
        this.marker = marker;
        this.version = version;
        this.dataVersion = dataVersion;
        this.errorMessage = "";
        // A marker that is not exactly four characters is recorded as an error, but construction
        // still completes.
        if (this.marker.length() != 4) {
            this.setError(PpzWriter.WriterError.ILLEGAL_MARKER, " \'" + this.marker + '\'');
        }

        // 100000 is only the starting capacity; the buffer grows as data is written.
        this.buffer = new ByteArrayOutputStream(100000);
        this.dataOut = new DataOutputStream(this.buffer);
    }

    private final void setError(PpzWriter.WriterError err) {
        this.errorMessage = err.name();
        this.failed = this.failed | err != WriterError.NO_ERROR;
    }

    private final void setError(WriterError err, String s) {
        this.errorMessage = err.name() + "; " + s;
        this.failed = this.failed | err != WriterError.NO_ERROR;
    }

    /**
     * Folds a close failure into the result. When retval is already false, the earlier error
     * message is kept and not replaced by CANNOT_CLOSE_STREAM.
     */
    private final boolean closeStream(OutputStream stream, boolean retval) {
        try {
            stream.close();
        } catch (IOException e) {
            if (retval) {
                this.setError(WriterError.CANNOT_CLOSE_STREAM);
            }

            return false;
        }

        return retval;
    }

    public final boolean isFailed() {
        return this.failed;
    }

    /**
     * This overload writes into the data buffer, and DataOutputStream keeps only the low 8 bits of
     * b.
     */
    public final boolean writeByte(int b) {
        return this.writeByte(this.dataOut, b);
    }

    public final boolean writeFloat(float f) {
        return this.writeFloat(this.dataOut, f);
    }

    public final boolean writeByte(DataOutputStream dos, int b) {
        try {
            dos.writeByte(b);
        } catch (IOException e) {
            this.setError(WriterError.WRITEBYTE_FAILED);
            return false;
        }

        return true;
    }

    public final boolean writeShort(DataOutputStream dos, int s) {
        try {
            dos.writeShort(s);
        } catch (IOException e) {
            this.setError(WriterError.WRITESHORT_FAILED);
            return false;
        }

        return true;
    }

    public final boolean writeInt(DataOutputStream dos, int i) {
        try {
            dos.writeInt(i);
        } catch (IOException e) {
            this.setError(WriterError.WRITEINT_FAILED);
            return false;
        }

        return true;
    }

    public final boolean writeFloat(DataOutputStream dos, float f) {
        try {
            dos.writeFloat(f);
        } catch (IOException e) {
            this.setError(WriterError.WRITEFLOAT_FAILED);
            return false;
        }

        return true;
    }

    public final boolean writeBytes(String str) {
        return this.writeBytes(this.dataOut, str);
    }

    /**
     * DataOutputStream.writeBytes writes the low byte of each char, so "ABCD" becomes four bytes.
     */
    public final boolean writeBytes(DataOutputStream dos, String str) {
        try {
            dos.writeBytes(str);
        } catch (IOException e) {
            this.setError(WriterError.WRITEBYTES_FAILED);
            return false;
        }

        return true;
    }

    /**
     * Closing a ByteArrayOutputStream has no effect, so the buffered data survives and save can
     * still write it; only the error state is reset.
     */
    public final void close() {
        try {
            dataOut.close();
        } catch (IOException e) {
            // Ignore close failure
        }
        this.errorMessage = "";
        this.failed = false;
    }

    /**
     * Opening the stream creates or truncates the file before any data is written. It is closed at
     * the end on every path after this point.
     */
    public final boolean save(File outf) {
        boolean retval = false;

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(outf);
        } catch (FileNotFoundException e) {
            this.setError(WriterError.NO_OUTPUT_STREAM);
            return false;
        }

        // A snapshot of the data buffer, so the size written in the header matches the bytes
        // written after it.
        byte[] outbuf = this.buffer.toByteArray();
        ByteArrayOutputStream headerBuf = new ByteArrayOutputStream(64);
        DataOutputStream dos = new DataOutputStream(headerBuf);

        // The header declares outbuf.length as the data size, which is the value PpzReader
        // compares against the file length minus the header size.
        retval = (new PixFileHeader(marker, version, dataVersion, outbuf.length)).write(this, dos);

        if (retval) {
            try {
                headerBuf.writeTo(fos);
            } catch (IOException e) {
                this.setError(WriterError.CANNOT_WRITE_HEADER);
                retval = false;
            }
        }

        // Closing this stream only releases the in-memory header buffer, so any error is ignored.
        try {
            dos.close();
        } catch (IOException e) {
            // ignore dos close error
        }

        // The data is written only if the header was written.
        if (retval) {
            try {
                fos.write(outbuf);
            } catch (IOException e) {
                this.setError(WriterError.CANNOT_WRITE_DATA);
                retval = false;
            }
        }

        return this.closeStream(fos, retval);
    }

    /**
     * The constant's name becomes the text of errorMessage.
     */
    private static enum WriterError {
        NO_ERROR,
        WRITEBYTE_FAILED,
        WRITEBYTES_FAILED,
        WRITEFLOAT_FAILED,
        WRITESHORT_FAILED,
        WRITEINT_FAILED,
        UNKNOWN_HEADER_VERSION,
        ILLEGAL_MARKER,
        CANNOT_WRITE_MARKER,
        CANNOT_WRITE_HEADER_VERSION,
        CANNOT_WRITE_DATA_VERSION,
        CANNOT_WRITE_DATA_SIZE,
        CANNOT_WRITE_CHECKSUM,
        NO_OUTPUT_STREAM,
        CANNOT_WRITE_HEADER,
        INCORRECT_DATA_SIZE,
        CANNOT_WRITE_DATA,
        CANNOT_CLOSE_STREAM;
    }
}
