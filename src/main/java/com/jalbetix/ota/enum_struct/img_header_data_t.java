/*
 * Parses the 16-byte data image header from a little-endian reader, one field after another in
 * file order, and formats its version.
 */
package com.jalbetix.ota.enum_struct;

import com.jalbetix.ota.cmd_const.ImageSignature;
import com.jalbetix.ota.util.AWDataReader;

/**
 * Data image header, 16 bytes: magic "PXAD", version major and minor, crc16 over offset 8 to the
 * body's end, image signature, format version, a reserved byte, then the body length.
 */
public class img_header_data_t
{
    public static final int HeaderLength = 16;

    public int signature;
    public byte version_major;
    public byte version_minor;
    public short crc16;
    public short image_signature;
    public byte format_version;
    public byte reserved;
    public int image_length;

    public static img_header_data_t read(AWDataReader reader) throws Exception
    {
        img_header_data_t ret = new img_header_data_t();
        ret.signature = reader.ReadInt32();
        // The four magic bytes are already consumed, so on failure the reader has moved past them.
        if (!ImageSignature.isDataImage(ret.signature))
        {
            throw new Exception("not_data_image");
        }
        // The fields read total 4+1+1+2+2+1+1+4 = 16 bytes, equal to HeaderLength.
        ret.version_major = reader.ReadByte();
        ret.version_minor = reader.ReadByte();
        ret.crc16 = reader.ReadInt16();
        ret.image_signature = reader.ReadInt16();
        ret.format_version = reader.ReadByte();
        ret.reserved = reader.ReadByte();
        ret.image_length = reader.ReadInt32();
        return ret;
    }

    public int header_length()
    {
        return HeaderLength;
    }

    public short get_format_version()
    {
        // The byte widens with its sign, so 0x80 gives -128.
        return format_version;
    }

    //2.1
    public String ToVersionString()
    {
        // Masked, so a byte 0xFF prints as 255.
        return (version_major & 0xFF) + "." + (version_minor & 0xFF);
    }
}
