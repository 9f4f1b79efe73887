/*
 * Adapts the shared OTA device logic to a BLE link: outgoing frames are split into _MTU_Size-byte
 * pieces and sent through an ICommander, and incoming BLE data is passed back to the base class's
 * receive handling.
 */
package com.jalbetix.ota.ble;

import com.jalbetix.ota.DevObjOTA;
import com.jalbetix.ota.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class DeviceObjBLE extends DevObjOTA implements ICmdResponseListener {

    private static final String TAG = "AW_OTA";

    ICommander _ic;
    public int _MTU_Size=20;
    public String Address="";
    public String Name="";
    public int RSSI=-100;

    /**
     * Presets inherited transfer settings: buffered sending, two pre-sent frames, logging of
     * traffic and 236-byte blocks.
     */
    public DeviceObjBLE(ICommander ic, int id) {
        this._ic = ic;
        this._id = id;
        this._is_using_buffer = true;
        this._pre_sent_count = 2;
        this._isLogTxRx = true;
        this._block_size = 236;

    }

    public int getId() {
        return _id;
    }

    public ICommander getICommander() {
        return _ic;
    }

    @Override
    public void onBleDataReceived(byte[] data) {
            onDataReceived(data);
    }


    @Override
    public void write(byte[] bytes,String tag) throws Exception {
        if (_ic==null) {
            throw new Exception("No commander");
        }
        setTransmission(bytes);

        if (_isCountMoreFrame) {
            // The whole frame is recorded before splitting, under the list's own lock.
            synchronized (_listFrameTrx) {
                _listFrameTrx.add(bytes);
            }
        }
        if (bytes.length<=_MTU_Size) {
            _ic.write(bytes, tag,this._id);
        }else {
            List<Byte> list=new ArrayList<>();
            for (byte b:bytes) {
                list.add(b);
                if (list.size()==_MTU_Size) {
                    _ic.write(Utils.toArray(list), tag,this._id);
                    list.clear();
                }
            }
            if (list.size() > 0) {
                _ic.write(Utils.toArray(list), tag,this._id);
            }
        }
    }

    @Override
    public String toString() {
        return  Name +" " + Address;
    }
}
