/*
 * Reads a fixed 48-byte code image header, rejecting input whose signature
 * ImageSignature.isCodeImage does not accept, and optionally the optional information block after
 * it. The block's length comes from _image_offset, and its parsed display text and customer
 * version are copied onto the header. Length getters combine _size, _image_offset and
 * _image_length, and isImageCodeOK checks the signature and, given a table entry, the per-image
 * signature.
 */
package com.jalbetix.ota.enum_struct;

import com.jalbetix.ota.cmd_const.ImageSignature;
import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;

import java.nio.charset.StandardCharsets;

public class fs_code_image_header_t
{
    /**
     * 32 + 16 = 48, the bytes read by the fixed fields in read: 24 through _uuid and 24 more
     * through _image_encrypt_crc16.
     */
    public static final int struct_len = 32 + 16;

    private int _signature;
    private int _size;
    private short _version;
    private short _rsvd16;
    private byte _ota_flag;
    private byte _rsvd8;
    private short _crc16;
    private byte[] _uuid = new byte[8];

    private short _image_signature;
    private byte _image_version_PRJ;
    private byte _image_version_MAIN;
    private byte _image_version_SUB;
    private byte _image_version_HWAIF;
    private byte _image_version_CT_DATA;
    private byte _image_version_RESOURCE;
    private int _image_dest_addr;
    private int _image_offset;
    private int _image_length;
    private short _image_encrypt_config;
    private short _image_encrypt_crc16;

    /**
     * Raw optional information bytes; empty when read was told not to parse them or _image_offset
     * is not positive.
     */
    public byte[] _optional_data;

    public int customer_version;

    public String optional_data = "";

    /**
     * The reader must sit at the header start; it consumes 48 bytes, plus _image_offset more when
     * optional_data is true and the offset is positive.
     */
    public static fs_code_image_header_t read(AWDataReader reader, boolean optional_data) throws Exception
    {
        fs_code_image_header_t ret = new fs_code_image_header_t();
        ret._signature = reader.ReadInt32();
        // Checked first, so a non-code image fails after only 4 bytes are consumed.
        if (!ImageSignature.isCodeImage(ret._signature))
        {
            throw new Exception("not_code_image");
        }

        ret._size = reader.ReadInt32();
        ret._version = reader.ReadInt16();
        ret._rsvd16 = reader.ReadInt16();
        ret._ota_flag = reader.ReadByte();
        ret._rsvd8 = reader.ReadByte();
        ret._crc16 = reader.ReadInt16();
        ret._uuid = reader.ReadBytes(8);

        ret._image_signature = reader.ReadInt16();
        ret._image_version_PRJ = reader.ReadByte();
        ret._image_version_MAIN = reader.ReadByte();
        ret._image_version_SUB = reader.ReadByte();
        ret._image_version_HWAIF = reader.ReadByte();
        ret._image_version_CT_DATA = reader.ReadByte();
        ret._image_version_RESOURCE = reader.ReadByte();
        ret._image_dest_addr = reader.ReadInt32();
        ret._image_offset = reader.ReadInt32();
        ret._image_length = reader.ReadInt32();
        ret._image_encrypt_config = reader.ReadInt16();
        ret._image_encrypt_crc16 = reader.ReadInt16();

        // _image_offset serves as the length of the optional block right after the header; values
        // above 4096 are rejected before any of it is read.
        if (optional_data && ret._image_offset > 0)
        {
            if (ret._image_offset > 4096)
            {
                throw new Exception("image_offset error : " + ret._image_offset);
            }

            //读取可选项数据

            byte[] optional_data_arr = reader.ReadBytes(ret._image_offset);

            ret._optional_data = optional_data_arr;

            // Parsing fills display_text and the customer version; with no customer version
            // record, customer_version becomes -1.
            OptionalInformation optional_info = new OptionalInformation(optional_data_arr);

            ret.optional_data = optional_info.display_text;
            ret.customer_version = optional_info.getCustomerVersion();
        }
        else
        {
            // Without parsing, customer_version keeps its default 0 and optional_data its empty
            // string.
            ret._optional_data = new byte[0];
        }

        return ret;
    }

    /**
     * Fails unless all 4 signature bytes match; with a null element only that is checked,
     * otherwise the 2-byte image signature must also equal what ImageSignature gives for the
     * entry.
     */
    public boolean isImageCodeOK(FileSystemTable.FileElement element)
    {
        byte[] arr = BitConverter.GetBytes(this._signature);
        if (arr.length != 4)
        {
            return false;
        }

        if (arr[0] != 0x50 || arr[1] != 0x58 || arr[2] != 0x41 || arr[3] != 0x54)
        {
            //signature bytes must be "PXAT"
            return false;
        }

        if (element == null)
        {
            return true;
        }

        byte[] imgSigArr = ImageSignature.getImageSignature(element);

        return Utils.isSame(BitConverter.GetBytes(this._image_signature), imgSigArr);
    }

    /**
     * Decodes the 8 uuid bytes as UTF-8 text; toString prints both this and the hex form.
     */
    public String getUUID()
    {
        return new String(this._uuid, StandardCharsets.UTF_8);
    }

    public short getImageSignature()
    {
        return this._image_signature;
    }

    /**
     * _size - 16 + _image_offset, e.g. _size 48 and offset 32 give 64, while getLengthH gives 80
     * and getLength adds _image_length to that.
     */
    public int getLengthC()
    {
        return this._size - 16 + this._image_offset;
    }

    public int getLengthH()
    {
        return this._size + this._image_offset;
    }

    public int getLengthB()
    {
        return this._image_length;
    }

    /**
     * getLengthH() + getLengthB()
     *
     * @return int
     */
    public int getLength()
    {
        return this._size + this._image_offset + this._image_length;
    }

    public short getFormatVersion()
    {
        return this._version;
    }

    /**
     * Returns the header's _crc16; getCRC2 returns _image_encrypt_crc16.
     */
    public short getCRC1()
    {
        return this._crc16;
    }

    public short getCRC2()
    {
        return this._image_encrypt_crc16;
    }

    public byte[] toBytes() throws Exception
    {
        throw new Exception("not_implement_yet");
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        try
        {
            sb.append("_signature=").append(new String(BitConverter.GetBytes(this._signature), StandardCharsets.UTF_8)).append("\n");
            sb.append("_size=").append(this._size).append("\n");
            sb.append("_version=").append(this._version).append("\n");
            sb.append("_rsvd16=").append(this._rsvd16).append("\n");
            sb.append("_ota_flag=").append(this._ota_flag).append("\n");
            sb.append("_rsvd8=").append(this._rsvd8).append("\n");
            sb.append("_crc16=").append(BitConverter.ToString(BitConverter.GetBytes(this._crc16))).append("\n");
            sb.append("_uuid=").append(BitConverter.ToString(this._uuid)).append("\n");
            sb.append("_uuid=").append(getUUID()).append("\n");
            sb.append("_image_signature=").append(new String(BitConverter.GetBytes(this._image_signature), StandardCharsets.UTF_8)).append("\n");
            sb.append("_image_version=[").append(this._image_version_PRJ).append("][").append(this._image_version_MAIN).append("][").append(this._image_version_SUB).append("][").append(this._image_version_HWAIF).append("][").append(this._image_version_CT_DATA).append("][").append(this._image_version_RESOURCE).append("]").append("\n");
            sb.append("_image_dest_addr=").append(this._image_dest_addr).append("\n");
            sb.append("_image_offset=0x").append(this._image_offset).append("\n");
            sb.append("_image_length=").append(this._image_length).append("\n");
            sb.append("_image_encrypt_config=").append(this._image_encrypt_config).append("\n");
            sb.append("_image_encrypt_crc16=").append(BitConverter.ToString(BitConverter.GetBytes(this._image_encrypt_crc16))).append("\n");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            sb.append(e.getMessage());
        }

        return sb.toString();
    }

    //1.1.1.0.0.0
    public String ToVersionString()
    {
        // Joins the six version bytes as signed decimals in field order PRJ, MAIN, SUB, HWAIF,
        // CT_DATA, RESOURCE.
        return this._image_version_PRJ + "." + this._image_version_MAIN + "." + this._image_version_SUB + "." + this._image_version_HWAIF + "." + this._image_version_CT_DATA + "." + this._image_version_RESOURCE;
    }
}
