/*
 * Validates and trims firmware image buffers using headers parsed by the enum_struct types and
 * 16-bit checksums. A code image has a header with a 16-byte prefix, followed by a code region of
 * getLengthC bytes and an encrypted region of getLengthB bytes, each with its own stored CRC.
 * read_code_image checks both CRCs, and computeCRC_IMG_CODE can check them or rewrite them in
 * place. computeCRC_MCU_CODE validates two code images laid end to end, while getImage and
 * computeCRC_IMG_DATA handle data images described by img_header_data_t. Failures surface as
 * exceptions.
 */
package com.jalbetix.ota;

import com.jalbetix.ota.enum_struct.fs_code_image_header_t;
import com.jalbetix.ota.enum_struct.img_header_data_t;
import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Crc16;
import com.jalbetix.ota.util.Crc32;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ImageStruct {


    /**
     * Returns the header bytes plus image_length body bytes, dropping anything after them. The
     * header is parsed first to learn header_length, then the stream is rewound so the raw header
     * bytes are copied.
     */
    public static byte[] getImage(byte[] bt)throws Exception{
        ByteArrayInputStream bis = new ByteArrayInputStream(bt);
        AWDataReader r = new AWDataReader(bis);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        img_header_data_t header = img_header_data_t.read(r);
        r._is.reset();
        byte[] headerBytes = r.ReadBytes(header.header_length());
        bt = r.ReadBytes(header.image_length);
        bos.write(headerBytes);
        bos.write(bt);
        return bos.toByteArray();
    }
    /**
     * Validates two consecutive code images and returns the leading bytes they span, throwing if
     * that span exceeds the input.
     */
    public static byte[] computeCRC_MCU_CODE(byte[] bytes)throws Exception{
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        AWDataReader r = new AWDataReader(bais);
        int len = 0;

        fs_code_image_header_t h1 = read_code_image(r);
        System.out.println("fs_code_image_header_t_2nd,uuid="+h1.getUUID());
        len = h1.getLength();
        // When the first image's encrypted length is not a multiple of 16, its end is padded to
        // the next 16-byte boundary; for example, getLengthB of 100 leaves 4, so 12 bytes are
        // added.
        if(h1.getLengthB() % 16 > 0) {
            len += 16 - (h1.getLengthB() % 16);
            System.out.println("2nd_boot_loader_padding16=" + h1.getLengthB() % 16);
        }

        // Rewinding to the start and skipping len positions the stream at the second header, where
        // read_code_image marks and measures its offsets.
        r._is.reset();
        r._is.skip(len);
        fs_code_image_header_t h2 = read_code_image(r);
        System.out.println("fs_code_image_header_t_mcu,uuid="+h2.getUUID());
        len += h2.getLength();

        if(len>bytes.length)
            throw new Exception("image length error");
        System.out.println("\t*********raw_len="+bytes.length);
        System.out.println("\t*********get_len="+ (len));
        System.out.println("\t*********percent="+Math.round((len*100d/bytes.length))+"%");

        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        r = new AWDataReader(bis);
        return r.ReadBytes(len);
    }
    /**
     * Expects the stream at a header and marks that spot. The CRC16 of the getLengthC bytes after
     * the 16-byte prefix must equal getCRC1, and that of the following getLengthB bytes must equal
     * getCRC2. The stream is left just after the encrypted region.
     */
    public static fs_code_image_header_t read_code_image(AWDataReader r)throws Exception{
        r._is.mark(0);
        fs_code_image_header_t h = fs_code_image_header_t.read(r,false);

        //进行CRC16校验
        r._is.reset();
        r._is.skip(16);
        short crc = Crc16.ComputeCRC16(r.ReadBytes(h.getLengthC()));
        if(crc != h.getCRC1()) {
            throw new Exception("CRC Error");
        }

        //进行CRC16_B校验
        crc = Crc16.ComputeCRC16(r.ReadBytes(h.getLengthB()));
        if(crc != h.getCRC2()) {
            throw new Exception("Image Encrypt CRC Error");
        }
        return h;
    }
    /**
     * With is_makeCRC false this verifies both checksums; with it true it writes them into bytes
     * instead. In both cases it returns bytes trimmed to the header's getLength.
     */
    public static byte[] computeCRC_IMG_CODE(byte[] bytes,boolean is_makeCRC)throws Exception{
        //进行CRC16校验
        boolean isCRC32 = false;
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        AWDataReader r = new AWDataReader(bis);
        fs_code_image_header_t h = fs_code_image_header_t.read(r,false);
        // Format version 5 switches both checksums to Crc32.crc32_LSB16; every other version uses
        // Crc16.
        if(h.getFormatVersion()==5)
            isCRC32 = true;

        r._is.reset();
        r._is.skip(16);
        int codeLength = h.getLengthC();
        // The code region is limited to 1048576 bytes.
        if(codeLength>1024*1024)
            throw new Exception("[error]image_offset");
        byte[] img = r.ReadBytes(codeLength);
        short crc;
        if(isCRC32)
            crc = Crc32.crc32_LSB16(img);
        else
            crc = Crc16.ComputeCRC16(img);
        if(!is_makeCRC) {
            if (crc != h.getCRC1())
                throw new Exception("CRC Error");
        }

        //进行CRC16_B校验
        byte[] encrypt = r.ReadBytes(h.getLengthB());
        short encrypt_crc;
        if(isCRC32)
            encrypt_crc = Crc32.crc32_LSB16(encrypt);
        else
            encrypt_crc = Crc16.ComputeCRC16(encrypt);
        // The encrypted-region checksum is stored at bytes 46 and 47.
        if(is_makeCRC) {
            byte[] bt = BitConverter.GetBytes(encrypt_crc);
            bytes[46] = bt[0];
            bytes[47] = bt[1];
        }else {
            if (encrypt_crc != h.getCRC2())
                throw new Exception("Image Encrypt CRC Error");
        }

        // The header is reparsed and the code CRC recomputed from the updated array because the
        // code region starts at offset 16. Once getLengthC exceeds 30, that region covers bytes 46
        // and 47, which were just written. The new CRC goes to bytes 14 and 15.
        if(is_makeCRC) {
            bis = new ByteArrayInputStream(bytes);
            r = new AWDataReader(bis);
            h = fs_code_image_header_t.read(r,false);
            r._is.reset();
            r._is.skip(16);
            byte[] code = r.ReadBytes(h.getLengthC());
            if(isCRC32)
                crc = Crc32.crc32_LSB16(code);
            else
                crc = Crc16.ComputeCRC16(code);
            byte[] c16_new = BitConverter.GetBytes(crc);
            System.out.println("code_front_crc_new="+BitConverter.ToString(c16_new));
            bytes[12+2] = c16_new[0];
            bytes[12+3] = c16_new[1];
        }

        int len = h.getLength();
        if(len>bytes.length)
            throw new Exception("image length error");
        System.out.println("\t*********percent="+Math.round((len*100d/bytes.length))+"%");
        // Returns the same array when no trimming is needed, otherwise a copy of the first len
        // bytes.
        if(bytes.length==len)
            return bytes;

        byte[] btnew = new byte[len];
        System.arraycopy(bytes,0,btnew,0,btnew.length);
        System.out.println("	[data_trim]"+bytes.length+"->"+btnew.length);
        return btnew;
    }
    /**
     * The checksum covers image_length+8 bytes starting at offset 8 and is stored at bytes 6 and
     * 7. For example, image_length 100 needs the array to reach offset 115.
     */
    public static void computeCRC_IMG_DATA(byte[] bytes,boolean is_makeCRC)throws Exception{
        try{
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            AWDataReader r = new AWDataReader(bais);
            img_header_data_t h1 = img_header_data_t.read(r);
            int len = h1.image_length+8;//u16 crc + Reseverd3 + len = 8byte
            byte[] imgData = new byte[len];
            bais.reset();
            bais.skip(8);
            int readLen = bais.read(imgData);
            // A short read means the array ends before the covered region.
            if(readLen!=len)
                throw new Exception("read_crc_body_fail");
            short crc = Crc16.ComputeCRC16(imgData);
            System.out.println("crc_old="+BitConverter.ToString(BitConverter.GetBytes(h1.crc16)));
            System.out.println("crc_new="+BitConverter.ToString(BitConverter.GetBytes(crc)));
            if(is_makeCRC) {
                byte[] bt = BitConverter.GetBytes(crc);
                bytes[4+2] = bt[0];
                bytes[4+3] = bt[1];
            }else{
                if(crc != h1.crc16)
                    throw new Exception("CRC Error");
            }
        }catch(Exception e){
            // Every failure, including a short read or a mismatch, is rethrown as one exception
            // whose message starts with "CRC Error : ".
            e.printStackTrace();
            throw new Exception("CRC Error : "+e.getMessage());
        }
    }
}
