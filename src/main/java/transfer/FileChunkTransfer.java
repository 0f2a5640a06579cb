package transfer;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Moves one file through fixed-layout packets: byte 0 is the type, bytes 1 to 8 a big-endian long,
 * payload from byte 9. One instance serves either reading or writing at a time, since the open
 * methods reset the shared counters.
 */
public class FileChunkTransfer {
    InputStream input = null;
    OutputStream output = null;
    File file = null;
    long bytesProcessed = -1;
    long expectedLength = -1;

    // Packets hold a type byte and an 8-byte long; the payload starts at offset 9.
    public synchronized int writeChunk(byte[] buf, int length) {
        if (this.file == null || this.output == null)
            return -1;

        try {
            // The first 9 bytes are the packet header, so only length minus 9 bytes reach the
            // file; a length under 9 makes the count negative and the write throws.
            this.output.write(buf, 9, length-
                    9);
            this.output.flush();
        } catch (IOException e) {
            return -1;
        }

        int result = 0;
        // Counts payload bytes only, so the total can be compared with the size announced in the
        // header packet.
        bytesProcessed += length-9;
        // Once the announced size is reached the stream is closed and 5 is returned as the
        // completion signal; a packet arriving after that fails on the closed stream and yields
        // -1.
        if (bytesProcessed >= expectedLength) {

            try {
                this.output.close();
                result = 5;
            } catch (IOException e) {
                return -1;
            }
        }

        return result;
    }

    public String getFilePath() {
        if (this.file == null)
            return null;

        return this.file.getAbsolutePath();
    }

    public String getFileName() {
        if (this.file == null)
            return null;

        return this.file.getName();
    }

    public long getBytesProcessed() {
        if (this.file == null)
            return -1;

        return bytesProcessed;
    }

    public long getFileSize() {
        if (this.file == null)
            return -1;

        return this.file.length();
    }

    public long getExpectedLength() {
        if (this.file == null)
            return -1;

        return expectedLength;
    }

    public byte[] getHeaderPacket() {
        if (this.file == null || this.input == null)
            return null;

        String filename = encodeBase64(getFileName());
        // Base64 grows the name by about a third, so the 950-byte limit on the encoded name means
        // roughly 712 raw bytes; longer names produce no header at all.
        if (filename.getBytes().length > 950) {
            return null;
        }

        byte[] result = new byte[filename.getBytes().length+9];
        // the header carries the file size and the encoded file name
        ByteUtils.writeType((byte) 5, result);
        // Type 5 marks the header, and its long slot carries the total file size rather than a
        // running offset.
        ByteUtils.writeLong(getFileSize(), result);

        for (int i = 0; i < filename.getBytes().length; i++) {
            result[i+9] = filename.getBytes()[i];
        }

        return result;
    }

    public byte[] readChunk() {
        if (this.file == null || this.input == null)
            return null;

        byte[] result = null;
        byte[] buffer = new byte[950];
        int bytes = 0;

        try {
            bytes = this.input.read(buffer);
        } catch (IOException e) {
            return result;
        }

        // A read returning -1 or 0 means the data is used up; the caller stops on null.
        if (bytes <= 0) {
            // no more bytes left to be read
            return null;
        } else if (bytes < 950) {
            try {
                this.input.close();
            } catch (IOException e) {
            }
        }

        result = new byte[bytes+9];

        for (int i = 0; i < bytes; i++) {
            result[i+9] = buffer[i];
        }

        // The long slot of a data packet carries the cumulative byte count after this chunk, not
        // the chunk's own length; for example a 2000-byte file gives chunks marked 950, 1900 and
        // 2000.
        bytesProcessed += bytes;
        ByteUtils.writeType((byte) 6, result);
        ByteUtils.writeLong(bytesProcessed, result);

        return result;
    }

    public ArrayList<String> listTransferableFiles(String dirPath) {
        ArrayList<String> result = new ArrayList<String>();

        if (dirPath == null || dirPath.length() == 0)
            return result;

        File baseDir = new File(dirPath);
        if (!baseDir.isDirectory()) {
            return result;
        }

        File[] fileList = baseDir.listFiles();
        if (fileList == null) {
            return result;
        }

        for (File f : fileList) {
            if (f.canRead()) {
                // skip files named like t<digits>_...
                if (f.getName().matches("^t[0-9]*_.*")) {
                    continue;
                }

                result.add(f.getAbsolutePath());
            }
        }

        return result;
    }

    public boolean isFileMismatched(String filePath, long expSize) {
        if (filePath == null)
            return false;

        File f = new File(filePath);
        // A missing file counts as mismatched too, so callers can use this for both a failed and
        // an incomplete transfer.
        if (!f.exists() || (f.length() != expSize))
            return true;

        return false;
    }

    public int openForRead(String filePath) {
        // Only the reference is dropped here; any stream still open is not closed.
        if (this.input != null) {
            this.input = null;
        }

        if (filePath == null)
            return -1;

        this.file = new File(filePath);
        if (!this.file.exists()) {
            return -1;
        }

        if (!this.file.canRead()) {
            return -1;
        }

        // Empty files are refused, so every transfer opened here has at least one data packet.
        if (this.file.length() == 0) {
            return -1;
        }

        try {
            this.input = new FileInputStream(this.file);
        } catch (FileNotFoundException e) {
            this.file = null;
            return -1;
        }

        this.bytesProcessed = 0;

        return 1;
    }

    public int openForWrite(String filePath, long expSize) {
        if (this.output != null) {
            this.output = null;
        }

        if (filePath == null)
            return -1;

        this.file = new File(filePath);
        // Deriving the folder by removing the name text also removes any earlier match of the name
        // within the path.
        String targetDir = this.file.getAbsolutePath().replace(
                this.file.getName(), "");

        if (targetDir == null)
            return -1;

        File fDir = new File(targetDir);

        if (!fDir.exists()) {
            fDir.mkdirs();
        }

        try {
            this.file.createNewFile();
        } catch (IOException e1) {
            // a failure shows up in the canWrite check below
        }

        if (this.file == null) {
            return -1;
        }

        if (!this.file.canWrite()) {
            return -1;
        }

        // The expected length comes from the header, so a completion check in writeChunk is only
        // correct if this matches the sender's file size.
        this.expectedLength = expSize;
        this.bytesProcessed = 0;

        try {
            this.output = new FileOutputStream(this.file);
        } catch (FileNotFoundException e) {
            this.file = null;
            return -1;
        }

        return 1;
    }

    /**
     * NO_WRAP keeps the name on one line with no line breaks inside the packet.
     */
    public String encodeBase64(String string) {
        String result = Base64.encodeToString(string.getBytes(), Base64.NO_WRAP);

        return result;
    }
}
