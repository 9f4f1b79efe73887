/*
 * Checks firmware file handling on files that Images builds: reading a flash dump into images,
 * checking an image against an earbud's part number and MCU version, finding damaged bytes by CRC,
 * and round-tripping the file system table and the optional information block. assertThrows
 * matches each failure by a piece of its exception message.
 */
package com.jalbetix.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalbetix.ota.enum_struct.FileSystemTable;
import com.jalbetix.ota.enum_struct.FileSystemTable.ImageName;
import com.jalbetix.ota.enum_struct.ImageInfo;
import com.jalbetix.ota.enum_struct.OptionalInformation;
import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.Crc16;
import com.jalbetix.ota.util.Crc32;
import com.jalbetix.ota.util.Utils;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

/** Reading firmware files, image CRCs, the file system table, optional information. */
public class FirmwareFileTest {

    /**
     * Lets lambdas and method references that throw checked exceptions be passed to assertThrows.
     */
    interface Job {
        void run() throws Exception;
    }

    static void assertThrows(String message, Job job) {
        try {
            job.run();
        } catch (Exception e) {
            // Passes when the message contains the text; any Exception is caught, so its kind is
            // not checked.
            assertTrue(e.getMessage(), e.getMessage().contains(message));
            return;
        }
        fail("no exception: " + message);
    }

    @Test
    public void readsFullDump() throws Exception {
        byte[] cust = Images.cust(false), dsp = Images.dspParam(4, 500), mcu = Images.mcu(5, 0x01020304, 4);
        ReadImageFile file = new ReadImageFile(Images.dump(cust, dsp, mcu));
        List<ImageInfo> list = file.getListImageInfo();
        assertEquals(Arrays.asList(ImageName.CUST_DEFAULT, ImageName.DSP_PARAM, ImageName.MCU_CODE),
                Arrays.asList(list.get(0).name, list.get(1).name, list.get(2).name));
        assertEquals(3, list.size());
        assertArrayEquals(mcu, list.get(2).data);
        assertEquals(cust.length + dsp.length + mcu.length, file.ImageLength());
        assertFalse(file.isLeft());
        assertTrue(new ReadImageFile(Images.dump(true, 1)).isLeft());
        assertEquals("1.2.3.4", file.getCustomerVersion(ImageName.MCU_CODE));
        assertEquals("2.1.0.0.0.0", list.get(2).image_version);
        assertTrue(file.isFullImage());

        ReadImageFile single = new ReadImageFile(mcu);
        assertEquals(ImageName.MCU_CODE, single.getListImageInfo().get(0).name);
        assertFalse(single.isFullImage());
        assertThrows("no_cust_data_image", single::isLeft);
    }

    /**
     * 0x02790100 and 0x12345678 are accepted, while 0x02810001 and 40309009, which is 0x02671111,
     * are refused. Setting DSP_PARAM's format version to 1 makes the list check fail on that
     * image.
     */
    @Test
    public void checksImageVersionAgainstEarbud() throws Exception {
        ReadImageFile file = new ReadImageFile(Images.dump(true, 1));
        file.checkImageVersionMatch(Images.PART_NO, Images.MCU_279);
        file.checkImageVersionMatch(Images.PART_NO, 0x12345678);
        assertThrows("Part No not match", () -> file.checkImageVersionMatch(Images.PART_NO + 1, Images.MCU_279));
        assertThrows("image_version_not_match", () -> file.checkImageVersionMatch(Images.PART_NO, 0x02810001));
        assertThrows("image_version_not_match", () -> file.checkImageVersionMatch(Images.PART_NO, 40309009));
        List<ImageInfo> list = file.getListImageInfo();
        list.get(1).format_version = 1;
        assertThrows("formate_version_not_match, DSP_PARAM", () -> ReadImageFile.checkImageVersionMatch(Images.MCU_279, list));
    }

    /**
     * The code header gives 48 + 100 = 148 bytes, so byte 60 lies in the code and byte 150 in the
     * B region, each caught by its own CRC. The MCU loader of 100 bytes pads to 112, and the main
     * image of 48 + 16 + 600 + 30 = 694 bytes pads to 704, so the check returns 112 + 694 bytes.
     */
    @Test
    public void makesAndChecksImageCrcs() throws Exception {
        for (int format : new int[]{1, 5}) {
            byte[] code = Images.code("DC", format, new byte[0], 100, 40, format);
            assertEquals(ImageName.DSP_CODE, new ReadImageFile(code).getListImageInfo().get(0).name);
            code[60]++;
            assertThrows("CRC Error", () -> ImageStruct.computeCRC_IMG_CODE(code, false));
            code[60]--;
            code[150]++;
            assertThrows("Image Encrypt CRC Error", () -> ImageStruct.computeCRC_IMG_CODE(code, false));
        }
        byte[] data = Images.dspParam(2, 500);
        byte[] longer = Arrays.copyOf(data, data.length + 10);
        assertArrayEquals(data, ImageStruct.getImage(longer));
        data[100]++;
        assertThrows("CRC Error", () -> ImageStruct.computeCRC_IMG_DATA(data, false));

        byte[] mcu = Images.mcu(1, 1, 3);
        assertEquals(112 + 694, ImageStruct.computeCRC_MCU_CODE(mcu).length);
        mcu[200]++;
        assertThrows("CRC Error", () -> ImageStruct.computeCRC_MCU_CODE(mcu));
        assertEquals(0x29B1, Crc16.ComputeCRC16("123456789".getBytes()) & 0xFFFF);
        assertEquals(0x3926, Crc32.crc32_LSB16("123456789".getBytes()) & 0xFFFF);
    }

    /**
     * 36 is the 32-byte prefix plus the table's offset 4. The table's 138 bytes are 8 of header,
     * 16 slots of 8, and a CRC. Byte 20 falls inside slot 1, so changing it breaks the CRC.
     */
    @Test
    public void readsAndWritesFileSystemTable() throws Exception {
        byte[] dump = Images.dump(true, 1);
        AWDataReader reader = new AWDataReader(new ByteArrayInputStream(dump, 36, 1024));
        FileSystemTable fst = FileSystemTable.findFileSystemTable(reader);
        byte[] bin = fst.toBinary();
        assertArrayEquals(Arrays.copyOfRange(dump, 36, 36 + 138), Arrays.copyOf(bin, 138));
        FileSystemTable again = new FileSystemTable(bin);
        assertEquals(Arrays.toString(fst.toFileElements()), Arrays.toString(again.toFileElements()));
        assertEquals(0x20000, again.getFileElement(ImageName.DSP_PARAM).offset);
        assertNull(again.getFileElement(ImageName.Customer0));
        assertTrue(again.toString().contains("=DSP2_CODE"));
        bin[20]++;
        assertThrows("File System Table CRC Error", () -> new FileSystemTable(bin));
    }

    /**
     * The first six bytes are id 07, length 4 and the customer version little-endian, so that
     * record comes first though it was set last. A further 120-byte record pushes the content past
     * 128 bytes.
     */
    @Test
    public void writesAndReadsOptionalInformation() throws Exception {
        OptionalInformation oi = new OptionalInformation();
        oi.addData(OptionalInformation.ID_01_commit_tag_type, "tag".getBytes());
        oi.addData(OptionalInformation.ID_03_commit_short_type, "abc123".getBytes());
        oi.setCustomerVersion(0x01020304);
        byte[] bytes = oi.toBytes(32);
        assertEquals(32, bytes.length);
        assertEquals("07 04 04 03 02 01", Utils.toHexString(bytes, 6));
        OptionalInformation read = new OptionalInformation(bytes);
        assertEquals("tag\r\ncustomer_version=1.2.3.4\r\ncommit_hash=abc123\r\n", read.display_text);
        assertEquals(0x01020304, read.getCustomerVersion());
        oi.addData(OptionalInformation.ID_05_sdk_name_type, new byte[120]);
        assertThrows("exceed 128", () -> oi.toBytes(32));
    }
}
