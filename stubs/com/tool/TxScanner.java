/*
 * Stand-in for the scanner vendor's SDK class and its barcode-scanner device, which are not to be
 * had here. It keeps the registered callbacks, reports the communication state (0 not detected,
 * 1 inserted, 2 connected) through the state callback when it opens and closes, and, in place of
 * the device's trigger, hands a scan given to scan() to the decode callback of the open scanner.
 */
package com.tool;

import android.content.Context;
import android.os.Handler;

public class TxScanner {
    public interface TsCommStateCbFun {
        int tx_sanner_comm_state_cb_fun(byte ucState);
    }

    public interface TsDecodeDataCbFun {
        int tx_sanner_decode_data_cb_fun(byte ucCodeType, byte[] pBuf, int uiBufLen);
    }

    private static TxScanner openScanner;
    private TsCommStateCbFun stateCbFun;
    private TsDecodeDataCbFun decodeDataCbFun;

    public TxScanner(Context context, Handler handler) {
    }

    public void tx_scanner_state_fun_register(TsCommStateCbFun cbFun) {
        stateCbFun = cbFun;
    }

    public void tx_scanner_get_data_fun_register(TsDecodeDataCbFun cbFun) {
        decodeDataCbFun = cbFun;
    }

    public void tx_scanner_init() {
        openScanner = this;
        reportState(2);
    }

    public void tx_scanner_deinit() throws InterruptedException {
        if (openScanner == this) {
            openScanner = null;
        }
        reportState(0);
    }

    /** The device's trigger: one scanned code reaches the open scanner's decode callback. */
    public static void scan(byte ucCodeType, byte[] pBuf) {
        TxScanner scanner = openScanner;
        if (scanner != null && scanner.decodeDataCbFun != null) {
            scanner.decodeDataCbFun.tx_sanner_decode_data_cb_fun(ucCodeType, pBuf, pBuf.length);
        }
    }

    private void reportState(int state) {
        if (stateCbFun != null) {
            stateCbFun.tx_sanner_comm_state_cb_fun((byte) state);
        }
    }
}
