/*
 * Writes a 44-byte RIFF/WAVE header for PCM audio to a stream, and deletes files by path. The
 * header stores sizes, so writeHeader needs the final data length. Every multi-byte field is
 * little-endian, with the low byte first.
 */
package ai.zenvatia.app.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WavFileUtil {
    public static void writeHeader(FileOutputStream fos, long audioDataLength, int sampleRate, short channels, short bitsPerSample) throws IOException {
        // Example: 16000 Hz, 1 channel, 16 bits gives 16000 * 1 * 16 / 8 = 32000 bytes per second.
        int byteRate = sampleRate * channels * bitsPerSample / 8;
        // The RIFF size counts everything after its own 8-byte tag and size field, which is 44 - 8
        // = 36 header bytes plus the data. For 32000 data bytes that is 32036.
        long wavSize = 36 + audioDataLength;

        byte[] header = new byte[44];
        header[0] = 'R';  // RIFF
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        // Only the low 32 bits of wavSize are stored, one byte per shift of 8.
        header[4] = (byte) (wavSize & 0xFF);
        header[5] = (byte) ((wavSize >> 8) & 0xFF);
        header[6] = (byte) ((wavSize >> 16) & 0xFF);
        header[7] = (byte) ((wavSize >> 24) & 0xFF);
        header[8] = 'W';  // WAVE
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f';  // 'fmt ' chunk
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 16;  // 4 bytes: size of 'fmt ' chunk
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 1;  // format = 1 (PCM)
        header[21] = 0;
        // channels is written as one byte with a zero high byte, so values above 255 do not fit.
        header[22] = (byte) channels;
        header[23] = 0;
        header[24] = (byte) (sampleRate & 0xFF);
        header[25] = (byte) ((sampleRate >> 8) & 0xFF);
        header[26] = (byte) ((sampleRate >> 16) & 0xFF);
        header[27] = (byte) ((sampleRate >> 24) & 0xFF);
        header[28] = (byte) (byteRate & 0xFF);
        header[29] = (byte) ((byteRate >> 8) & 0xFF);
        header[30] = (byte) ((byteRate >> 16) & 0xFF);
        header[31] = (byte) ((byteRate >> 24) & 0xFF);
        // Example: 1 channel of 16 bits gives a block align of 2 bytes.
        header[32] = (byte) (channels * bitsPerSample / 8);  // block align
        header[33] = 0;
        header[34] = (byte) bitsPerSample;  // bits per sample
        header[35] = 0;
        header[36] = 'd';  // 'data' chunk
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        // Example: 32000 bytes is 0x7D00, written as 0x00, 0x7D, 0x00, 0x00.
        header[40] = (byte) (audioDataLength & 0xFF);
        header[41] = (byte) ((audioDataLength >> 8) & 0xFF);
        header[42] = (byte) ((audioDataLength >> 16) & 0xFF);
        header[43] = (byte) ((audioDataLength >> 24) & 0xFF);

        fos.write(header, 0, 44);
    }

    /**
     * 删除文件
     *
     * @param strFile 文件路径
     */
    public static void deleteFile(String strFile) {
        // A missing file is skipped. The result of delete is not checked, so a failed delete goes
        // unreported.
        File deleteFile = new File(strFile);
        if (deleteFile.exists()) {
            deleteFile.delete();
        }
    }
}
