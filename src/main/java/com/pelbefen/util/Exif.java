package com.pelbefen.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the orientation from the first Exif APP1 segment of a JPEG stream, consuming the stream up
 * to that point.
 */
public class Exif {
	private static final String TAG = "CameraExif";

    /**
     * Gets the JPEG orientation from an InputStream for a bitmap.
     * @param jpegStream InputStream of the JPEG file
     * @return the orientation parsed, 0 if the orientation was not specified.
     */
    public static int getOrientation(InputStream jpegStream) {
        if (jpegStream == null) return 0;

        byte[] buf = new byte[8];
        int length = 0;
        // Never changes, so every early exit and unknown value reports 0.
        int result = 0;
        
        // ISO/IEC 10918-1:1993(E)
        while (read(jpegStream, buf, 2) && (buf[0]&0xFF) == 0xFF) {
        	int marker = buf[1] & 0xFF;           

            // Check if the marker is a padding.
            if (marker == 0xFF) {
                continue;
            }

            // Check if the marker is SOI or TEM.
            if (marker == 0xD8 || marker == 0x01) {
                continue;
            }
            // Check if the marker is EOI or SOS.
            if (marker == 0xD9 || marker == 0xDA) {
                return result;
            }

            // Get the length and check if it is reasonable.
            if (!read(jpegStream, buf, 2)) {
            	return result;
            }
            // The length counts its own two bytes. A field of 0x0010 leaves 14 payload bytes,
            // hence the subtraction below.
            length = pack(buf, 0, 2, false);
            if (length < 2) {
            	Log.e(TAG, "Invalid length");
            	return result;            	
            }
            
            length -= 2;
            
            // Break if the marker is EXIF in APP1.
            if (marker == 0xE1 && length >= 6) {
                if (!read(jpegStream, buf, 6)) {
                	return result;
                }
                
                length -= 6;
                // The six bytes must be the Exif identifier followed by two zero bytes; otherwise
                // the rest of the segment is skipped.
                if (pack(buf, 0, 4, false) == 0x45786966 && pack(buf, 4, 2, false) == 0) {
                    break;
                }
            }

            // Skip other markers.
            try {
            	jpegStream.skip(length);
            } catch (IOException e) {
            	return result;
            }            
            // Reset so the check after the loop sees 0 when no Exif segment was found.
            length = 0;
        }

        // JEITA CP-3451 Exif Version 2.2
        if (length > 8) {
          // After the break, length is what remains of the APP1 segment past its 6-byte header,
          // and the TIFF header starts here.
          int offset = 0;
          byte[] jpeg = new byte[length];
          
          if (!read(jpegStream, jpeg, length)) {
        	  return result;
          }

          // ISO/IEC 8825-1:1998(E)
          int tag = pack(jpeg, offset, 4, false);
          if (tag != 0x49492A00 && tag != 0x4D4D002A) {
            Log.e(TAG, "Invalid byte order");
            return result;
          }
          // The first four bytes select the byte order for every later read.
          boolean littleEndian = (tag == 0x49492A00);

          // Bytes 4 to 7 give the first IFD offset, and adding 2 also covers its entry count. An
          // offset of 8 gives 10: entries start at byte 10 and the count is read from bytes 8 and
          // 9.
          int count = pack(jpeg, offset + 4, 4, littleEndian) + 2;
          if (count < 10 || count > length) {
            Log.e(TAG, "Invalid offset");
            return result;
          }
          offset += count;
          length -= count;
          count = pack(jpeg, offset - 2, 2, littleEndian);
          // Each IFD entry is 12 bytes: tag 2, type 2, count 4, value 4. A short value sits in the
          // first two value bytes, at offset + 8.
          while (count-- > 0 && length >= 12) {
        	// Orientation tag
            tag = pack(jpeg, offset, 2, littleEndian);
            if (tag == 0x0112) { 
              int orientation = pack(jpeg, offset + 8, 2, littleEndian);
              // Values other than these four are logged and report 0.
              switch (orientation) {
                case 1:
                  return 0;
                case 3:
                  return 180;
                case 6:
                  return 90;
                case 8:
                  return 270;
              }
              Log.i(TAG, "Unsupported orientation");
              return result;
            }
            offset += 12;
            length -= 12;
          }
        }

        Log.i(TAG, "Orientation not found");
        return result;
    }    

    /**
     * Reads length bytes as an unsigned integer in either byte order: {0x12, 0x34} gives 0x1234,
     * or 0x3412 when littleEndian. Four bytes with the top bit set give a negative int.
     */
    private static int pack(byte[] bytes, int offset, int length, boolean littleEndian) {
      int step = 1;
      if (littleEndian) {
        offset += length - 1;
        step = -1;
      }

      int value = 0;
      while (length-- > 0) {
        value = (value << 8) | (bytes[offset] & 0xFF);
        offset += step;
      }
      return value;
    }

    private static boolean read(InputStream stream, byte[] buf, int length) {
      try {
		// True only when a single read call fills exactly length bytes.
		return (stream.read(buf, 0, length) == length);
	} catch (IOException e) {
		return false;
	}
    }
}
