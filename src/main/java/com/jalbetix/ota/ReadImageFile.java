/*
 * Parses a firmware file into a list of ImageInfo entries and checks them against a device's part
 * number and firmware version. Files of 1 MiB or 2 MiB, optionally with a 32-byte prefix holding
 * part number and ECO, are walked through their file-system table; any other length is parsed as
 * one image. getImage classifies each image by signature and hands it to fetchImageData,
 * fetchCascade or fetchCode. The lookups, isLeft and the version checks all read the list that
 * read builds, so read must run first.
 */
package com.jalbetix.ota;

import com.jalbetix.ota.cmd_const.ImageSignature;
import com.jalbetix.ota.enum_struct.Cust_Image;
import com.jalbetix.ota.enum_struct.FileSystemTable;
import com.jalbetix.ota.enum_struct.FileSystemTable.FileElement;
import com.jalbetix.ota.enum_struct.FileSystemTable.ImageName;
import com.jalbetix.ota.enum_struct.ImageInfo;
import com.jalbetix.ota.enum_struct.fs_code_image_header_t;
import com.jalbetix.ota.enum_struct.img_header_data_t;
import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;
import com.jalbetix.ota.util.VersionCheckUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class ReadImageFile {
	/**
	 * Static and shared by all instances; when true, the int-based part-number check prints both
	 * part numbers.
	 */
	public static boolean IS_CPA = true;
	public String Filename = "";
	/**
	 * Counts only images getListImageInfo returns, so names outside its fixed list and repeated
	 * names are not counted.
	 */
	public int ImageLength() {
		int L = 0;
		for (ImageInfo ii : getListImageInfo()) {
			L += ii.data.length;
		}
		return L;
	}
	/**
	 * Both stay -1 unless read finds a prefix of two or more bytes; a PA of -1 turns the
	 * part-number check off.
	 */
	private short PA = -1;
	private short ECO = -1;
	private FileSystemTable _fst = null;
	
	public void checkImageVersionMatch(int dut_part_no, int mcu_version) throws Exception {
		checkImageVersionMatch(dut_part_no, mcu_version, getListImageInfo());
	}
	
	public void checkImageVersionMatch(int dut_part_no, String mcu_version) throws Exception {
		checkImageVersionMatch(dut_part_no, mcu_version, getListImageInfo());
	}
	
	public void checkImageVersionMatch(int dut_part_no, int mcu_version, List<ImageInfo> listImageInfo) throws Exception {
		System.out.println("checkImageVersionMatch.....");
		if (IS_CPA) {
			System.out.println("dut_part_no=" + dut_part_no);
			System.out.println("PA=" + PA);
		}
		// Compared only when both values are known: a device value of 0 or 1, or a PA of -1, skips
		// straight to the version check.
		if (dut_part_no > 1 && PA > 0 && PA != dut_part_no) {
			throw new Exception("Part No not match");
		}
		checkImageVersionMatch(mcu_version, listImageInfo);
	}
	
	public void checkImageVersionMatch(int dut_part_no, String mcu_version, List<ImageInfo> listImageInfo) throws Exception {
		if (dut_part_no > 1 && PA > 0 && PA != dut_part_no) {
			throw new Exception("Part No not match");
		}
		checkImageVersionMatch(mcu_version, listImageInfo);
	}
	
	/**
	 * Maps known firmware numbers to version prefixes; a number matching none of them returns
	 * without any check, whereas an unknown string throws.
	 */
	public static void checkImageVersionMatch(int mcu_version, List<ImageInfo> listImageInfo) throws Exception {
		if (mcu_version == 40309009) {
			checkImageVersionMatch("1.2", listImageInfo);
		} else if (mcu_version == 40309282) {
			checkImageVersionMatch("1.3", listImageInfo);
		} else if (VersionCheckUtil.is279(mcu_version)) {			
			checkImageVersionMatch("2.", listImageInfo);
		} else if (VersionCheckUtil.is281(mcu_version)) {
			checkImageVersionMatch("3.1", listImageInfo);
		}
	}
	
	public static void checkImageVersionMatch(String mcu_version, List<ImageInfo> listImageInfo) throws Exception {
		// Version 1.2 checks version text only on the three code images; the three data images
		// must lack a code-format header.
		if (mcu_version.startsWith("1.2")) {
			for (ImageInfo ii : listImageInfo) {
				if (ii.name == ImageName.MCU_CODE || ii.name == ImageName.DSP_CODE || ii.name == ImageName.DHA_CODE) {
					if (!ii.image_version.startsWith("1.2")) {
						throw new Exception("image_version_not_match, " + ii.name.toString() + "(" + ii.image_version + ")");
					}
				} else if (ii.name == ImageName.CUST_DEFAULT || ii.name == ImageName.DSP_PARAM || ii.name == ImageName.AUDIO_DATA) {
					if (ii._code_image_header != null) {
						throw new Exception("image_version_not_match, " + ii.name.toString() + "(" + ii.image_version + ")");
					}
				}
			}
		} else if (mcu_version.startsWith("1.3")) {
			for (ImageInfo ii : listImageInfo) {
				if (!ii.image_version.startsWith("1.3")) {
					throw new Exception("image_version_not_match, " + ii.name.toString() + "(" + ii.image_version + ")");
				}
				if (ii.name == ImageName.CUST_DEFAULT || ii.name == ImageName.DSP_PARAM || ii.name == ImageName.AUDIO_DATA) {
					if (ii._code_image_header == null) {
						throw new Exception("image_version_not_match, " + ii.name.toString() + "(" + ii.image_version + ")");
					}
				}
			}
		} else if (mcu_version.startsWith("2.")) {
			for (ImageInfo ii : listImageInfo) {
				if (!ii.image_version.startsWith("2.")) {
					throw new Exception("image_version_not_match, " + ii.name.toString() + "(" + ii.image_version + ")");
				}
				if (ii.format_version != 5) {
					throw new Exception("formate_version_not_match, " + ii.name.toString() + "(" + ii.format_version + ")");
				}
			}
		} else if (mcu_version.startsWith("3.1")) {
			for (ImageInfo ii : listImageInfo) {
				if (!ii.image_version.startsWith("3.1")) {
					throw new Exception("image_version_not_match, " + ii.name.toString() + "(" + ii.image_version + ")");
				}
				if (ii.format_version != 5) {
					throw new Exception("formate_version_not_match, " + ii.name.toString() + "(" + ii.format_version + ")");
				}
			}
		} else {
			throw new Exception("not_support_mcu_version=" + mcu_version);
		}
		
	}
	/**
	 * Fixed order with MCU code last, taking the first stored entry per name; names absent from
	 * the file are left out.
	 */
	public List<ImageInfo> getListImageInfo() {
		List<ImageInfo> ListImageInfo = new ArrayList<ImageInfo>();
		
		ImageName[] allImages = {ImageName.CUST_DEFAULT,
				ImageName.DSP_PARAM,
				ImageName.AUDIO_DATA,
				ImageName.ANC_Parameter,
				ImageName.HA_Parameter,
				ImageName.DSP_CODE,
				ImageName.DHA_CODE,
				
				ImageName.AP_Parameter,
				ImageName.AP_Code,
				ImageName.MCU_CODE,
		};
		for (ImageName name : allImages) {
			ImageInfo ii = getImageInfo(name);
			if (ii != null) {
				ListImageInfo.add(ii);
			}
		}
		
		return ListImageInfo;
	}
	/**
	 * Never cleared, so a second read call appends to the first file's images.
	 */
	private List<ImageInfo> _listImageInfo = new ArrayList<ImageInfo>();
	
	public ReadImageFile() {
		
	}
	
	public ReadImageFile(byte[] imageData) throws Exception {
		read(imageData);
	}
	
	public void read(byte[] imageData) throws Exception {
		int image_length = imageData.length;
		if (image_length == 1024 * 1024 || image_length == 1024 * 1024 + 32 ||
				image_length == 1024 * 1024 * 2 || image_length == 1024 * 1024 * 2 + 32) {
			// Bytes beyond the 1 MiB or 2 MiB body form the prefix: a 1 MiB+32 file gives 32,
			// exact sizes give 0 and no prefix is read.
			int paSize = imageData.length - 1024 * 1024;
			if (imageData.length >= 2097152) {
				paSize = imageData.length - 1024 * 1024 * 2;
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(imageData);
			AWDataReader dataReader = new AWDataReader(bais);
			if (paSize > 0) {
				byte[] pa_data = dataReader.ReadBytes(paSize);

				/* Get part number and ECO from the prefix */
				if (pa_data.length >= 2) {
					// Each field is one unsigned byte widened with a zero second byte.
					PA = BitConverter.ToInt16(new byte[] {pa_data[0], 0}, 0);
					ECO = BitConverter.ToInt16(new byte[] {pa_data[1], 0}, 0);
				}
			}

			// ByteArrayInputStream ignores the read limit, so each reset below returns here and
			// file-table offsets count from the body start, after the prefix.
			dataReader._is.mark(0);
			dataReader.ReadBytes(4);
			FileSystemTable fst = FileSystemTable.findFileSystemTable(dataReader);
			_fst = fst;
			FileElement[] FileElements = fst.toFileElements();
			for (FileElement fe : FileElements) {
				// A size or offset of -1 marks an unused entry; the OTA temporary area and NVDS
				// are never parsed as images.
				if (fe.size == -1 || fe.offset == -1 || fe.name == ImageName.OTA_Tmp || fe.name == ImageName.NVDS) {
					continue;
				}
				dataReader._is.reset();
				dataReader._is.skip(fe.offset);
				byte[] allData = dataReader.ReadBytes(fe.size);
				ImageInfo ii =  getImage(allData);
				if (ii != null) {
					_listImageInfo.add(ii);
				}
			}
		} else {
			ImageInfo ii =  getImage(imageData);
			if (ii != null) {
				_listImageInfo.add(ii);
			}
		}
	}
	
	public boolean isLeft() throws Exception  {

		ImageInfo ii = getImageInfo(ImageName.CUST_DEFAULT);
		if (ii == null) {
			throw new Exception("no_cust_data_image");
		}
		// ID 15 holds the earbud side
		byte[] earbud_side = Cust_Image.getDataByID((byte) 15, ii.data);
		if (earbud_side != null && earbud_side.length > 0) {
			// Bit 0x02 clear means left, set means right.
			return (earbud_side[0] & 0x02) == 0;
		}
		throw new Exception("unknow_left_or_right");		
	}
	
	public boolean isFullImage() {
		// False for single-image files, and for sized files in which no entry was recognised.
		return _listImageInfo.size() > 0 && _fst != null;
	}
	
	/**
	 * Returns the first matching entry's value, or an empty string when the name is absent.
	 */
	public String getCustomerVersion(ImageName target) {
		for (ImageInfo ii : _listImageInfo) {
			if (ii.name == target) {
				return ii.getCustomerVersion();
			}
		}
		return "";
	}
	
	public ImageInfo getImageInfo(ImageName target) {
		for (ImageInfo ii : _listImageInfo) {
			if (ii.name == target) {
				return ii;
			}
		}
		return null;
	}

	private ImageInfo getImage(byte[] allData) throws Exception {
		// Bytes 24-25 identify cascaded MCU and AP images, the 32-bit value at offset 0 data and
		// single code images; data is tested first and unknown signatures give null.
		byte[] signature = {allData[24], allData[25]};
		ByteArrayInputStream bais = new ByteArrayInputStream(allData);
		AWDataReader dataReader = new AWDataReader(bais);
		int Signature = dataReader.ReadInt32();
		// With no mark set, reset returns to offset 0, so each fetch method reads the header from
		// the start.
		dataReader._is.reset();

		ImageInfo ii = new ImageInfo();

		ii.data = allData;

		if (ImageSignature.isDataImage(Signature)) {
			fetchImageData(ii, dataReader, allData);
		} else if (Utils.isSame(signature, ImageSignature.MCU_Code) || Utils.isSame(signature, ImageSignature.AP_Code)
				|| Utils.isSame(signature, ImageSignature.AP_Parameter)) {
			fetchCascade(ii, dataReader);

		} else if (ImageSignature.isCodeImage(Signature)) {
			fetchCode(ii, dataReader, allData);
			
		} else {
			return null;
		}

		return ii;
	}
	
	/**
	 * Reads back-to-back segments until the stream is empty or a header fails to parse, then
	 * replaces ii.data with the joined, 16-byte-padded segments.
	 */
	private void fetchCascade(ImageInfo ii, AWDataReader dataReader) throws Exception {
		List<fs_code_image_header_t> listHeader = new ArrayList<fs_code_image_header_t>();
		ArrayList<Byte> allFirmware = new ArrayList<Byte>();
		
		do {
			fs_code_image_header_t Header = null;
			try {
				// Resetting after the peek leaves the header in the stream, so ReadBytes below
				// copies header and payload together.
				dataReader._is.mark(0);
				Header = fs_code_image_header_t.read(dataReader, true);
				dataReader._is.reset();
			} catch (Exception e) {
				break;
			}

			int dataLen = Header.getLength();
			byte[] firmware = dataReader.ReadBytes(dataLen);
			byte[] padding = new byte[0];

			// A 100-byte segment leaves 4 over, so 12 padding bytes are read and kept, giving 112;
			// a multiple of 16 gets none.
			if (dataLen % 16 > 0) {
				padding  = dataReader.ReadBytes(16 - (dataLen % 16));
			}

			// The returned array is discarded here, unlike fetchCode, which keeps it as the image
			// data.
			ImageStruct.computeCRC_IMG_CODE(firmware, false);

			listHeader.add(Header);
			Utils.append(allFirmware, firmware);
			Utils.append(allFirmware, padding);
		} while (dataReader._is.available() > 0);
		if (listHeader.size() == 0){
			throw new Exception("image_not_found");
		}

		byte[] data = Utils.toArray(allFirmware);
		ii.data = data;

		fillImageInfo(ii, listHeader);

	}

	/**
	 * The first header's signature picks the kind: MCU takes its metadata from the last header, AP
	 * from the first; any other signature leaves ii unchanged.
	 */
	public static void fillImageInfo (ImageInfo ii, List<fs_code_image_header_t> listHeader) throws Exception {
		if (listHeader.size() == 0) {
			throw new Exception("no_image_found");

		} else if (listHeader.get(0).getImageSignature() == BitConverter.ToInt16(ImageSignature.MCU_Code, 0)) {
			fs_code_image_header_t finalHeader = listHeader.get(listHeader.size() - 1);
			ii.image_version = finalHeader.ToVersionString();
			ii.name = ImageName.MCU_CODE;
			ii.image_signature = BitConverter.GetBytes(finalHeader.getImageSignature());
			ii.format_version = finalHeader.getFormatVersion();
			ii.customer_version = finalHeader.customer_version;
			ii.optional_data = finalHeader.optional_data;
			ii.is_code_format = true;
			ii._code_image_header = finalHeader;

		} else if (listHeader.get(0).getImageSignature() == BitConverter.ToInt16(ImageSignature.AP_Code, 0)
				|| listHeader.get(0).getImageSignature() == BitConverter.ToInt16(ImageSignature.AP_Parameter, 0)) {

			fs_code_image_header_t finalHeader = listHeader.get(0);
			ii.image_version = finalHeader.ToVersionString();
			ii.name = ImageName.AP_Code;
			ii.image_signature = BitConverter.GetBytes(finalHeader.getImageSignature());
			ii.format_version = finalHeader.getFormatVersion();
			ii.customer_version = finalHeader.customer_version;
			ii.optional_data = finalHeader.optional_data;
			ii.is_code_format = true;
			ii._code_image_header = finalHeader;

			// Named AP_Parameter only when the first header carries that signature.
			if(finalHeader.getImageSignature() == BitConverter.ToInt16(ImageSignature.AP_Parameter, 0)){
				ii.name = ImageName.AP_Parameter;
			}
		}

	}
	
	private void fetchCode(ImageInfo ii, AWDataReader dataReader, byte[] allData) throws Exception {
		fs_code_image_header_t ih = fs_code_image_header_t.read(dataReader, true);
		ii.image_version = ih.ToVersionString();
		ii.image_signature = BitConverter.GetBytes(ih.getImageSignature());
		ii.format_version = ih.getFormatVersion();
		ii.optional_data = ih.optional_data;
		ii.customer_version = ih.customer_version;
		ii.name = ImageSignature.getImageName(ih.getImageSignature());
		ii.is_code_format = true;
		ii._code_image_header = ih;
		// The stored data is what computeCRC_IMG_CODE returns, not the raw input.
		ii.data = ImageStruct.computeCRC_IMG_CODE(allData, false);
	}

	private void fetchImageData(ImageInfo ii, AWDataReader dataReader, byte[] allData) throws Exception {
		// Runs on the whole file entry before the header is parsed; its return value is discarded.
		ImageStruct.computeCRC_IMG_DATA(allData, false);

		img_header_data_t ih = img_header_data_t.read(dataReader);
		ii.image_version = ih.ToVersionString();
		ii.image_signature = BitConverter.GetBytes(ih.image_signature);
		ii.name = ImageSignature.getImageName(ih.image_signature);
		ii.format_version = ih.get_format_version();

		// Rewinds to offset 0 so the kept data starts at the header and stops at header plus image
		// length, dropping trailing bytes.
		dataReader._is.reset();
		ii.data = dataReader.ReadBytes(ih.image_length + ih.HeaderLength);
		// For example, 600 bytes kept out of 1000 prints 60%.
		System.out.println("\t*********percent=" + Math.round(ii.data.length * 100.0 / allData.length) + "%");
	}


}
