/*
 * Holds one image's name, file name, bytes and the version data taken from its code header and
 * optional information, and formats the customer version and version text for display.
 */
package com.jalbetix.ota.enum_struct;

import com.jalbetix.ota.util.BitConverter;
import com.jalbetix.ota.util.Utils;

public class ImageInfo
{
    public FileSystemTable.ImageName name = FileSystemTable.ImageName.UNKNOW;

    public String local_filename = "";

    public byte[] data;

    public boolean is_code_format = false;

    public fs_code_image_header_t _code_image_header;

    public String image_version;
    public byte[] image_signature;
    public String optional_data;
    public short format_version;

    public int customer_version;

    /**
     * -1 is what OptionalInformation.getCustomerVersion returns with no customer version record;
     * otherwise the int's bytes are reversed and each is appended as a signed decimal, joined by
     * dots.
     */
    public String getCustomerVersion()
    {
        if (this.customer_version == -1)
        {
            return "";
        }
        byte[] bytes = Utils.getReverseCopy(BitConverter.GetBytes(this.customer_version));
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < bytes.length; n++)
        {
            if (sb.length() > 0)
            {
                sb.append(".");
            }
            sb.append(bytes[n]);
        }

        return sb.toString();
    }

    /**
     * The CRLF separator is added only when the trimmed image_version is non-empty.
     */
    public String getVersionOptionalData()
    {
        StringBuilder sb = new StringBuilder();
        if (this.image_version != null)
        {
            sb.append(this.image_version.trim());
        }
        if (sb.length() > 0)
        {
            sb.append("\r\n");
        }
        if (this.optional_data != null)
        {
            sb.append(this.optional_data.trim());
        }
        return sb.toString();
    }

    @Override
    public String toString()
    {
        return "name=" + this.name + ",image_version=" + this.image_version;
    }
}
