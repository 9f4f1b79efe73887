/*
 * Opens a BLE GATT link to one Android BluetoothDevice and turns the asynchronous
 * BluetoothGattCallback events into blocking steps. The constructor runs connect, service
 * discovery, notification enable and, on Android O or later, an MTU request, strictly in that
 * order. Each step clears the IS_OK flag of its own WaitObject, issues the request, then waits on
 * that object until the matching callback in mGattCallback sets the flag and notifies, or a
 * timeout passes. Characteristics found during discovery are kept in fields that write, open2ndadv
 * and disconnect later use. Incoming notifications go to the DeviceObjBLE built lazily by
 * getDeviceObj, and progress is appended to the shared otaLogs string as well as to logcat.
 */
package com.jalbetix.ota.jalbetix_ble_util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.jalbetix.ota.ble.DeviceObjBLE;
import com.jalbetix.ota.ble.ICmdResponseListener;
import com.jalbetix.ota.ble.ICommander;
import com.jalbetix.ota.util.Utils;

import java.util.List;
import java.util.UUID;

import static com.renmevio.awotaer.OTAer.otaLogs;

/**
 * Serves as the ICommander for its DeviceObjBLE: the object built in getDeviceObj receives this
 * instance, and the write and connection-priority methods act on the live GATT link.
 */
public class BLEConnection implements ICommander

{
    private final static String TAG = "AW_OTA";

	/**
	 * Descriptor UUID string that step3 looks up on the notify characteristic; because the field
	 * is public and not final, its value is read at the time step3 runs.
	 */
	public String CLIENT_CHARACTERISTIC_CONFIG =  BLEConst.CLIENT_CHARACTERISTIC_CONFIG;
	
	private BluetoothGatt _bluetoothGatt;
	/**
	 * All four are set only in onServicesDiscovered by UUID prefix match. _writeto and _notifyback
	 * are required by step2; the two _awcs characteristics are optional and may stay null.
	 */
	private BluetoothGattCharacteristic _writeto, _notifyback,
										_writeto_awcs, _notifyback_awcs;
	
	/**
	 * Each WaitObject pairs one request kind with its callback and also serves as the monitor. The
	 * requesting side clears IS_OK before sending and waits only while it is still false, so a
	 * callback that fires before the wait begins is not lost.
	 */
	private final WaitObject _waitConnState = new WaitObject();
	private final WaitObject _waitGattChar = new WaitObject();
	private final WaitObject _waitDescriptorWrite = new WaitObject();
	private final WaitObject _waitMTUSize = new WaitObject();
	private final WaitObject _waitWriteCH = new WaitObject();
	
	private final BluetoothDevice _bd;
	private DeviceObjBLE _devObj = null;
	private ICmdResponseListener _cmdResponseListener = null;
	private int _id = 0;
	/**
	 * Starts at 20 and is replaced only by a successful onMtuChanged. getDeviceObj copies it once,
	 * when it first builds the device object, so a later MTU change does not reach an existing
	 * DeviceObjBLE.
	 */
	private int _MTU_Size = 20;
	/**
	 * Copied into the device object only when getDeviceObj first creates it.
	 */
	public int RSSI=-100; //默认设置为-100
	/**
	 * In milliseconds. step1 uses it to stop retrying, and onConnectionStateChange uses it to tell
	 * a failed connect attempt from the loss of an established link.
	 */
	private int _create_connection_timeout=5000;


    /**
     * 这个接口是Disconnected的反馈
     */
    private final BLEConnStateListener _BLEDisconnectListener;
	/**
	 * Blocks the calling thread through every setup step, which can take several seconds. If any
	 * step throws, the GATT object is disconnected, closed and nulled before the exception is
	 * rethrown, so the caller never gets a half-built connection.
	 */
	public BLEConnection(  Context c, BLEConnStateListener BLEDisconnectListener, BluetoothDevice bd, int id) throws Exception
    {
		
		try
		{
            _id = id;
		    _bd = bd;
            _BLEDisconnectListener = BLEDisconnectListener;

            otaLogs+="AW_OTA : [" +_id + "]1. connectGatt\n";
            Log.i(TAG,"[" +_id + "]1. connectGatt");

            // The order matters: discovery needs the gatt from step1, and step3 dereferences
            // _notifyback, which only discovery fills.
            step1_connect(c,bd,id);
            step2_get_services(c,bd,id);
            step3_setCharacteristicNotification(bd,id);

            // Only the local notification flag is set for the optional characteristic; no
            // descriptor write is made for it here.
            if(_notifyback_awcs != null){
                _bluetoothGatt.setCharacteristicNotification(_notifyback_awcs, true);
            }

            otaLogs+="AW_OTA : Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT +"\n";
            Log.i(TAG,"Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
            // Below Android O the constructor returns at this point, and _MTU_Size stays at 20.
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                return;
            else

                step4_change_MTU_size();
		}
		catch(Exception e)
		{
			// Cleanup runs only if a gatt exists. A failed connect may already have closed and
			// nulled it inside onConnectionStateChange.
			try
			{
				if(_bluetoothGatt!=null)
				{
					_bluetoothGatt.disconnect();
					otaLogs+="AW_OTA : [" +_id + "]_bluetoothGatt.disconnect\n";
					Log.i(TAG,"[" +_id + "]_bluetoothGatt.disconnect");
					_bluetoothGatt.close();
					otaLogs+="AW_OTA : [" +_id + "]_bluetoothGatt.close\n";
					Log.i(TAG,"[" +_id + "]_bluetoothGatt.close");
					_bluetoothGatt=null;
				}
			}
			catch(Exception e2){
				// If cleanup itself throws, that exception propagates and replaces the original
				// failure e.
				throw e2;
			}
			
			throw e;
		}
		
	}

    /** Is stereo only check, the slave device */
	public boolean isStereoOnly() throws Exception
    {
		// Goes through getDeviceObj, so calling this also creates the device object and starts
		// routing notifications to it.
		return getDeviceObj().get_IS_Stereo();
	}
	
	/**
	 * Sends a fixed three-byte command on the optional AWCS write characteristic. It does nothing
	 * if that characteristic was not discovered, and it does not wait for onCharacteristicWrite.
	 */
	public void open2ndadv()
    {
		if(_writeto_awcs!=null)
		{
            otaLogs+="AW_OTA : open_secondary_adv...\n";
            Log.i(TAG,"open_secondary_adv...");
			byte[] tx={(byte)0x80,(byte) 0xC1,0 };
			_writeto_awcs.setValue(tx);
			// The result is only logged; a refused write is neither retried nor reported to the
			// caller.
			boolean guWritCharacteristic_ok = _bluetoothGatt.writeCharacteristic(_writeto_awcs);
            otaLogs+="AW_OTA : [" +_id + "][AWCS_TX]"+(guWritCharacteristic_ok?"":"[fail]")+Utils.toHexString(tx,-1)+"[open_secondary_adv]\n";
            Log.i(TAG,"[" +_id + "][AWCS_TX]" +
					(guWritCharacteristic_ok?"":"[fail]")+
					Utils.toHexString(tx,-1)+"[open_secondary_adv]");
		}
		
	}

    /** 修改MTU的值，主要是为了提高传输的效率等 */
	private void step4_change_MTU_size() throws Exception {
		// change MTU size

        otaLogs+="AW_OTA : [" +_id + "]4. change MTU_size\n";
        Log.i(TAG,"[" +_id + "]4. change MTU_size");

		// This is only the requested size. The size the link actually grants arrives in
		// onMtuChanged and is stored in _MTU_Size.
		int wanted_mtu_size = BLEConst.MTU_Size;
		// Cleared before requestMtu so that a fast callback, which sets it to true, is not
		// mistaken for an earlier one.
		_waitMTUSize.IS_OK = false;

        otaLogs+="AW_OTA : [" +_id + "]*** ASKING FOR MTU: "+wanted_mtu_size+"\n";
        Log.i(TAG,"[" +_id + "]*** ASKING FOR MTU: "+wanted_mtu_size);

		if(_bluetoothGatt.requestMtu(wanted_mtu_size))
		{
            otaLogs+="AW_OTA : [" +_id + "]requestMtu_ok="+wanted_mtu_size+"\n";
            Log.i(TAG,"[" +_id + "]requestMtu_ok="+wanted_mtu_size);
			
			synchronized(_waitMTUSize)
			{
				// Waits at most 1000 ms. On timeout the constructor finishes anyway; a late
				// onMtuChanged can still update _MTU_Size afterwards.
				if(!_waitMTUSize.IS_OK)
					_waitMTUSize.wait(1000);
			}
		}
		else
		{
            otaLogs+="AW_OTA : [" +_id + "]requestMtu_fail="+wanted_mtu_size+"\n";
            Log.i(TAG,"[" +_id + "]requestMtu_fail="+wanted_mtu_size);
		}
	}

	private void step3_setCharacteristicNotification(BluetoothDevice bd, int id) throws Exception {
        otaLogs+="AW_OTA : [" +_id + "]3. setCharacteristicNotification\n";
        Log.i(TAG,"[" +_id + "]3. setCharacteristicNotification");
		
		// Enabling notification locally only lets the stack deliver values. The peer starts
		// sending only after ENABLE_NOTIFICATION_VALUE is written to its config descriptor below.
		_bluetoothGatt.setCharacteristicNotification(_notifyback, true);
		//Enable the notification of the current Characteristic’s descriptor.
		BluetoothGattDescriptor descriptor = _notifyback.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG ));
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		_waitDescriptorWrite.IS_OK = false;
		boolean ok=_bluetoothGatt.writeDescriptor(descriptor);
        otaLogs+="AW_OTA : [" +_id + "]3. setCharacteristicNotification=" + ok+"\n";
        Log.i(TAG,"[" +_id + "]3. setCharacteristicNotification=" + ok);
		
		// writeDescriptor returns false when the stack refuses to queue the request, so one
		// immediate retry is made before the step fails.
		if(!ok)
		{
			// try again
			ok=_bluetoothGatt.writeDescriptor(descriptor);
            otaLogs+="AW_OTA : [" +_id + "]3. setCharacteristicNotification=" + ok+"\n";
            Log.i(TAG,"[" +_id + "]3. setCharacteristicNotification_retry=" + ok);
		}
		
		if(!ok)
		{
			throw new Exception("setCharacteristicNotification fail (device"+id+")\r\n"+bd.getAddress());
		}
		
		synchronized(_waitDescriptorWrite)
		{
			// onDescriptorWrite sets the flag whatever its status, so a descriptor write the
			// device rejects still ends this wait, and step3 returns normally. Without any
			// callback the wait ends after 3000 ms.
			if(!_waitDescriptorWrite.IS_OK)
				_waitDescriptorWrite.wait(3000);
		}
	}

	private void step2_get_services(Context c, BluetoothDevice bd, int id) throws Exception {

        // Try up to 3 times until the write and notify characteristics are found
        otaLogs+="AW_OTA : [" +_id + "]2. discoverServices\n";
        Log.i(TAG,"[" +_id + "]2. discoverServices");

        // Three attempts. Attempt 0 reuses the link from step1; attempts 1 and 2 close it and run
        // step1 again to get a fresh gatt.
        int total_re_connect = 3;	//0 ~ total-1

        for(int re_connect=0; re_connect<total_re_connect; re_connect++) {

            if(re_connect >0) //表示为重新获取服务
            {
                otaLogs+="AW_OTA : retry_get_services_"+re_connect+"#################################################################\n";
                Log.d(TAG,"retry_get_services_"+re_connect+"#################################################################");
                //disconnect
                if(_bluetoothGatt!=null)
                    _bluetoothGatt.disconnect();
                if(_bluetoothGatt!=null)
                    _bluetoothGatt.close();
                otaLogs+="AW_OTA : retry_get_services_disconnect#################################################################\n";
                Log.d(TAG,"retry_get_services_disconnect#################################################################");
                //and reconnect
                //requirements: 1. Connected = true; 2. services_discovered = true
                step1_connect(c,bd,id);
            }


            // Cleared per attempt, so only a discovery callback for this attempt can end the wait.
            _waitGattChar.IS_OK = false;
            boolean ok = _bluetoothGatt.discoverServices();
            otaLogs+="AW_OTA : _bluetoothGatt.discoverServices()=" + ok+"\n";
            Log.i(TAG,"_bluetoothGatt.discoverServices()=" + ok);

            // A refused discoverServices pauses 800 ms and moves to the next attempt, which
            // reconnects first.
            if(!ok)
                Thread.sleep(800);
            else
            {

                synchronized(_waitGattChar)
                {
                    if(!_waitGattChar.IS_OK)
                        _waitGattChar.wait(2000);
                }

                // Success needs both main characteristics. These fields are never cleared between
                // attempts, so values found in an earlier discovery still count.
                if(_writeto != null && _notifyback != null)
                    return;
            }

        } //re connect

        //after 3 tries still null, throw exception
        throw new Exception("get BluetoothGattCharacteristic fail (device"+id+")\r\n"+bd.getAddress());

    }


    /** 连接失败的话，最多尝试连接5次。
     ＊(每次尝试连接的时候，“_waitConnState”是根据超时而成）.
     * */
	private void step1_connect(Context c, BluetoothDevice bd, int id) throws Exception {

        // At most five connectGatt calls, each with its own START_TIME and an 8000 ms wait.
        int total_re_connect = 5;

        for (int re_connect = 0; re_connect < total_re_connect; re_connect++) {

            if(re_connect >0)
            {
                otaLogs+=" : retry_conn_"+re_connect+"#################################################################\n";
                Log.d(TAG,"retry_conn_"+re_connect+"#################################################################");
                Thread.sleep(1000);
            }

            // START_TIME is reset for each attempt. onConnectionStateChange compares against it to
            // decide whether a disconnect belongs to this attempt.
            _waitConnState.IS_OK = false;
            _waitConnState.START_TIME = System.currentTimeMillis();

            //动作1. 正准备连接

                _bluetoothGatt = bd.connectGatt(c, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);

            // Ended early either by a connect, with IS_OK true, or by a quick disconnect, with
            // IS_OK false.
            synchronized(_waitConnState)
            {
                if(!_waitConnState.IS_OK)
                    _waitConnState.wait(8000);
            }

            //动作2. 已经连接好时，执行的内容
            if(_waitConnState.IS_OK)
            {
                otaLogs+="AW_OTA : Connection success: " + bd.getAddress()+"\n";
                Log.i(TAG,"Connection success: " + bd.getAddress());
                return;
            }

            //动作3. 没连接上时，超过连接超时就放弃
            if((System.currentTimeMillis()-_waitConnState.START_TIME) > _create_connection_timeout) {
                otaLogs+="AW_OTA : connectGatt fail (device"+id+")\r\n"+bd.getAddress()+"\n";
                Log.i(TAG,"connectGatt fail (device"+id+")\r\n"+bd.getAddress());
                throw new Exception("connectGatt fail (device"+id+")\r\n"+bd.getAddress());
            }
        }   //re_connect


        //all connection attempts failed
        otaLogs+="AW_OTA : 1.2 connectGatt fail (device"+id+")\r\n"+bd.getAddress()+"\n";
        // Reached only when all five attempts ended early with a quick disconnect.
        Log.i(TAG,"1.2 connectGatt fail (device"+id+")\r\n"+bd.getAddress());
        throw new Exception("connectGatt fail (device"+id+")\r\n"+bd.getAddress());
    }


    /**
     * The boolean returned by requestConnectionPriority is not checked. Any exception, including
     * one from a null gatt after disconnect, is logged and swallowed.
     */
    @Override
    public void requestConnectionPriority_BALANCED()
	{
		try
	    {
            otaLogs+="AW_OTA : [" +_id + "]requestConnectionPriority_BALANCED\n";
            Log.i(TAG,"[" +_id + "]requestConnectionPriority_BALANCED");
			_bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
	    }
	    catch(Exception ev)
	    {
            otaLogs+="AW_OTA : "+ev.getMessage()+"\n";
            Log.e(TAG, ev.getMessage(), ev);
	    }
	}
	
	/**
	 * Same handling as the balanced variant: the result is ignored and any exception is only
	 * logged.
	 */
	@Override
	public void requestConnectionPriority_HIGH()
	{
		try
	    {
            otaLogs+="AW_OTA : [" +_id + "]requestConnectionPriority_HIGH\n";
            Log.i(TAG,"[" +_id + "]requestConnectionPriority_HIGH");
			_bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
	    }
	    catch(Exception ev)
	    {
            otaLogs+="AW_OTA : "+ev.getMessage()+"\n";
            Log.e(TAG, ev.getMessage(), ev);
	    }
	}
		
	/**
	 * Same handling as the other priority requests.
	 */
	@Override
	public void requestConnectionPriority_LOW_POWER()
	{		
		try
	    {
            otaLogs+="AW_OTA : [" +_id + "]requestConnectionPriority_LOW_POWER\n";
            Log.i(TAG,"[" +_id + "]requestConnectionPriority_LOW_POWER");
			_bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
	    }
	    catch(Exception ev)
	    {
            otaLogs+="AW_OTA : "+ev.getMessage()+"\n";
            Log.e(TAG, ev.getMessage(), ev);
	    }
	}
	
	public BluetoothDevice getBluetoothDevice()
	{
		return _bd;
	}
	
	/**
	 * Created once and then reused. Setting _cmdResponseListener here is what makes
	 * onCharacteristicChanged forward data; before the first call, notifications are only logged.
	 */
	public DeviceObjBLE getDeviceObj()
	{
		
		if(_devObj==null)
		{
			
			_devObj = new DeviceObjBLE(this,_id);
			_devObj._MTU_Size = _MTU_Size;
			_devObj.Name = _bd.getName();
			_devObj.Address = _bd.getAddress();
			_devObj.RSSI= RSSI;
			_cmdResponseListener  = _devObj;
            otaLogs+="AW_OTA : [" +_id + "]_devObj._MTU_Size=" + _devObj._MTU_Size+"\n";
            Log.i(TAG,"[" +_id + "]_devObj._MTU_Size=" + _devObj._MTU_Size);
		}
		
		return _devObj;
	}

	/**
     * 检查蓝牙的链接状态
     * @param c
     * @return
     */
    public String getConnectionState(Context c)
	{
	    try
	    {
		    // Queries the system BluetoothManager rather than this object's fields. Any state not
		    // listed, or any exception such as a null manager, yields "unknown".
		    BluetoothManager bm = (BluetoothManager)c.getSystemService(Context.BLUETOOTH_SERVICE);
		    int connectionState = bm.getConnectionState(_bd, BluetoothGatt.GATT);
		    
		    if(connectionState==BluetoothProfile.STATE_CONNECTED)
		    	return "CONNECTED";
		    
		    if(connectionState==BluetoothProfile.STATE_CONNECTING)
		    	return "CONNECTING";
		    
		    if(connectionState==BluetoothProfile.STATE_DISCONNECTED)
		    	return "DISCONNECTED";
		    
		    if(connectionState==BluetoothProfile.STATE_DISCONNECTING)
		    	return "DISCONNECTING";
	    }
	    catch(Exception ev)
	    {
	    	Log.e(TAG, ev.getMessage(), ev);
	    }
	    
	    return "unknown";
	}

    /** Disconnect */
	public void disconnect()
	{
        /*
         *  1. disable the notification
         *  2. disconnect, close and set _bluetoothGatt = null
		 * */
        try{
            otaLogs+="AW_OTA : ["+_id+"]_bluetoothGatt_disconnect1\n";
            Log.i(TAG,"["+_id+"]_bluetoothGatt_disconnect1");

            // Notification is turned off locally and _notifyback is dropped. _writeto is kept, but
            // write still fails once the gatt is null.
            if(_notifyback != null && _bluetoothGatt != null) {

                _bluetoothGatt.setCharacteristicNotification(_notifyback, false);
                _notifyback = null;
            }

            if (_bluetoothGatt != null) {
                _bluetoothGatt.disconnect();
                /* close() required after disconnect */
                _bluetoothGatt.close();
                // With the gatt null, write throws "disconnected" and the priority requests end up
                // in their catch blocks.
                _bluetoothGatt = null;
                otaLogs += "AW_OTA[" + _id + "]_bluetoothGatt_disconnect2\n";
                Log.i(TAG, "[" + _id + "]_bluetoothGatt_disconnect2");
            }
        }
        catch(Exception ev)
        {
            otaLogs+="AW_OTA"+ev.getMessage()+"\n";
            Log.e(TAG, ev.getMessage(),ev);
        }

	}

	/**
	 * Tries writeImp up to three times, pausing 5 ms and then 10 ms between tries. It returns true
	 * on the first accepted write and throws only after three refusals. Example: first try false,
	 * second true gives a return of true after the 5 ms pause plus up to 2000 ms waiting for the
	 * callback.
	 */
	@Override
	public boolean write(byte[] data, String description, int cid) throws Exception
	{
		if(_bluetoothGatt==null)
			throw new Exception("disconnected");
		
		if(_writeto==null)
			throw new Exception("no Characteristics to write");
		
		// Each attempt that writeCharacteristic accepts waits up to 2000 ms for onCharacteristicWrite,
		// but only that return value decides success; a timed-out callback still counts as sent.
		boolean guWritCharacteristic_ok = writeImp(data,description,cid);
		if(guWritCharacteristic_ok)
		    return true;
		
		
		// try again
        otaLogs+="AW_OTA : AW Retry 1...\n";
        Log.w("AW","Retry 1...");
		Thread.sleep(5);
		guWritCharacteristic_ok = writeImp(data,description,cid);
        
		if(guWritCharacteristic_ok)
            return true;
        
        // try again
        otaLogs+="AW_OTA : AW Retry 2...\n";
        Log.w("AW","Retry 2...");
        Thread.sleep(10);
        guWritCharacteristic_ok = writeImp(data,description,cid);
        
        if(guWritCharacteristic_ok)
            return true;
        
		throw new Exception("[writeCharacteristic fail try again]"+description);
	}
	
	
	private boolean writeImp(byte[] data, String description, int cid) throws Exception
    {
        // Cleared before the write so that only the callback for this write can release the wait.
        _waitWriteCH.IS_OK = false;
        _writeto.setValue(data);

        boolean guWritCharacteristic_ok = _bluetoothGatt.writeCharacteristic(_writeto);
        otaLogs+="AW_OTA : [" +cid + "][TX]"+(guWritCharacteristic_ok?"":"[fail]")+Utils.toHexString(data,-1)+"["+description+"]\n";
        Log.i(TAG,"[" +cid + "][TX]" +
                        (guWritCharacteristic_ok?"":"[fail]")+
                        Utils.toHexString(data,-1)+"["+description+"]");

        // Waits only when the stack accepted the write, so a refused write returns false at once
        // and write can retry.
        synchronized(_waitWriteCH)
        {
            if(guWritCharacteristic_ok && !_waitWriteCH.IS_OK)
                _waitWriteCH.wait(2000);
        }
        
        return guWritCharacteristic_ok;
    }


	// Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
     private BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
     {
        // Matches characteristics by UUID string prefix, accepting both the _OLD and current
        // prefixes. If several characteristics match the same prefix, the last one seen wins. The
        // waiter is notified only on GATT_SUCCESS; on any other status, step2 waits its full 2000
        // ms and then checks the fields.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
    		/**
    		 * Callback invoked when the list of remote services, characteristics and descriptors for the remote device have been updated, ie new services have been discovered.
    		 */
        	
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                String intentAction = "ACTION_GATT_SERVICES_DISCOVERED";
                otaLogs+="AW_OTA[ : " +_id + "]"+intentAction+"\n";
                Log.w(TAG, "[" + _id + "]"+intentAction);
                //获取当前 gatt 服务下的全部ble;
                List<BluetoothGattService> gattServices = gatt.getServices();
                    //获取当前 ble 的全部 Characteristic
                for (BluetoothGattService gattService : gattServices)
                {

                    List<BluetoothGattCharacteristic> gattCharacteristics =
                             gattService.getCharacteristics();

                    // service 全局uuid
                    otaLogs+="AW_OTA[" +_id + "]Service_UUID=" + gattService.getUuid().toString() +"\n";
                    Log.d(TAG, "[" +_id + "]Service_UUID=" + gattService.getUuid().toString());

                    //服务下的字符 全局uuid
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics)
                    {
                        String uuid_string = gattCharacteristic.getUuid().toString();
                        otaLogs+="AW_OTA[" +_id + "]UUID=" + uuid_string +"\n";
                        Log.d(TAG, "[" +_id + "]UUID=" + uuid_string);

                        // Because this is an else-if chain, each characteristic fills at most one
                        // field, checked in the order TX, RX, AWCS TX, AWCS RX.
                        if (uuid_string.startsWith(BLEConst.UUID_AW_TX_OLD) ||
                            uuid_string.startsWith(BLEConst.UUID_AW_TX))
                        {
                             _writeto = gattCharacteristic;
                        }
                        else if (uuid_string.startsWith(BLEConst.UUID_AW_RX_OLD) ||
                                    uuid_string.startsWith(BLEConst.UUID_AW_RX))
                        {
                            _notifyback = gattCharacteristic;
                        }
                        else if (uuid_string.startsWith(BLEConst.UUID_AWCS_TX))
                        {
                            _writeto_awcs = gattCharacteristic;
                        }
                        else if (uuid_string.startsWith(BLEConst.UUID_AWCS_RX))
                        {
                            _notifyback_awcs = gattCharacteristic;
                        }

                    }
                }

                //a BluetoothGattCharacteristic stays null if it was not discovered

                otaLogs+="AW_OTA : [" +_id + "]writeto="+_writeto+"\n";
                Log.i(TAG,"[" +_id + "]writeto="+_writeto);
                otaLogs+="AW_OTA : [" +_id + "]notifyback="+_notifyback+"\n";
                Log.i(TAG,"[" +_id + "]notifyback="+_notifyback);

                otaLogs+="AW_OTA : [" +_id + "]writeto_awcs="+_writeto_awcs+"\n";
                Log.i(TAG,"[" +_id + "]writeto_awcs="+_writeto_awcs);
                otaLogs+="AW_OTA : [" +_id + "]notifyback_awcs="+_notifyback_awcs+"\n";
                Log.i(TAG,"[" +_id + "]notifyback_awcs="+_notifyback_awcs);


                // WRITE_TYPE_NO_RESPONSE sends writes without waiting for an ATT acknowledgement
                // from the device.
                if(_writeto!=null)
                    _writeto.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                if(_writeto_awcs!=null)
                    _writeto_awcs.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                // The flag is set before taking the lock. The waiter checks it while holding the
                // same lock, so it either sees true and skips the wait, or is already waiting when
                // notify runs.
                _waitGattChar.IS_OK = true;

                synchronized(_waitGattChar)
                {
                    _waitGattChar.notify();
                }

            } else {
                otaLogs+="AW_OTA : [" +_id + "] onServicesDiscovered received: " + status+"\n";
                Log.w(TAG, "[" +_id + "] onServicesDiscovered received: " + status);
            }


        }
        
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
        	
            // Reads are only logged; no code waits on them.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                otaLogs+="AW_OTA : [" +_id + "]onCharacteristicRead\n";
                Log.i(TAG, "[" +_id + "]onCharacteristicRead");
            }
        }
        
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                         BluetoothGattDescriptor descriptor,
                                         int status) {
        	
            otaLogs+="AW_OTA : [" +_id + "]onDescriptorWrite="+descriptor.getUuid().toString()+",status="+status+"\n";
            Log.i(TAG, "[" +_id + "]onDescriptorWrite="+descriptor.getUuid().toString()+",status="+status);
            // Status is not checked, so any descriptor-write result releases step3.
            _waitDescriptorWrite.IS_OK = true;
            synchronized(_waitDescriptorWrite)
            {
                _waitDescriptorWrite.notify();
            }
        }

        /**
         * Passes received notification data to the command response listener.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic)
        {
            // Notifications from every enabled characteristic arrive here and are not told apart
            // by UUID.
            byte[] guRetValue = characteristic.getValue();
            if(_cmdResponseListener!=null)
            {
            	_cmdResponseListener.onBleDataReceived(guRetValue);
            }
            else
            {
            	otaLogs+="AW_OTA : ["+_id+"]onCharacteristicChanged="+Utils.toHexString(guRetValue,-1)+"\n";
            	Log.i(TAG, "[" +_id + "]onCharacteristicChanged="+Utils.toHexString(guRetValue,-1));
            }
            
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status)
        {
            // Only logged; PHY changes affect no state.
            String msg = " : ["+_id+"]["+"onPhyUpdate"+"]" +
                    "txPhy=" + txPhy +
                    ", rxPhy=" + rxPhy +
                    ", status=" + status;
            otaLogs+="AW_OTA"+ msg+"\n";

            Log.i(TAG,msg);
        }

        /** Signals the waiting writer once a write succeeded */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int Status)
        {
        	// A non-success status leaves IS_OK false. writeImp then waits the full 2000 ms and
        	// still returns the true it got from writeCharacteristic.
        	if(Status == BluetoothGatt.GATT_SUCCESS)
        	{
        		_waitWriteCH.IS_OK = true;
        		synchronized(_waitWriteCH)
                {
                    _waitWriteCH.notify();
                }
        	}
        }

        /**
         * Change MTU size response callback
         * @param gatt  GATT client invoked */
         @Override
         public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
         {

             // On failure the previous size, initially 20, is kept. The flag below is set either
             // way, so step4 stops waiting.
             if(status==BluetoothGatt.GATT_SUCCESS)
             {
            	 _MTU_Size = mtu;
             }

             otaLogs+="AW_OTA : ["+_id+"] onMtuChanged, mtu="+mtu+",_MTU_Size="+_MTU_Size+",status="+status+","+(status==BluetoothGatt.GATT_SUCCESS? "OK":"FAIL")+"\n";
             Log.i(TAG,"["+_id+"] onMtuChanged, mtu="+mtu+",_MTU_Size="+_MTU_Size+",status="+status+","+(status==BluetoothGatt.GATT_SUCCESS? "OK":"FAIL"));
        	
        	 _waitMTUSize.IS_OK = true;
        	 synchronized(_waitMTUSize)
             {
                 _waitMTUSize.notify();
             }

         }
         
         /**
          * Callback reporting the result of a connect/disconnect change
          */
         @Override
         public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
         {

            // status is the GATT status code of the event, not the previous connection state.
            otaLogs+="AW_OTA : ["+_id+"]onConnectionStateChange, from "+status+" to "+newState+"\n";
			Log.i(TAG,"["+_id+"]onConnectionStateChange, from "+status+" to "+newState);
	        
	        // Releases the wait in step1 with IS_OK true.
	        if (newState == BluetoothProfile.STATE_CONNECTED)
	        {
                otaLogs+="AW_OTA : ["+_id+"]Connected to GATT server.\n";
            	Log.i(TAG,"["+_id+"]Connected to GATT server.");
            	_waitConnState.IS_OK = true;
            	synchronized(_waitConnState)
                {
                    _waitConnState.notify();
                }
            }
	        else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                otaLogs+="AW_OTA : ["+_id+"]Disconnected from GATT server.\n";
                Log.i(TAG,"["+_id+"]Disconnected from GATT server.");
				
				// A disconnect within 5000 ms of the last START_TIME is treated as a failed
				// connect attempt. The gatt is closed and step1 is woken with IS_OK false so it
				// can retry, and the disconnect listener is not called. A link that drops within 5
				// s of connecting also takes this path.
				if(System.currentTimeMillis() - _waitConnState.START_TIME < _create_connection_timeout)
                {
                    //no response from device
                	if(_bluetoothGatt!=null)
                	{
                		_bluetoothGatt.close();
                		_bluetoothGatt = null;
                	}
                	_waitConnState.IS_OK = false;
                	synchronized(_waitConnState)
                    {
                        _waitConnState.notify();
                    }
                    return;
                }

				// Later disconnects count as loss of an established link: the gatt is released and
				// the listener is told this connection's id.
				try
                {
                	if(_bluetoothGatt!=null)
                	{
						_bluetoothGatt.disconnect();
                		_bluetoothGatt.close();
                	}

                	_bluetoothGatt=null;

					if(_BLEDisconnectListener!=null)
						_BLEDisconnectListener.onBLEDisconnected(_id);
                }
                catch(Exception ev)
                {
                	Log.e(TAG, ev.getMessage(), ev);
                }
                return;
            }
				
       }
    };
		
    /**
     * Holds a flag and a start time and also serves as the lock for wait and notify. START_TIME
     * defaults to creation time until step1 resets it.
     */
    public static class WaitObject
	{
		//1. set START_TIME and IS_OK = false before waiting;
		//2. IS_OK tells whether the awaited callback has arrived
		public long START_TIME=System.currentTimeMillis();
        public boolean IS_OK=false;
	}


}
