/*
 * Loads an OTA firmware file and hands it out in fixed-size, CRC-sealed pieces. setFwInfo must run
 * first: it parses the JSON header in the first 160 bytes into the transfer parameters and copies
 * the rest of the file into a buffer sized from fw_size. sendFwInfo then rebuilds the header as
 * JSON, and each sendFwPiece call returns the next chunk and advances fwTxPointer. The
 * reSendFwPiece variants move that pointer back before sending, so the pointer, chunk size and
 * buffer are shared state across these calls.
 */
package com.quaronex.smarttown.viewactivity.ota;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class OtaHandler {

    private static final String TAG = "InfoFragment";
    /**
     * Fixed header length. A file shorter than this makes the header copy throw, which setFwInfo
     * reports as IllegalStateException.
     */
    private  static final int FW_HEADER_LEN = 160;
    private String headerMsg;
    private String fwModelId;               // 韌體 model id
    private String fwVersion;               // 韌體 version
    private int fwTotalSize;                // 韌體 size
    private int txSize;                     // 韌體 傳送size
    private int txSizeByte;                 // 韌體 傳送size byte
    private int txMaxRetry;                 // 韌體 傳送失敗次數
    private int txTimeout;                  // 韌體 傳送timeout
    private int flashTimeout;               // 韌體 刷新 timeout
    private int fwTxPointer;                // 韌體 目前傳送位置指標


    private byte[]otaFwRaw;


    /**
     * Any failure (missing or short file, bad JSON, missing key) is thrown as an
     * IllegalStateException. The fields keep
     * their earlier values, but fwTxPointer is already 0.
     */
    public void setFwInfo(String path){
        fwTxPointer = 0;
        File otaFwFile  = new File(path);

        try {
            byte[] file_raw = new byte [(int)otaFwFile.length()];
            byte[] fw_header = new byte [FW_HEADER_LEN];
            BufferedInputStream reader = new BufferedInputStream( new FileInputStream(otaFwFile) );

            reader.read(file_raw, 0, (int)otaFwFile.length());
            reader.close();

            System.arraycopy(file_raw, 0, fw_header, 0, FW_HEADER_LEN);
            // trim drops characters at or below U+0020 at both ends, including NUL padding, so a
            // header shorter than 160 bytes can be padded out. The bytes decode with the platform
            // default charset.
            headerMsg = new String(fw_header).trim();

            JSONObject job  = new JSONObject(headerMsg);
            fwModelId = job.get("model_id").toString();
            fwVersion = job.get("fw_ver").toString();
            fwTotalSize = Integer.valueOf( job.get("fw_size").toString() );
            txSize = Integer.valueOf( job.get("tran_size").toString() );
            // tran_size counts kilobytes, so a tran_size of 4 gives 4096 bytes per piece.
            txSizeByte = txSize*1024;
            txMaxRetry = Integer.valueOf( job.get("max_retry").toString() );
            txTimeout = Integer.valueOf( job.get("tran_timeout").toString() );
            flashTimeout = Integer.valueOf( job.get("upgrade_timeout").toString() );

            Log.d(TAG,"header_msg :"+job.toString());
            Log.d(TAG,"fwModelId :"+fwModelId+
                    " ; fwVersion: "+fwVersion+
                    " ; fwTotalSize: "+fwTotalSize+
                    " ; txSizeByte: "+txSizeByte+
                    " ; flashTimeout: "+flashTimeout);

            // fw_size also counts kilobytes, so 256 gives a 262144-byte buffer. Any part past the
            // file's payload stays zero, and a payload longer than the buffer makes the copy
            // throw.
            otaFwRaw = new byte[fwTotalSize*1024];
            System.arraycopy(file_raw,  FW_HEADER_LEN, otaFwRaw, 0, (int) otaFwFile.length()-FW_HEADER_LEN);

        }catch (Exception e){
            e.printStackTrace();
            throw new IllegalStateException("Cannot load OTA file: " + path, e);
        }

    }

    public String getFwInfo(){
        return headerMsg;
    }



    ////  ota fw param get set
    public String getFwModelId() {
        return fwModelId;
    }

    public void setFwModelId(String modelId) {
        this.fwModelId = modelId;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public int getFwSize() {
        return fwTotalSize;
    }

    public void setFwSize(int fwSize) {
        this.fwTotalSize = fwSize;
    }

    public int getTranSize() {
        return txSize;
    }

    public void setTranSize(int tranSize) {
        this.txSize = tranSize;
    }

    public int getMaxRetry() {
        return txMaxRetry;
    }

    public void setMaxRetry(int maxRetry) {
        this.txMaxRetry = maxRetry;
    }

    public int getTranTimeout() {
        return txTimeout;
    }

    public void setTranTimeout(int tranTimeout) {
        this.txTimeout = tranTimeout;
    }

    public int getUpgradeTimeout() {
        return flashTimeout;
    }

    public void setUpgradeTimeout(int upgradeTimeout) {
        this.flashTimeout = upgradeTimeout;
    }


    /**
     * Numeric fields go out as JSON numbers, whatever form they had in the header. A JSONException
     * is only printed, and the partly filled object is still returned.
     */
    public String sendFwInfo(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("model_id", fwModelId);
            jsonObject.put("fw_ver",fwVersion );
            jsonObject.put("fw_size", fwTotalSize);
            jsonObject.put("tran_size", txSize);
            jsonObject.put("max_retry", txMaxRetry);
            jsonObject.put("tran_timeout", txTimeout);
            jsonObject.put("upgrade_timeout", flashTimeout);
        }catch(JSONException ex){
            ex.printStackTrace();
        }

        return jsonObject.toString();
    }

    public byte[] sendFwPiece(){
        // Each piece is txSizeByte data bytes followed by two CRC bytes, so 4096 + 2 = 4098.
        byte[] fwPiece = new byte [txSizeByte+2];
        // The caller must stop once fwTxPointer reaches the end of otaFwRaw. Reading past it
        // throws IndexOutOfBoundsException before the pointer advances.
        System.arraycopy(otaFwRaw, fwTxPointer, fwPiece, 0, txSizeByte);
        // The CRC covers only the data, not the two trailing slots.
        int piece_crc = Common.crc16(fwPiece,txSizeByte);
        // The CRC is stored high byte first: for 0x1234, 0x12 goes to index txSizeByte and 0x34 to
        // txSizeByte+1.
        fwPiece[txSizeByte+1] = (byte)(piece_crc&0xFF);
        fwPiece[txSizeByte] = (byte)((piece_crc>>8)&0xFF);

        fwTxPointer+= txSizeByte;
        return  fwPiece;
    }

    public byte[] reSendFwPiece(){
        // Steps back over the piece just sent so the same piece is built again. At offset 0 it
        // clamps and resends the first piece.
        fwTxPointer-=txSizeByte;
        if(fwTxPointer<0)
            fwTxPointer=0;

        return sendFwPiece();
    }

    public byte[] reSendFwPiece(int fwSequenceNo){
        // Sequence numbers start at 0, so with 4096-byte pieces sequence 2 restarts at offset
        // 8192. A negative number clamps to the first piece.
        fwTxPointer = (txSizeByte)*fwSequenceNo;
        if(fwTxPointer<0)
            fwTxPointer=0;

        return sendFwPiece();
    }
}
