/*
 * Parses and rebuilds a flash file system table: an 8-byte header, sixteen offset/size pairs and a
 * CRC16, taken from a 140-byte block or from a 153-byte block whose first 13 bytes are skipped.
 * The constructor reads the header, then fills each FileElement field in a fixed order through
 * readNext, which also appends it to _listFE, and finally checks the CRC over the 136 bytes of
 * header and entries. Lookups and serialization both walk _listFE, so its order is the on-disk
 * slot order.
 */
package com.jalbetix.ota.enum_struct;

import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Crc16;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FileSystemTable
{
    public enum ImageName
    {
        MCU_CODE,
        DSP_CODE,
        AUDIO_DATA,
        DHA_CODE,
        MP_DATA,
        CUST_DEFAULT,
        DSP_PARAM,
        DSP1_DYNAMIC_CODE,
        Customer0,
        Customer1,
        HA_Parameter,
        Customer3,
        ANC_Parameter,
        AP_Code,
        AP_Parameter,
        NVDS,
        OTA_Tmp,
        UNKNOW //未知类型
    }

    /**
     * One table entry; readNext sets name, offset and size, and is_code is true only for the four
     * entries the constructor marks.
     */
    public static class FileElement
    {
        public ImageName name = ImageName.UNKNOW;

        public int offset;
        public int size;

        public boolean is_code = false;

        @Override
        public String toString()
        {
            try
            {
                // Shows offset and size as BitConverter byte strings, then the size in decimal;
                // any formatting exception yields an empty string.
                return "[" + name + "]" + BitConverter.ToString(BitConverter.GetBytes(offset)) + "-" + BitConverter.ToString(BitConverter.GetBytes(size)) + "[len=" + size + "]";
            }
            catch (Exception exp)
            {
                exp.printStackTrace();
            }
            return "";
        }
    }

    private final FileElement MCU_CODE = new FileElement();

    private final FileElement DSP_CODE = new FileElement();

    private final FileElement AUDIO_DATA = new FileElement();

    private final FileElement DHA_CODE = new FileElement();

    private final FileElement MP_DATA = new FileElement();

    private final FileElement CUST_DEFAULT = new FileElement();

    private final FileElement DSP_PARAM = new FileElement();

    private final FileElement DSP1_DYNAMIC_CODE = new FileElement();

    private final FileElement Customer0 = new FileElement();

    private final FileElement Customer1 = new FileElement();
    private final FileElement Customer2 = new FileElement();

    private final FileElement Customer3 = new FileElement();

    private final FileElement AP_Code = new FileElement();

    private final FileElement AP_Parameter = new FileElement();

    private final FileElement NVDS = new FileElement();

    private final FileElement OTA_Tmp = new FileElement();

    /**
     * Entries in read order; getFileElement, toFileElements and toBinary all rely on this matching
     * the on-disk slot order.
     */
    private final List<FileElement> _listFE = new ArrayList<FileElement>();

    private final file_system_table_t _header;

    private final byte[] _rawData;

    public byte[] getRawData()
    {
        return _rawData;
    }

    /**
     * Reads consecutive 140-byte blocks and returns the last one that parsed; the first failure
     * after a success ends the scan, while a failure on the very first block (short read or CRC
     * mismatch) is rethrown.
     */
    public static FileSystemTable findFileSystemTable(AWDataReader reader) throws Exception
    {
        FileSystemTable fst = null;

        while (true)
        {
            try
            {
                byte[] buffer = reader.ReadBytes(140);
                fst = new FileSystemTable(buffer);
            }
            catch (Exception exp)
            {
                if (fst == null)
                {
                    throw exp;
                }
                break;
            }
        }

        return fst;
    }

    public FileSystemTable(byte[] fstb) throws Exception
    {
        if (fstb == null || fstb.length < 140)
        {
            throw new Exception("FileSystemTable len not enough");
        }

        //a 153-byte table carries a 13-byte prefix before the table itself
        int hasBegin = (fstb.length == 153) ? 13 : 0;

        InputStream input = new ByteArrayInputStream(fstb);
        AWDataReader reader = new AWDataReader(input);

        if (hasBegin > 0)
        {
            // Skipping on the underlying stream puts the reader at offset hasBegin, the same
            // offset the CRC copy below starts from.
            reader._is.skip(hasBegin);
        }

        _header = file_system_table_t.read(reader);

        this.MCU_CODE.is_code = true;
        this.DSP_CODE.is_code = true;
        this.DHA_CODE.is_code = true;
        this.DSP1_DYNAMIC_CODE.is_code = true;

        // The call order fixes which 8-byte slot each field gets: 16 slots of offset then size,
        // 128 bytes after the 8-byte header.
        this._listFE.clear();
        this.readNext(this.MCU_CODE, ImageName.MCU_CODE, reader);
        this.readNext(this.DSP_CODE, ImageName.DSP_CODE, reader);

        this.readNext(this.AUDIO_DATA, ImageName.AUDIO_DATA, reader);

        this.readNext(this.DHA_CODE, ImageName.DHA_CODE, reader);
        this.readNext(this.MP_DATA, ImageName.MP_DATA, reader);

        this.readNext(this.CUST_DEFAULT, ImageName.CUST_DEFAULT, reader);

        this.readNext(this.DSP_PARAM, ImageName.DSP_PARAM, reader);
        this.readNext(this.DSP1_DYNAMIC_CODE, ImageName.DSP1_DYNAMIC_CODE, reader);
        // The Customer0 and Customer2 slots are stored under the ANC_Parameter and HA_Parameter
        // names, so getFileElement finds them only by those names.
        this.readNext(this.Customer0, ImageName.ANC_Parameter, reader);
        this.readNext(this.Customer1, ImageName.Customer1, reader);
        this.readNext(this.Customer2, ImageName.HA_Parameter, reader);
        this.readNext(this.Customer3, ImageName.Customer3, reader);
        this.readNext(this.AP_Code, ImageName.AP_Code, reader);
        this.readNext(this.AP_Parameter, ImageName.AP_Parameter, reader);
        this.readNext(this.NVDS, ImageName.NVDS, reader);
        this.readNext(this.OTA_Tmp, ImageName.OTA_Tmp, reader);
        byte[] crc16Bytes = reader.ReadBytes(2);
        reader._is.close();

        //CRC16
        byte[] computeCRC16Bytes = new byte[136];
        // 8 header bytes + 16 × 8 entry bytes = 136, so the stored CRC and any trailing bytes are
        // excluded.
        System.arraycopy(fstb, hasBegin, computeCRC16Bytes, 0, 136);
        String sb1 = BitConverter.ToString(crc16Bytes);
        String sb2 = BitConverter.ToString(BitConverter.GetBytes(Crc16.ComputeCRC16(computeCRC16Bytes)));
        // Both CRCs are compared as formatted byte strings; a mismatch throws and no table is
        // built.
        if (!sb1.equals(sb2))
        {
            throw new Exception("File System Table CRC Error");
        }

        // Only a length of exactly 153 loses a prefix; any other length of at least 140 is kept
        // whole, so bytes past 140 also land in _rawData.
        this._rawData = new byte[fstb.length - hasBegin];
        System.arraycopy(fstb, hasBegin, this._rawData, 0, this._rawData.length);
    }

    /**
     * Consumes exactly 8 bytes, offset then size, so each call advances one slot.
     */
    private void readNext(FileElement fe, ImageName imageName, AWDataReader reader) throws Exception
    {
        fe.name = imageName;
        fe.offset = reader.ReadInt32();
        fe.size = reader.ReadInt32();

        this._listFE.add(fe);
    }

    /**
     * Header and file elements, followed by CRC16 and 0xFF padding to a 4-byte boundary.
     *
     * @return byte[]
     * @throws Exception
     */
    public byte[] toBinary() throws Exception
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        bos.write(_header.toBinary());

        for (FileElement fe : this._listFE)
        {
            bos.write(BitConverter.GetBytes(fe.offset));
            bos.write(BitConverter.GetBytes(fe.size));
        }

        // Same 136 bytes of header and entries that the constructor verifies.
        byte[] crcData = bos.toByteArray();

        bos.write(BitConverter.GetBytes(Crc16.ComputeCRC16(crcData)));

        // With a 2-byte CRC, as the constructor reads, the stream is 8 + 128 + 2 = 138 bytes; 138
        // % 4 = 2, so two 0xFF bytes bring it to 140, the block size findFileSystemTable reads.
        int padding = bos.size() % 4;
        if (padding > 0)
        {
            byte[] padBytes = new byte[4 - padding];
            for (int n = 0; n < padBytes.length; n++)
            {
                padBytes[n] = (byte) 0xFF;
            }
            bos.write(padBytes);
        }

        return bos.toByteArray();
    }

    /**
     * Returns the first entry with that name or null; Customer0 and UNKNOW never match because the
     * constructor assigns neither name.
     */
    public FileElement getFileElement(ImageName imgName)
    {
        for (FileElement fe : this._listFE)
        {
            if (fe.name == imgName)
            {
                return fe;
            }
        }
        return null;
    }

    public FileElement[] toFileElements()
    {
        // The array is new, but it holds the same element objects, so changing their fields
        // changes what toBinary writes.
        return this._listFE.toArray(new FileElement[0]);
    }

    @Override
    public String toString()
    {
        // Lists only the first eight slots; the DHA_CODE slot is labelled DSP2_CODE and the
        // Customer0 slot is labelled Customer0 though its name is ANC_Parameter.
        String ret = "";
        ret += this.MCU_CODE.toString() + "=" + ImageName.MCU_CODE.name() + "\n";
        ret += this.DSP_CODE.toString() + "=" + ImageName.DSP_CODE.name() + "\n";
        ret += this.AUDIO_DATA.toString() + "=" + ImageName.AUDIO_DATA.name() + "\n";
        ret += this.DHA_CODE.toString() + "=DSP2_CODE\n";
        ret += this.MP_DATA.toString() + "=" + ImageName.MP_DATA.name() + "\n";
        ret += this.CUST_DEFAULT.toString() + "=" + ImageName.CUST_DEFAULT.name() + "\n";
        ret += this.DSP_PARAM.toString() + "=" + ImageName.DSP_PARAM.name() + "\n";
        ret += this.Customer0.toString() + "=" + ImageName.Customer0.name() + "\n";
        return ret;
    }

    /**
     * 4-byte signature, 2-byte version and 2-byte reserved field, read and written in that order.
     */
    public static class file_system_table_t
    {
        int _signature;

        short _version;

        short _reserved_0;

        public static file_system_table_t read(AWDataReader reader) throws Exception
        {
            file_system_table_t ret = new file_system_table_t();
            ret._signature = reader.ReadInt32();
            ret._version = reader.ReadInt16();
            ret._reserved_0 = reader.ReadInt16();
            return ret;
        }

        public byte[] toBinary() throws Exception
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(BitConverter.GetBytes(this._signature));
            baos.write(BitConverter.GetBytes(this._version));
            baos.write(BitConverter.GetBytes(this._reserved_0));
            return baos.toByteArray();
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            try
            {
                sb.append("_signature=").append(new String(BitConverter.GetBytes(this._signature), StandardCharsets.UTF_8));
                sb.append(",_version=").append(this._version);
                sb.append(",_reserved_0=").append(BitConverter.ToString(BitConverter.GetBytes(this._reserved_0)));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return sb.toString();
        }
    }
}
