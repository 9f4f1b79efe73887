/*
 * Holds the state of one pending command response: a receiving thread passes incoming frames to
 * isOK(List), which stores the first frame matching match_seq and match_data in result and sets
 * IS_OK, while the caller blocks in wait_ack and then reads status bytes at fixed offsets in
 * result.
 */
package com.jalbetix.ota;

import android.util.Log;

import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;
import com.renmevio.awotaer.OTAer;

import java.util.List;

public class ResReadInfo {
	private static final String TAG = "AW_RRI";
	public long start = System.currentTimeMillis();
	public Boolean IS_OK = false;
	public Boolean RES_OK = false;

	public int[] match_seq = new int[0];
	public byte[] match_data = new byte[0];
	public byte[] result = new byte[0];

	/**
	 * Returns true whenever a response arrived; the status byte at offset 12 goes only into
	 * RES_OK, and only if the frame has at least 13 bytes.
	 */
	public boolean isHA_OK(int Timeout)
	{
		wait_ack(Timeout);
		if(!IS_OK)
			return false;
		else if (result.length >= 13)
			RES_OK = result[12] == 0x00;
		
		return true;
	}
	
	public boolean isHA_event_OK(int Timeout)
	{
		wait_ack(Timeout);		
		if(!IS_OK)
			return false;
		else if (result.length >= 14)
			RES_OK = result[13] == 0x00;
		return true;
	}
	
	public boolean isDSPCmdOK(int Timeout) throws Exception
	{
		wait_ack(Timeout);
		if(!IS_OK)
			throw new Exception("No Response");
		else if(result.length < 12 + 4)
			return false;

		// The status is the 32-bit value at offset 12, with zero meaning success.
		return BitConverter.ToInt32(result, 12) == 0;
	}
	
	public boolean isCT03DebugOK(byte category,int Timeout)
	{
		wait_ack(Timeout);
		if(!IS_OK) 
			return false;
		
		if(result.length < 12 + 2)
			return false;
		
		if(result[10] != 0x03)
			return false;
		if(result[12] != category)
			return false;
		
		return result[13] == 0x00;
	}
	
	public boolean isMMICmdOK(int Timeout) throws Exception {
		wait_ack(Timeout);
		if(!IS_OK) {
			throw new Exception("no_response");
		}
		if(result.length < 12 + 3){
			throw new Exception("no_response_length_not_enough");
		}

		return result[14] == 0x00;
	}
	public boolean isOTACmdOK(int Timeout, boolean isThrow) throws Exception {
		wait_ack(Timeout);
		if(!IS_OK) return false;
		if(result.length < 12 + 1) return false;
		
		// Status 0x00 and 0x01 both count as success.
		if (result[12] == 0x00 || result[12] == 0x01) {
			RES_OK = true;
			return true;
		}

		if (isThrow) {
			throw new Exception("Response Fail (" + Utils.toHex(result[12]) + ")");
		}
		return false;
	}
	public boolean isOTACmdOK(int Timeout){
		wait_ack(Timeout);
		if(!IS_OK) return false;
		if(result.length < 12 + 1) return false;
		
		if (result[12] == 0x00 || result[12] == 0x01) {
			RES_OK = true;
			return true;
		}
		return false;
	}
	
	/**
	 * Waits at most three times for Timeout ms each, rechecking IS_OK before and after each wait;
	 * a Timeout of 0 waits without limit.
	 */
	private void wait_ack(int Timeout) {
		if (IS_OK == true)
			return;
		synchronized (this)
		{
			for (int i = 0; ; i++)
			{
				OTAer.otaLogs =  OTAer.otaLogs +"AW_RRI***Retry #: " + i +  "IS_OK: " + IS_OK+ "\n" ;
				Log.d(TAG, "***Retry #: " + i +  "IS_OK: " + IS_OK);

				if (IS_OK == true)
					break;

				try {
					this.wait(Timeout);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (IS_OK == true)
					break;

				if (i >= 2)
					break;
			}
		}
	}
	public boolean isOK(int Timeout) {
		wait_ack(Timeout);
		return IS_OK;
	}
	public boolean isOK(List<byte[]> allRes) {
		if (match_seq == null)
			return false;
		if (match_data == null)
			return false;
		
		if (match_seq.length == 0)
			return false;
		if (match_data.length == 0)
			return false;
		
		if (match_seq.length != match_data.length)
			return false;
		
		// A frame must be longer than the largest match index so every compared offset exists:
		// match_seq {10,12} needs at least 13 bytes holding the given values at offsets 10 and 12.
		int max = 0;
		for (int i : match_seq) {
			if (i > max) {
				max = i;
			}
		}

		for (byte[] oneRes : allRes) {
			if (oneRes == null)
				continue;
			
			if (oneRes.length <= max)
				continue;
			
			boolean b = true;
			for (int index = 0; index < match_seq.length; index ++) {
				int dataIndex = match_seq[index];
				byte dataV = match_data[index];
				if (oneRes[dataIndex] != dataV)
					b = false;
			}

			if (b) {
				result = oneRes;
				IS_OK = true;
				break;
			}
		}
		
		// Returns IS_OK even when no frame matched here, so a result set earlier still reports
		// true.
		return IS_OK;
	}
	
}
