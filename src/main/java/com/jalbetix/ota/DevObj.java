/*
 * Reassembles incoming serial bytes into frames and wakes the callers waiting for a matching
 * reply. onDataReceived appends raw bytes to _listBuf, and readNext and fetchNext cut complete
 * frames from it. checkResReturn then notifies and drops each ResReadInfo registered through
 * addRRI whose match succeeds. Outgoing frames go through the subclass's write. write_tracer sends
 * a text command and waits on its own ResReadInfo, while write_tracer_res also collects the text
 * of every tracer reply received meanwhile. When _isCountMoreFrame is set, OTA replies are also
 * counted and cleared from _listFrameTrx.
 */
package com.jalbetix.ota;

import com.jalbetix.ota.util.Utils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public abstract class DevObj
{
    String TAG = "AW_OTA";
    /**
     * Received bytes not yet parsed. fetchNext consumes from the front, and a partial frame stays
     * here until later data completes it.
     */
    protected List<Byte> _listBuf = new ArrayList<>();
    /**
     * Pending reply waiters, added and removed under this object's monitor. Each is notified and
     * removed on a match, or dropped after 20 seconds.
     */
    protected List<ResReadInfo> _listRRI = new ArrayList<>();
    /**
     * Set only while write_tracer_res runs, so that checkResReturn appends tracer reply text into
     * _sbTracerRes.
     */
    private boolean _isTracerCmd = false;
    private StringBuilder _sbTracerRes = null;

    protected boolean _isCountMoreFrame = false;
    /**
     * Incremented in checkResReturn once for each OTA frame (see isOTA) while _isCountMoreFrame is
     * set.
     */
    protected volatile int _moreFrameCount = 0;//收到的OTA帧计数

    protected boolean _isLogTxRx = true; //打印串口TX和RX
    protected int _id = 0;
    short _transmission = 0;

    /**
     * Registers a waiter for a frame whose bytes 0..2 are 0x50 0x49 0x01, whose byte 10 equals
     * type and whose byte 11 equals match_value with its high bit set. For example, type 6 and
     * match_value 3 expect byte 11 to be 0x83. The caller waits on the returned object.
     */
    public ResReadInfo addRRI(byte type,short match_value){
        ResReadInfo iRes = new ResReadInfo();
        iRes.match_seq = new int[]{0,1,2,10,11};
        iRes.match_data = new byte[]{0x50,0x49,0x01,type,(byte)(match_value|0x80)};
        synchronized (this)
        {
            _listRRI.add(iRes);
        }
        return iRes;
    }
    /**
     * Same as the two-argument form but ignores byte 11, so any reply of that type matches.
     */
    public ResReadInfo addRRI(byte type)
    {
        ResReadInfo iRes = new ResReadInfo();
        iRes.match_seq = new int[]{0,1,2,10};
        iRes.match_data = new byte[]{0x50,0x49,0x01,type};
        synchronized (this)
        {
            _listRRI.add(iRes);
        }
        return iRes;
    }
    public void addRRI(ResReadInfo interfaceResIn)
    {
        synchronized (this)
        {
            _listRRI.add(interfaceResIn);
        }
    }
    public ResReadInfo addRRI_OTA(){
        return addRRI((byte)6);
    }
    public ResReadInfo addRRI_MMI(){
        return addRRI((byte)7);
    }
    public ResReadInfo addRRI_DSP(){
        return addRRI((byte)4);
    }
    public ResReadInfo addRRI_HA(){
        return addRRI((byte)11);
    }
    /**
     * Each chunk may hold part of a frame or several frames; whatever is left over stays in
     * _listBuf for the next call.
     */
    public void onDataReceived(byte[] bytes) {
        if(_isLogTxRx)
            System.out.println(TAG + "[" + _id + "][RW]" + Utils.toHexString(bytes, -1));
        for(byte d : bytes)
            _listBuf.add(d);
        List<byte[]> listNext = readNext();
        if(listNext.size() == 0)
            return;

        // In frame-count mode, each reply with the 0x50 0x49 0x01 prefix removes the newest
        // _listFrameTrx entry whose byte 3 equals the reply's byte 11 without its high bit. For
        // example, byte 11 of 0x85 removes the last entry whose byte 3 is 0x05.
        if(_isCountMoreFrame) {
            synchronized (_listFrameTrx) {
                for (byte[] tx : listNext) {
                    // Frames shorter than 13 bytes are skipped here, since byte 11 is compared
                    // below.
                    if(tx.length<13)
                        continue;
                    if(tx[0] == 0x50 && tx[1] == 0x49 && tx[2] == 0x01) {
                        byte trx = (byte)(tx[11]&0x7F);
                        for(int x=_listFrameTrx.size()-1;x>=0;x--){
                            if(_listFrameTrx.get(x)[3]==trx){
                                _listFrameTrx.remove(x);
                                System.out.println("remove_trx=" + Utils.toHex(trx));
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Waiters are woken only after the _listFrameTrx cleanup above, so a woken caller already
        // sees its entry removed.
        checkResReturn( listNext );
        if(_isLogTxRx) {
            for (byte[] tx : listNext) {
                System.out.println(TAG + "[RX]" + Utils.toHexString(tx, -1));
            }
        }
    }
    /**
     * An OTA frame here is at least 13 bytes long, with the 0x50 0x49 0x01 prefix, type 6 at byte
     * 10 and zero at byte 12.
     */
    boolean isOTA(byte[] b){
        if(b==null)
            return false;
        if(b.length<13)
            return false;
        if(b[0] == 0x50 && b[1] == 0x49 && b[2] == 0x01 && b[10] == 0x06 && b[12] == 0x00)
            return true;
        else
            return false;
    }
    /**
     * Tracer replies have type 2 at byte 10 and need more than 12 bytes, since their text starts
     * at byte 12.
     */
    boolean isTracerRes(byte[] b){
        if(b==null)
            return false;
        if(b.length<=12)
            return false;
        if(b[0] == 0x50 && b[1] == 0x49 && b[2] == 0x01 && b[10] == 0x02)
            return true;
        else
            return false;
    }
    /**
     * Sends cmd and returns the text of all tracer replies received until write_tracer's wait
     * ends; a missing reply throws. The finally block turns collection off so that later replies
     * are not appended to a discarded builder.
     */
    public String write_tracer_res(String cmd) throws Exception{
        String ret = "";
        try{
            _isTracerCmd = true;
            _sbTracerRes = new StringBuilder();
            if(!write_tracer(cmd))
                throw new Exception("tracer no response");
            ret = _sbTracerRes==null?"":_sbTracerRes.toString();
            System.out.println(TAG + " [write_tracer_result]" + ret);
        }finally{
            _isTracerCmd = false;
            _sbTracerRes = null;
        }
        return ret;
    }
    /**
     * Sends cmd as a tracer frame and waits up to 3 seconds for a type-2 reply whose byte 11 is
     * 0x80, returning whether it came. The waiter is registered before writing, so an immediate
     * reply still finds it.
     */
    public boolean write_tracer(String cmd) throws Exception{
        ResReadInfo iRes = new ResReadInfo();
        iRes.match_seq = new int[]{0,1,2,10,11};
        iRes.match_data = new byte[]{0x50,0x49,0x01,0x02,(byte)0x80};
        addRRI(iRes);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Header layout: 0x50 0x41, type 2, a zero byte, then a one-byte payload length at index
        // 4, followed by the command text.
        bos.write(new byte[]{0x50,0x41,0x02,0x00,0x00});
        // Each char keeps only its low 8 bits, so only single-byte characters are sent intact.
        byte[] btf = new byte[cmd.length()];
        for(int x=0;x<cmd.length();x++)
            btf[x] = (byte)cmd.charAt(x);
        bos.write(btf);
        byte[] bta = bos.toByteArray();
        // The length excludes the 5 header bytes; "ver" gives 8 - 5 = 3.
        bta[4] = (byte)(bta.length-5);
        write(bta,"[write_tracer]["+cmd+"]");
        // IS_OK is checked under the waiter's monitor, the same one checkResReturn notifies under,
        // so a reply handled before this point skips the wait.
        synchronized (iRes) {
            if(!iRes.IS_OK)
                iRes.wait(3000);
        }
        if(iRes.IS_OK) {
            if(iRes.result!=null && iRes.result.length>11){
                byte[] btt = new byte[iRes.result.length-12];
                System.arraycopy(iRes.result,12,btt,0,btt.length);
                String sc = new String(btt, "UTF-8");
                System.out.println(TAG + " [write_tracer_result]" + sc);
            }
        }
        return iRes.IS_OK;
    }
    /**
     * Runs once per batch of parsed frames: it first copies tracer text, then settles waiters,
     * then counts OTA frames.
     */
    void checkResReturn(List<byte[]> listNext)
    {
        if(_isTracerCmd) {
            for(byte[] tx : listNext) {
                if(!isTracerRes(tx))
                    continue;

                try{
                    byte[] btt = new byte[tx.length-12];
                    System.arraycopy(tx,12,btt,0,btt.length);
                    String sc = new String(btt, "UTF-8");
                    _sbTracerRes.append(sc);
                }catch(Exception ee){ee.printStackTrace();}
            }
        }

        // The flag is read before waiters are woken, so a woken caller that changes it does not
        // alter the count for this batch.
        boolean isCountMoreFrame = _isCountMoreFrame;
        if(_listRRI.size()>0){
            synchronized (this){
                List<ResReadInfo> listClean = new ArrayList<>();
                for(ResReadInfo iTmp:_listRRI){
                    if(iTmp.isOK(listNext)){
                        synchronized (iTmp) {
                            iTmp.notify();
                            listClean.add(iTmp);
                        }
                    }else{
                        // Waiters with no match for 20 seconds after their start time are
                        // discarded without notify, which leaves their callers to their own
                        // timeout.
                        if((System.currentTimeMillis()-iTmp.start)>=20*1000)
                            listClean.add(iTmp);
                    }
                }
                // Removal happens after the loop because removing inside the for-each would throw
                // ConcurrentModificationException.
                for(ResReadInfo iCL:listClean)
                    _listRRI.remove(iCL);
            }
        }
        if(isCountMoreFrame) {
            for (byte[] tx : listNext) {
                if(!isOTA(tx))
                    continue;
                _moreFrameCount++;
                System.out.println("RX2_moreFrameCount=" + _moreFrameCount);
            }
        }
    }
    /**
     * Sends bytes over the transport; traceInfo labels the send.
     */
    public abstract void write(byte[] bytes,String traceInfo)throws Exception;

    /**
     * Cuts as many complete frames as the buffer holds, in arrival order, and stops at the first
     * incomplete one.
     */
    private List<byte[]> readNext() {
        List<byte[]> listNext = new ArrayList<>();
        while(_listBuf.size()>0) {
            byte[] buf = fetchNext();
            if(buf==null)
                break;
            listNext.add(buf);
        }
        return listNext;
    }

    /**
     * Returns one frame, or null when fewer than 10 header bytes or less than the whole frame is
     * buffered.
     */
    private byte[] fetchNext() {
        if(_listBuf.size()<10)
            return null;
        if(_listBuf.get(0) != 0x50 || _listBuf.get(1) != 0x49){
            // If no 0x50 0x49 pair is found, every byte but the last is discarded, because that
            // byte may be the 0x50 of a header split across chunks.
            int pos = _listBuf.size()-1;
            int max = _listBuf.size()-1;
            for(int x=0;x<max;x++){
                if(_listBuf.get(x)==0x50 && _listBuf.get(x+1)==0x49){
                    pos = x;
                    break;
                }
            }
            byte[] bt = new byte[pos];
            for(int x=0;x<pos;x++)
                bt[x] = _listBuf.remove(0);
            System.err.println(TAG+"[ERROR1]"+Utils.toHexString(bt,-1));
        }
        if(_listBuf.size()<10)
            return null;
        // The frame length is the 10-byte header plus the little-endian payload length at bytes 8
        // and 9; for example, 0x05 0x00 gives 15.
        int len = get2byteInt(_listBuf,8)+10;
        byte[] buf = null;
        if(_listBuf.size()>=len) {
            buf = new byte[len];
            for (int x = 0; x < len; x++)
            {
                buf[x] = _listBuf.remove(0);
            }
        }
        return buf;
    }
    /**
     * Reads an unsigned 16-bit little-endian value. The two zero bytes fill the top of the int, so
     * 0x34 0x12 gives 4660 and the result is never negative.
     */
    int get2byteInt(List<Byte> list,int index){
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(list.get(index));
        bb.put(list.get(index+1));
        bb.put((byte)0);
        bb.put((byte)0);
        return bb.getInt(0);
    }
    /**
     * Entries are removed in onDataReceived when a reply's byte 11, without its high bit, equals
     * their byte 3; access there holds this list's own monitor.
     */
    protected final List<byte[]> _listFrameTrx = new ArrayList<>();
}
