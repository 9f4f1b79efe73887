/*
 * Parses and builds a sequence of id/length/data records carrying build details such as commit
 * tag, date, hash, SDK name and version, and customer version. Parsing stores each record through
 * addData into _dicData and the ordered _listIdSeq and builds display_text; toBytes writes the
 * records back in _listIdSeq order, customer version first, into a zero-filled buffer whose zeros
 * the parser skips as empty records.
 */
package com.jalbetix.ota.enum_struct;

import com.jalbetix.ota.util.AWDataReader;
import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OptionalInformation
{
    public final static byte ID_01_commit_tag_type = 0x01;
    public final static byte ID_02_commit_date_type = 0x02;
    public final static byte ID_03_commit_short_type = 0x03;
    public final static byte ID_04_commit_version_type = 0x04;
    public final static byte ID_05_sdk_name_type = 0x05;
    public final static byte ID_06_sdk_version_type = 0x06;
    public final static byte ID_07_customer_version_type = 0x07;

    /**
     * Order in which ids were first added; it sets record order in toBytes, and adding an id again
     * keeps its first position.
     */
    List<Byte> _listIdSeq = new ArrayList<Byte>();
    /**
     * Latest data per id; a repeated id in the input replaces the earlier value.
     */
    HashMap<Byte, byte[]> _dicData = new HashMap<Byte, byte[]>();

    public String display_text = "";

    public OptionalInformation()
    {
    }

    public OptionalInformation(byte[] binary) throws Exception
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(binary);
        AWDataReader reader = new AWDataReader(bais);

        this.fetch_optional_data(reader);
    }

    /**
     * Stores the bytes BitConverter.GetBytes produces, the same bytes getCustomerVersion decodes
     * with ToInt32.
     */
    public void setCustomerVersion(int customer_version)
    {
        if (!_listIdSeq.contains(ID_07_customer_version_type))
        {
            _listIdSeq.add(ID_07_customer_version_type);
        }
        this._dicData.put(ID_07_customer_version_type, BitConverter.GetBytes(customer_version));
    }

    /**
     * Returns -1 when no customer version record exists; ImageInfo.getCustomerVersion shows -1 as
     * an empty string.
     */
    public int getCustomerVersion() throws Exception
    {
        if (this._dicData.containsKey(ID_07_customer_version_type))
        {
            return BitConverter.ToInt32(this._dicData.get(ID_07_customer_version_type), 0);
        }
        else
        {
            return -1;
        }
    }

    public void fetch_optional_data(AWDataReader reader) throws Exception
    {
        StringBuilder sb1 = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();

        // Each record is one id byte, one length byte, then that many data bytes.
        while (!reader.isEOF())
        {
            byte id = reader.ReadByte();
            // A zero id at the end of input ends the loop; elsewhere a length byte is still read,
            // so zero padding is consumed two bytes at a time through the len == 0 branch.
            if (id == 0)
            {
                if (reader.isEOF())
                {
                    break;
                }
            }

            byte len = reader.ReadByte();
            // Empty records are skipped without being stored or shown.
            if (len == 0)
            {
                continue;
            }

            byte[] data = reader.ReadBytes(len);

            // Every record with data is stored, unknown ids included, so toBytes writes them back.
            this.addData(id, data);

            String text = new String(data, StandardCharsets.UTF_8);

            // Commit tags and unknown ids go to sb1 and labelled fields to sb2, so display_text
            // lists all sb1 lines first whatever the input order.
            if (id == ID_01_commit_tag_type)
            {
                //commit_tag=
                sb1.append(text).append("\r\n");
            }
            else if (id == ID_02_commit_date_type)
            {
                //commit_date=
                sb2.append("commit_date=").append(text).append("\r\n");
            }
            else if (id == ID_03_commit_short_type)
            {
                //commit_hash=
                sb2.append("commit_hash=").append(text).append("\r\n");
            }
            else if (id == ID_04_commit_version_type)
            {
                //commit_version=
                byte[] arr = Utils.getReverseCopy(data);
                // Reversed, then the dashes between bytes are dropped, e.g. data 12 34 is shown as
                // 3412.
                sb2.append("commit_version=").append(BitConverter.ToString(arr).replace("-", "")).append("\r\n");
            }
            else if (id == ID_05_sdk_name_type)
            {
                //sdk_name=
                sb2.append("sdk_name=").append(text).append("\r\n");
            }
            else if (id == ID_06_sdk_version_type)
            {
                //sdk_version=
                sb2.append("sdk_version=").append(text).append("\r\n");
            }
            else if (id == ID_07_customer_version_type)
            {
                //customer_version=
                byte[] arr = Utils.getReverseCopy(data);
                String ver = Utils.toVersionText(arr);
                sb2.append("customer_version=").append(ver).append("\r\n");
            }
            else
            {
                sb1.append(id).append("=").append(text).append("\r\n");
            }
        }

        this.display_text = sb1.toString() + sb2.toString();
    }

    public void addData(byte id, byte[] data)
    {
        if (!this._listIdSeq.contains(id))
        {
            this._listIdSeq.add(id);
        }

        this._dicData.put(id, data);
    }

    public byte[] toBytes(int AdditionDataLength) throws Exception
    {
        //customer version entry is always written first
        if (this._listIdSeq.contains(ID_07_customer_version_type))
        {
            // The Byte cast selects remove(Object); a plain byte would call remove(int index)
            // instead.
            this._listIdSeq.remove((Byte) ID_07_customer_version_type);
            this._listIdSeq.add(0, ID_07_customer_version_type);
        }

        List<Byte> list = new ArrayList<Byte>();

        for (Byte id : this._listIdSeq)
        {
            // Ids enter _listIdSeq only together with a _dicData entry, through addData or
            // setCustomerVersion.
            byte[] data = this._dicData.get(id);

            // One length byte, matching the single byte fetch_optional_data reads.
            byte len = (byte) data.length;
            list.add(id);
            list.add(len);
            for (byte b : data)
            {
                list.add(b);
            }
        }

        //grow to the content size, rounded up to a multiple of 16
        if (list.size() > AdditionDataLength)
        {
            // E.g. 37 bytes of records with a requested 32 grow to 37, then 37 % 16 = 5 adds 11
            // for 48; content that already fits keeps the requested length.
            AdditionDataLength = list.size();
            int remainder = AdditionDataLength % 16;
            if (remainder > 0)
            {
                AdditionDataLength += 16 - remainder;
            }
        }

        if (list.size() > AdditionDataLength)
        {
            throw new Exception("OptionalInformation len exceed " + AdditionDataLength);
        }

        // Content over 128 bytes is rejected even after the buffer has grown to hold it.
        if (list.size() > 128)
        {
            throw new Exception("OptionalInformation length exceed 128");
        }

        // Bytes past the records stay zero, which fetch_optional_data reads back as empty records
        // and skips.
        byte[] ret = new byte[AdditionDataLength];

        for (int n = 0; n < list.size(); n++)
        {
            ret[n] = list.get(n);
        }

        return ret;
    }
}
