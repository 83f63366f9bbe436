/*
 * Holds shared OTA constants and the CRC-16 that OtaHandler uses to seal each firmware piece.
 */
package com.quaronex.smarttown.viewactivity.ota;

public class Common {
    public final static String MCU_OTA_FW_PATH = "ota_fw";

    public final static String OTA_RET_CODE_101 = "101";
    public final static String OTA_RET_CODE_102 = "102";
    public final static String OTA_RET_CODE_103 = "103";
    public final static String OTA_RET_CODE_104 = "104";
    public final static String OTA_RET_CODE_201 = "201";
    public final static String OTA_RET_CODE_202 = "202";
    public final static String OTA_RET_CODE_203 = "203";
    public final static String OTA_RET_CODE_204 = "204";
    public final static String OTA_RET_CODE_300 = "300";
    public final static String OTA_RET_CODE_301 = "301";

    /**
     * CRC-16 with the reflected 0xA001 polynomial, a 0xFFFF start value and no final XOR (the
     * Modbus form), computed over buf[0..len-1]. A len above buf.length throws, and the result
     * fits in the low 16 bits.
     */
    public static int  crc16( byte[] buf , int len) {
        int crc = 0xFFFF;
        int poly = 0xA001;

        for (int i = 0; i < len ; ++i) {
            crc ^= (buf[i] & 0xFF);
            for (int j = 0; j < 8; ++j) {
                int bit = crc;
                crc >>= 1;
                if ((bit & 1) != 0) {
                    crc ^= poly;
                }
            }
        }
        return crc;
    }

}
