/*
 * Reads and writes the header in front of puzzle data: a 4-byte marker, a header version byte, a
 * data version byte and a data size whose width depends on the header version. The factory's read
 * fills a new header from a PpzReader, and write sends one through a PpzWriter to a
 * DataOutputStream. Both check the stream's failed flag after each step and record failures as an
 * error name in errorMessage while setting hasError. headerSize gives the byte length for each
 * header version.
 */
package com.valrino.PathPixLib;

import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import org.jetbrains.annotations.NotNull;

public final class PixFileHeader {

    public final static PixFileHeaderFactory FACTORY = new PixFileHeaderFactory();

    public final static class PixFileHeaderFactory {
        private PixFileHeaderFactory() {}

        /**
         * The boolean from readFields is dropped, so callers must check hasErrorFlag or
         * getErrorMessage to learn whether the header is usable.
         */
        public final PixFileHeader read(@NotNull PpzReader ib) {
            PixFileHeader result = new PixFileHeader();
            PixFileHeader.readFrom(result, ib);
            return result;
        }

        /**
         * Sizes follow the layouts: 4-byte marker plus two version bytes plus a 2-byte size gives
         * 8 for versions 1 and 4, a 4-byte size gives 10 for version 2, and version 3 adds 8
         * trailing bytes after one version byte and a 4-byte size for 17; any other version gives
         * 0.
         */
        public final int headerSize(int headerVersion) {
            int result = 0;
            switch (headerVersion) {
                case 1:
                case 4:
                    result = 8;
                    break;
                case 2:
                    result = 10;
                    break;
                case 3:
                    result = 17;
                    break;
            }
            return result;
        }
    }

    public final String getMarker() {
        return marker;
    }

    private int headerVersion;
    public int getHeaderVersion() {
        return headerVersion;
    }

    private int dataVersion;
    public int getDataVersion() {
        return dataVersion;
    }

    private int dataSize;  // data length
    public int getDataSize() {
        return dataSize;
    }

    private boolean hasError = false;
    public boolean hasErrorFlag() {
        return hasError;
    }

    private String marker = "";

    /**
     * hasError is only ever OR-ed, so once set it stays set, while errorMessage holds only the
     * latest error name.
     */
    private void setError(@NotNull HeaderError err) {
        errorMessage = err.name();
        hasError |= (err != HeaderError.NO_ERROR);
    }

    private void setErrorMessage(@NotNull HeaderError err, @NotNull String msg) {
        errorMessage = err.name() + "; " + msg;
        hasError |= (err != HeaderError.NO_ERROR);
    }

    /**
     * Numeric fields start at -1 and keep that value for any field a failed read never reached.
     */
    public PixFileHeader() {
        headerVersion = -1;
        dataVersion = -1;
        dataSize = -1;
        errorMessage = "";
    }

    public PixFileHeader(@NotNull String mkr, int headerVersion, int dataVersion, int dataSz) {
        this();

        this.marker = mkr;
        this.headerVersion = headerVersion;
        this.dataVersion = dataVersion;
        this.dataSize = dataSz;
    }

    /**
     * The size is written as 4 bytes for header version 2 and 2 bytes for versions 1 and 4. Any
     * other version, 3 included, records UNKNOWN_HEADER_VERSION with the version found after both
     * version bytes are already written, and returns false.
     */
    public final boolean write(@NotNull PpzWriter ob, @NotNull DataOutputStream hds) {
        boolean result = true;

        ob.writeBytes(hds, marker);
        result = !ob.isFailed();
        if(!result)
            setError(HeaderError.CANNOT_WRITE_MARKER);

        if(result) {  // result == true
            ob.writeByte(hds, headerVersion);
            result = !ob.isFailed();
            if (!result)
                setError(HeaderError.CANNOT_WRITE_HEADER_VERSION);
        }

        if(result) {
            ob.writeByte(hds, dataVersion);
            result = !ob.isFailed();
            if(!result)
                setError(HeaderError.CANNOT_WRITE_DATA_VERSION);
        } else {
            return result;
        }

        switch(headerVersion) {
            case 2:
                ob.writeInt(hds, dataSize);
                result = !ob.isFailed();
                if(!result)
                    setError(HeaderError.CANNOT_WRITE_DATA_SIZE);
                break;

            case 1:
            case 4:
                ob.writeShort(hds, dataSize);
                result = !ob.isFailed();
                if(!result)
                    setError(HeaderError.CANNOT_WRITE_DATA_SIZE);
                break;

            default:
                setErrorMessage(
                        HeaderError.UNKNOWN_HEADER_VERSION,
                        "found " + headerVersion);
                result = false;
                break;
        }

        return result;
    }

    private String errorMessage = "";

    public final String getErrorMessage() {
        return errorMessage;
    }

    private static boolean readFrom(PixFileHeader header, PpzReader ibs) {
        return header.readFields(ibs);
    }

    // return true if successful.
    // in any case, check hasErrorFlag() for true and errorMessage as to the cause of failure
    @SuppressWarnings("UnnecessaryCallToStringValueOf")
    private boolean readFields(@NotNull PpzReader ibs) {
        boolean shouldEnd = false;

        // The marker must be exactly 4 bytes; a short read records the count found, for example
        // "CANNOT_READ_MARKER; found 2 bytes".
        byte[] markerb = new byte[4];
        int bytesRead = ibs.readBytes(markerb, 0, markerb.length);
        shouldEnd = ibs.isFailed();
        if (shouldEnd)
            setError(HeaderError.CANNOT_READ_MARKER);
        if (!shouldEnd && bytesRead != 4) {
            setErrorMessage(
                    HeaderError.CANNOT_READ_MARKER,
                    "found " + String.valueOf(bytesRead) + " bytes");
            shouldEnd = true;
        }
        if(!shouldEnd)
            marker = new String(markerb, StandardCharsets.UTF_8);

        if(!shouldEnd) {
            headerVersion = ibs.readByte();
            shouldEnd = ibs.isFailed();
            if (shouldEnd)
                setError(HeaderError.CANNOT_READ_HEADER_VERSION);
        }  // headerVersion

        if(!shouldEnd) {
            // The data version is taken from offset 5, just after the marker and the header
            // version byte; the skip below passes over that byte in the usual layout.
            dataVersion = ibs.byteAt(5);
            shouldEnd = ibs.isFailed();
            if (shouldEnd)
                setError(HeaderError.CANNOT_READ_DATA_VERSION);
        }  // dataVersion

        if(!shouldEnd) {
            // A "PPS " marker with a zero at offset 5 marks a layout with no separate header
            // version byte: for bytes "PPS ", 7, 0 the data version becomes 7, the header is
            // treated as version 3, and no byte is skipped before the size.
            if (marker.equals("PPS ") && (dataVersion == 0)) {
                // the byte read as header version is the data version
                dataVersion = headerVersion;
                headerVersion = 3;
            } else {
                ibs.skipBytes(1);
            }
        }

        if(!shouldEnd) {
            // Only header versions 2, 3 and 4 can be read; version 1 ends the read here with
            // UNKNOWN_HEADER_VERSION.
            switch (headerVersion) {
                case 2:
                case 3:
                case 4:
                    break;
                default:
                    setErrorMessage(
                            HeaderError.UNKNOWN_HEADER_VERSION,
                            "found headerVersion " + String.valueOf(headerVersion));
                    shouldEnd = true;
            }
        }

        if(!shouldEnd) {
            switch(headerVersion) {
                case 4:
                    // Masking with 0xffff keeps sizes above 32767 positive, so a stored 0xFFFF
                    // gives 65535 rather than -1.
                    dataSize = (int) ibs.readShort() & 0xffff;
                    break;
                case 2:
                case 3:
                    dataSize = ibs.readInt();
                default:
            }
        }
        if(!shouldEnd) {
            // One failure check after the switch covers both size reads.
            shouldEnd = ibs.isFailed();
            if (shouldEnd)
                setError(HeaderError.CANNOT_READ_DATA_SIZE);
        }

        if(!shouldEnd) {
            if (headerVersion == 3) {
                // Version 3 headers carry 8 more bytes after the size; skipping them leaves the
                // stream at the data and accounts for headerSize(3) being 17.
                ibs.skipBytes(8);
            }
        }
        return !shouldEnd;
    }

    private static enum HeaderError {
        NO_ERROR,
        UNKNOWN_MARKER, UNKNOWN_HEADER_VERSION,
        CANNOT_READ_HEADER, CANNOT_READ_HEADER_VERSION, CANNOT_READ_MARKER,
        CANNOT_READ_DATA_VERSION, CANNOT_READ_DATA_SIZE, CANNOT_WRITE_HEADER_VERSION,
        CANNOT_WRITE_MARKER, CANNOT_WRITE_DATA_VERSION, CANNOT_WRITE_DATA_SIZE
    }
}
