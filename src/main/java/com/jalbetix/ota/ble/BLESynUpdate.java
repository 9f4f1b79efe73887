/*
 * Runs a synchronized firmware update across either a left/right pair of earbuds or a single
 * stereo device, pushing each image over BLE and then telling the device to apply it. A
 * constructor checks image versions when ReadImageFile.IS_CPA is set, and puts the target into OTA
 * mode; update() is then called to do the transfer, and getProgressBytes() can be polled
 * meanwhile. Both update paths walk one merged list of image names from getUpdateImageList() and
 * add each finished image's length to a per-device byte counter. A caller-polled counter combines
 * those finished byte totals with the device's own live count to report progress.
 */
package com.jalbetix.ota.ble;

import com.jalbetix.ota.ReadImageFile;
import com.jalbetix.ota.cmd_const.GRS_STATUS;
import com.jalbetix.ota.cmd_const.GRS_STATUS2;
import com.jalbetix.ota.enum_struct.FileSystemTable.ImageName;
import com.jalbetix.ota.enum_struct.ImageInfo;
import com.jalbetix.ota.util.GRSException;
import com.renmevio.awotaer.OTAer;

import java.util.ArrayList;
import java.util.List;

public class BLESynUpdate {

    private static final String TAG = "AW_OTA";

    DeviceObjBLE _dev_left;
    DeviceObjBLE _dev_right;
    DeviceObjBLE _dev_stereo;

    ReadImageFile _image_left;
    ReadImageFile _image_right;
    ReadImageFile _image_stereo;

    private boolean _is_stereo_only = false;
    int _left_byte_count=0;
    int _right_byte_count=0;
    int _stereo_byte_count=0;

    /**
     * Only the device that reports itself primary is switched into OTA mode; the other earbud is
     * left alone here. If version checking fails, the exception is thrown before OTA mode is
     * entered.
     */
    public BLESynUpdate(ReadImageFile image_l, ReadImageFile image_r, DeviceObjBLE dev_l, DeviceObjBLE dev_r) throws Exception {
        _image_left = image_l;
        _image_right = image_r;
        _dev_left = dev_l;
        _dev_right = dev_r;

        if (ReadImageFile.IS_CPA) {
            dev_l.checkImageVersionMatch(image_l);
            dev_r.checkImageVersionMatch(image_r);
        }

        if (dev_l.isPrimary()) {
            dev_l.send_OTA_MODE(true);
        } else {
            dev_r.send_OTA_MODE(true);
        }
    }

    /**
     * Sets _is_stereo_only, which routes update(), getProgressBytes() and getUpdateImageList() to
     * the single-device branches.
     */
    public BLESynUpdate(ReadImageFile image_stereo,  DeviceObjBLE dev_stereo) throws Exception {
        _image_stereo = image_stereo;
        _dev_stereo = dev_stereo;
        _is_stereo_only = true;

        if (ReadImageFile.IS_CPA) {
            dev_stereo.checkImageVersionMatch(image_stereo);
        }

        dev_stereo.send_OTA_MODE(true);
    }

    public void update(boolean is_high_priority, int pre_send_count) throws Exception {
        if (_is_stereo_only) {
            update_stereo( is_high_priority, pre_send_count);
        } else {
            update_grs( is_high_priority, pre_send_count);
        }

    }

    /**
     * Streams every image from _image_stereo to the one stereo device, sending an update command
     * after each image name.
     */
    private void update_stereo(boolean is_high_priority, int pre_send_count) throws Exception {
        //合并左右耳需升级的image,避免重复升级images
        List<ImageName> listName = getUpdateImageList();

        OTAer.otaLogs +="AW_OTA listName.size()="+listName.size();
        System.out.println("AW_OTA listName.size()="+listName.size());

        // The pre-send count and counters must be set before the first status command so that the
        // command itself starts from a clean count.
        _dev_stereo.setPreSendCount(pre_send_count);
        _dev_stereo.resetCount();

        GRS_STATUS grs_status= _dev_stereo.send_OTA_CMD_GET_GRS_STATUS();
        // Only a device reporting a left or right GRS role is rejected; any other status proceeds
        // with the update.
        if (grs_status==GRS_STATUS.GRS_L ||grs_status==GRS_STATUS.GRS_R) {
            throw new Exception("not_stereo_device");
        }
        // Priority is raised once for the whole transfer here, unlike the pair path which
        // re-requests it per image.
        if (is_high_priority) {
            _dev_stereo.getICommander().requestConnectionPriority_HIGH();
        }

        for (ImageName imageName:listName) {
            OTAer.otaLogs +="AW_OTA syn_update="+imageName.toString();
            System.out.println("AW_OTA syn_update="+imageName);

            ImageInfo image_stereo = _image_stereo.getImageInfo(imageName);

            // A name with no image in this file skips the write but still gets an update command
            // with argument 0.
            if (image_stereo!=null) {
                _dev_stereo.writeFlashOTA2_try_crc(image_stereo.data);
                // The finished length is banked before resetCount(), so getProgressBytes() neither
                // drops nor double-counts this image.
                _stereo_byte_count+=image_stereo.data.length;
                _dev_stereo.resetCount();
            }
            _dev_stereo.send_OTA_CMD_UPDATE((byte)0);
        }

    }
    /**
     * Checks that each device and image file sits on its expected ear, then sends each image to
     * left then right, and has the primary apply it.
     */
    private void update_grs(boolean is_high_priority, int pre_send_count) throws Exception {
        //合并左右耳需升级的image,避免重复升级images
        List<ImageName> listName = getUpdateImageList();

        OTAer.otaLogs +="AW_OTA listName.size()="+listName.size();
        System.out.println("AW_OTA listName.size()="+listName.size());

        _dev_left.setPreSendCount(pre_send_count);
        _dev_right.setPreSendCount(pre_send_count);
        _dev_left.resetCount();
        _dev_right.resetCount();
        // Both devices are queried before either check, so a wrong right earbud is reported only
        // after the left one passes.
        GRS_STATUS2 grs_l= _dev_left.send_OTA_CMD_GRS_STATUS2();
        GRS_STATUS2 grs_r = _dev_right.send_OTA_CMD_GRS_STATUS2();

        OTAer.otaLogs +="AW_OTA : ======================================================\n";
        System.out.println("======================================================");
        OTAer.otaLogs +="AW_OTA : grs_l="+grs_l+"\n";System.out.println("grs_l="+grs_l);
        OTAer.otaLogs +="AW_OTA : grs_r="+grs_r+"\n";System.out.println("grs_r="+grs_r);

        OTAer.otaLogs +="AW_OTA : image_l="+_image_left.isLeft()+"\n";System.out.println("image_l="+_image_left.isLeft());
        OTAer.otaLogs +="AW_OTA : image_r="+!_image_right.isLeft()+"\n";System.out.println("image_r="+!_image_right.isLeft());


        if (grs_l!=GRS_STATUS2.GRS_L_Primary && grs_l!=GRS_STATUS2.GRS_L_Secondary) {
            throw new GRSException("L","device left not grs_left");
        }

        if (grs_r!=GRS_STATUS2.GRS_R_Primary && grs_r!=GRS_STATUS2.GRS_R_Secondary) {
            throw new GRSException("R","device right not grs_right");
        }

        //判断固件是否符合grs状态
        if (grs_l!=GRS_STATUS2.GRS_L_Primary && grs_l!=GRS_STATUS2.GRS_L_Secondary) {
            throw new GRSException("L","device left not grs_left");
        }

        if (grs_r!=GRS_STATUS2.GRS_R_Primary && grs_r!=GRS_STATUS2.GRS_R_Secondary) {
            throw new GRSException("R","device right not grs_right");
        }

        // The image files must match sides too: _image_left has to report isLeft() true and
        // _image_right false.
        if (!_image_left.isLeft()) {
            throw new Exception("image not left");
        }
        if (_image_right.isLeft()) {
            throw new Exception("image not right");
        }

        for (ImageName imageName:listName) {
            OTAer.otaLogs +="AW_OTA : syn_update="+imageName.toString();
            System.out.println("AW_OTA syn_update="+imageName.toString());

            ImageInfo image_l = _image_left.getImageInfo(imageName);
            ImageInfo image_r = _image_right.getImageInfo(imageName);
            // While one earbud receives data, the other is dropped to low-power connection
            // priority, so only one link is pushed hard at a time.
            if (image_l!=null) {
                if (is_high_priority) {
                    _dev_left.getICommander().requestConnectionPriority_HIGH();
                } else {
                    _dev_left.getICommander().requestConnectionPriority_BALANCED();
                }
                _dev_right.getICommander().requestConnectionPriority_LOW_POWER();
                _dev_left.writeFlashOTA2_try_crc(image_l.data);
                _left_byte_count+=image_l.data.length;
                _dev_left.resetCount();
            }


            if (image_r!=null) {
                if (is_high_priority) {
                    _dev_right.getICommander().requestConnectionPriority_HIGH();
                } else {
                    _dev_right.getICommander().requestConnectionPriority_BALANCED();
                }
                _dev_left.getICommander().requestConnectionPriority_LOW_POWER();
                _dev_right.writeFlashOTA2_try_crc(image_r.data);
                _right_byte_count+=image_r.data.length;
                _dev_right.resetCount();
            }

            // Only the primary receives the update command, with argument 1, after both sides of
            // this image name have been written.
            if(_dev_left.isPrimary()) {
                _dev_left.send_OTA_CMD_UPDATE((byte)1);
            } else {
                _dev_right.send_OTA_CMD_UPDATE((byte)1);
            }

        }

    }

    /**
     * Progress is banked bytes of finished images plus whatever each device counter has loaded
     * since its last reset; for example, 1000 bytes banked and 200 loaded gives 1200.
     */
    public int getProgressBytes() {
        if (_is_stereo_only) {
            return _stereo_byte_count + _dev_stereo.LoadedCount();
        } else {
            return _left_byte_count + _right_byte_count + _dev_left.LoadedCount() + _dev_right.LoadedCount();
        }

    }

    /**
     * Merges names in order: all left names first, then right names not already present. For left
     * [A, B] and right [B, C] the result is [A, B, C]. Left names are added without a duplicate
     * check.
     */
    List<ImageName> getUpdateImageList(){
        List<ImageName> list = new ArrayList<>();
        if (_is_stereo_only) {
            for (ImageInfo info: _image_stereo.getListImageInfo()) {
                list.add(info.name);
            }
        } else {
            List<ImageInfo> list_l = _image_left.getListImageInfo();
            List<ImageInfo> list_r = _image_right.getListImageInfo();
            for (ImageInfo info: list_l) {
                list.add(info.name);
            }
            for (ImageInfo info: list_r) {
                if (!list.contains(info.name)) {
                    list.add(info.name);
                }
            }
        }
        return list;
    }

}
