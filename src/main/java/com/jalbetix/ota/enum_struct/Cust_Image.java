package com.jalbetix.ota.enum_struct;

/**
 * The body of a CUST_DEFAULT data image: records of one id byte, one length byte and that many
 * bytes.
 */
public class Cust_Image
{
    /**
     * The first record's value for id, or null when no record has it.
     */
    public static byte[] getDataByID(byte id, byte[] image)
    {
        // Records start right after the 16-byte data header.
        int pos = img_header_data_t.HeaderLength;
        // A record needs at least its id and length bytes. A truncated record ends the search with
        // null.
        while (pos + 2 <= image.length)
        {
            // The length is unsigned, 0 to 255. A length of 0 returns an empty array.
            int len = image[pos + 1] & 0xFF;
            if (pos + 2 + len > image.length)
            {
                break;
            }
            if (image[pos] == id)
            {
                byte[] data = new byte[len];
                System.arraycopy(image, pos + 2, data, 0, len);
                return data;
            }
            pos += 2 + len;
        }
        return null;
    }
}
