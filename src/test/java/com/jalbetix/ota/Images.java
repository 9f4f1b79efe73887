package com.jalbetix.ota;

import com.jalbetix.ota.enum_struct.OptionalInformation;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Crc16;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Builds firmware files in the formats of the design notes, for the tests and the example.
 */
public class Images {
    public static final int PART_NO = 7;
    public static final int MCU_279 = 0x02790100;

    /**
     * A code image: the 48-byte PXAT header, the optional data, code, then the B region; CRCs made.
     */
    public static byte[] code(String sig, int format, byte[] opt, int codeLen, int bLen, int seed) throws Exception {
        // The header is 16 + 8 + 2 + 6 + 16 = 48 bytes.
        ByteBuffer bb = ByteBuffer.allocate(48 + opt.length + codeLen + bLen).order(ByteOrder.LITTLE_ENDIAN);
        bb.put("PXAT".getBytes()).putInt(48 + codeLen).putShort((short) format).putInt(0).putShort((short) 0);
        // These version bytes read back as "2.1.0.0.0.0".
        bb.put("UUID0001".getBytes()).put(sig.getBytes()).put(new byte[]{2, 1, 0, 0, 0, 0});
        bb.putInt(0).putInt(opt.length).putInt(bLen).putInt(0).put(opt);
        // fill starts at the current position, so code and B bytes follow the optional data.
        byte[] b = fill(bb, seed);
        // true writes the CRCs into b in place.
        ImageStruct.computeCRC_IMG_CODE(b, true);
        return b;
    }

    /**
     * A data image: the 16-byte PXAD header, version 2.1, then the body; CRC made.
     */
    public static byte[] data(String sig, int format, byte[] body) throws Exception {
        ByteBuffer bb = ByteBuffer.allocate(16 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        // The CRC field is 0 here and gets filled by computeCRC_IMG_DATA.
        bb.put("PXAD".getBytes()).put((byte) 2).put((byte) 1).putShort((short) 0).put(sig.getBytes());
        bb.put((byte) format).put((byte) 0).putInt(body.length).put(body);
        ImageStruct.computeCRC_IMG_DATA(bb.array(), true);
        return bb.array();
    }

    /** CUST_DEFAULT, whose record 15 holds the side: bit 0x02 clear for left. */
    public static byte[] cust(boolean left) throws Exception {
        // Record id 1 with 8 bytes, then record 15 with 1 byte: 0 for left, 2 for right.
        return data("CD", 5, new byte[]{1, 8, 1, 2, 3, 4, 5, 6, 7, 8, 15, 1, (byte) (left ? 0 : 2)});
    }

    public static byte[] dspParam(int seed, int size) throws Exception {
        return data("DP", 5, fill(ByteBuffer.allocate(size), seed));
    }

    /**
     * Cascaded MCU image: a 2nd-stage loader, then the MCU code with its customer version, each
     * padded to 16 bytes.
     */
    public static byte[] mcu(int format, int customerVersion, int seed) throws Exception {
        OptionalInformation oi = new OptionalInformation();
        oi.addData(OptionalInformation.ID_05_sdk_name_type, "sdk".getBytes());
        oi.setCustomerVersion(customerVersion);
        // The loader is 48 + 32 + 20 = 100 bytes, zero-padded to 112. The main image is 694 bytes,
        // padded to 704.
        byte[] loader = code("MC", format, new byte[0], 32, 20, seed);
        byte[] main = code("MC", format, oi.toBytes(16), 600, 30, seed + 1);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(Arrays.copyOf(loader, 112));
        bos.write(Arrays.copyOf(main, 704));
        return bos.toByteArray();
    }

    /**
     * A 1 MiB flash dump after a 32-byte prefix holding the part number, its file system table at
     * offset 4; images go to table slots 5 (CUST_DEFAULT), 6 (DSP_PARAM), 0 (MCU_CODE).
     */
    public static byte[] dump(byte[] cust, byte[] dspParam, byte[] mcu) {
        // 0xFF marks erased flash. Anything not written keeps it.
        byte[] file = new byte[32 + 1024 * 1024];
        Arrays.fill(file, (byte) 0xFF);
        file[0] = PART_NO;
        ByteBuffer fst = ByteBuffer.wrap(file, 36, 138).order(ByteOrder.LITTLE_ENDIAN);
        fst.put("PXFS".getBytes()).putShort((short) 1).putShort((short) 0);
        int[] slot = {5, 6, 0};
        byte[][] images = {cust, dspParam, mcu};
        for (int n = 0; n < 3; n++) {
            // Offsets 0x10000, 0x20000 and 0x30000 count from the end of the 32-byte prefix.
            int offset = 0x10000 * (n + 1);
            // Each slot holds an offset and a length, after the table's 8-byte header.
            ByteBuffer.wrap(file, 36 + 8 + slot[n] * 8, 8).order(ByteOrder.LITTLE_ENDIAN).putInt(offset).putInt(images[n].length);
            System.arraycopy(images[n], 0, file, 32 + offset, images[n].length);
        }
        // The CRC covers bytes 0..135 of the table and is stored at 136..137.
        byte[] crc = BitConverter.GetBytes(Crc16.ComputeCRC16(Arrays.copyOfRange(file, 36, 36 + 136)));
        System.arraycopy(crc, 0, file, 36 + 136, 2);
        return file;
    }

    public static byte[] dump(boolean left, int seed) throws Exception {
        return dump(cust(left), dspParam(seed, 5000), mcu(5, 0x01020304, seed));
    }

    static byte[] fill(ByteBuffer bb, int seed) {
        // Byte n is (n × 31 + seed) cut to 8 bits, so different seeds give different images.
        for (int n = bb.position(); n < bb.limit(); n++)
            bb.put((byte) (n * 31 + seed));
        return bb.array();
    }

    /**
     * Writes stereo.bin, left.bin and right.bin to the folder given.
     */
    public static void main(String[] args) throws Exception {
        // Without an argument the files go to target/fw.
        File dir = new File(args.length > 0 ? args[0] : "target/fw");
        dir.mkdirs();
        Files.write(new File(dir, "stereo.bin").toPath(), dump(true, 1));
        Files.write(new File(dir, "left.bin").toPath(), dump(true, 2));
        Files.write(new File(dir, "right.bin").toPath(), dump(false, 3));
        System.out.println("firmware files in " + dir);
    }
}
