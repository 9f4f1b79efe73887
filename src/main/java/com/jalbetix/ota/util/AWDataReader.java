package com.jalbetix.ota.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Little-endian reader over a stream; callers mark, reset and skip the stream through _is.
 */
public class AWDataReader
{
    public InputStream _is;

    public AWDataReader(InputStream is)
    {
        _is = is;
    }

    /**
     * Returns exactly n bytes, or throws when the stream holds fewer.
     */
    public byte[] ReadBytes(int n) throws IOException
    {
        // Rejects negative n before any allocation.
        if (n < 0)
        {
            throw new IOException("ReadBytes length error : " + n);
        }
        byte[] buf = new byte[n];
        int pos = 0;
        // read may return fewer bytes than asked for, so the loop continues until n are in.
        while (pos < n)
        {
            int len = _is.read(buf, pos, n - pos);
            if (len <= 0)
            {
                throw new IOException("ReadBytes end of stream : " + pos + "/" + n);
            }
            pos += len;
        }
        return buf;
    }

    public int ReadInt32() throws IOException
    {
        return BitConverter.ToInt32(ReadBytes(4), 0);
    }

    public short ReadInt16() throws IOException
    {
        return BitConverter.ToInt16(ReadBytes(2), 0);
    }

    public byte ReadByte() throws IOException
    {
        return ReadBytes(1)[0];
    }

    public boolean isEOF() throws IOException
    {
        // available() counts the bytes readable without blocking. For a ByteArrayInputStream that
        // is exactly what remains.
        return _is.available() <= 0;
    }
}
