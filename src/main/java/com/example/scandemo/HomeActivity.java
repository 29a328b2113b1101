/*
 * Shows a list of scanner devices, each a row with a name, a status label and a radio button, and
 * lets the user select one row by tapping it. On startup it builds a TxScanner with the activity's
 * handler, registers a state callback and a decode callback that print to standard output, and
 * then calls tx_scanner_init. The Start and Stop buttons each run a worker thread that waits for
 * BusyFlag to clear, claims it, reads the selected device and releases the flag. Back or Home
 * deinitialises the scanner and ends the process.
 */
package com.example.scandemo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tool.TxScanner;

import java.util.ArrayList;
import java.util.List;

@TargetApi(12)
public class HomeActivity extends Activity {
    TextView status;
    TextView mymsg;
    TextView version;
    Button start;
    Button stop;
    private ListView myListView;
    private TxScanner cTxScanner;
    private List<ScanDevice> namesList;
    /**
     * -1 means no row is selected. The click listener sets it, getView compares it to tick a radio
     * button, and both runnables return early while it is negative.
     */
    private int selectPosition = -1;
    ScanDevice selectScanDevice;
    /**
     * Static, so the count is shared by all instances. It is pre-incremented before printing, so
     * the first decode prints as [001].
     */
    static int uiDecodeCnt = 0;
    public static final String TAG = "TX SCANNER DEMO";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        status = findViewById(R.id.device_status);
        mymsg = findViewById(R.id.device_msg);
        version = findViewById(R.id.device_version);
        start = findViewById(R.id.start_scan);
        stop = findViewById(R.id.stop_scan);
        myListView = findViewById(R.id.device_list);
        // The scanner receives myHandler at construction, and both callbacks below are registered
        // before tx_scanner_init is called.
        cTxScanner = new TxScanner(this, myHandler);
        TxScanner.TsCommStateCbFun fTsCommStateCbFun = new TxScanner.TsCommStateCbFun() {
            @Override
            public int tx_sanner_comm_state_cb_fun(byte ucState) {
                System.out.printf("状态=%d\r\n", ucState);
                return 0;
            }
        };

        TxScanner.TsDecodeDataCbFun fTsDecodeDataCbFun = new TxScanner.TsDecodeDataCbFun() {
            @Override
            public int tx_sanner_decode_data_cb_fun(byte ucCodeType,
                                                    final byte[] pBuf, final int uiBufLen) {

                // Copies the first uiBufLen bytes of pBuf. System.arraycopy throws if pBuf holds
                // fewer than uiBufLen bytes.
                byte[] decode = new byte[uiBufLen];
                System.arraycopy(pBuf, 0, decode, 0, uiBufLen);
                // For example, the fifth decode, with code type 3 and the 12 bytes of
                // "012345678905", prints "[005][03]len:12,data:012345678905" and a line break.
                System.out.printf("[%03d][%02d]len:%d,data:%s\r\n",++uiDecodeCnt, ucCodeType, uiBufLen,
                        new String(decode));
                return 0;
            }
        };
        cTxScanner.tx_scanner_state_fun_register(fTsCommStateCbFun);
        cTxScanner.tx_scanner_get_data_fun_register(fTsDecodeDataCbFun);
        cTxScanner.tx_scanner_init();
        // 初始化数据
        namesList = new ArrayList<ScanDevice>();
        // The adapter keeps this same list instance as deviceList, so adapter edits are seen
        // through namesList by the click listener and the runnables.
        myAdapter = new MyAdapter(this, namesList);
        myListView.setAdapter(myAdapter);
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                selectPosition = position;
                // Re-runs getView so the radio button moves to the newly selected row.
                myAdapter.notifyDataSetChanged();
                selectScanDevice = namesList.get(selectPosition);
                Log.w(TAG, "Select:" + namesList.get(position).getName());
            }

        });
        start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Runs on a new thread so the 10 ms polling in the runnable never blocks the UI
                // thread.
                new Thread(new StartDecodeRunnable()).start();
            }
        });
        stop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new Thread(new StopDecodeRunnable()).start();
            }
        });
    }

    /**
     * Each of these helpers changes the shared list through the adapter and then calls
     * notifyDataSetChanged so the ListView redraws.
     */
    private void AddDevice(int node) {
        myAdapter.addListItem(node);
        myAdapter.notifyDataSetChanged();
    }

    private void ClearDeviceList() {
        myAdapter.clearList();
        myAdapter.notifyDataSetChanged();

    }

    private void ChangeDeviceStatus(int node, int status) {
        myAdapter.ChangeItemStatus(node, status);
        myAdapter.notifyDataSetChanged();
    }

    /**
     * An interrupt is printed and swallowed, so the sleep ends early and the caller carries on.
     */
    private void Sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private class StartDecodeRunnable implements Runnable {
        @Override
        public void run() {
            Log.w(TAG, "StartDecodeRunnable");
            // Polls every 10 ms until the flag is clear, then claims it. Both exit paths below
            // reset it to false.
            synchronized (HomeActivity.this) {
                while (BusyFlag == true) {
                    Sleep(10);
                }
                BusyFlag = true;
            }
            if (selectPosition < 0) {
                BusyFlag = false;
                return;
            }
            ScanDevice curDevice = namesList.get(selectPosition);
            BusyFlag = false;
        }
    }

    private class StopDecodeRunnable implements Runnable {
        @Override
        public void run() {
            synchronized (HomeActivity.this) {
                while (BusyFlag == true) {
                    Sleep(10);
                }
                BusyFlag = true;
            }
            if (selectPosition < 0) {
                BusyFlag = false;
                return;
            }

            ScanDevice curDevice = namesList.get(selectPosition);
            BusyFlag = false;
        }
    }

    /**
     * Packs mode, type, status and value into what, arg1, arg2 and obj, then posts the message to
     * myHandler.
     */
    private void ScanMsg(int mode, int type, int status, Object value) {
        Message msg = new Message();
        msg.what = mode;
        msg.arg1 = type;
        msg.arg2 = status;
        msg.obj = value;
        myHandler.sendMessage(msg);
    }

    /**
     * Created without an explicit Looper during field initialisation, so it binds to the thread
     * that constructs the activity. handleMessage ignores every message.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };


    public MyAdapter myAdapter;
    public boolean ExitFlag = false;
    public boolean RetryScan = false;
    /**
     * Shared by StartDecodeRunnable and StopDecodeRunnable so that their bodies take turns.
     */
    public volatile boolean BusyFlag = false;

    public class MyAdapter extends BaseAdapter {
        Context context;
        List<ScanDevice> deviceList;
        LayoutInflater mInflater;

        public MyAdapter(Context context, List<ScanDevice> mList) {
            this.context = context;
            this.deviceList = mList;
            mInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return deviceList.size();
        }

        public void clearList() {
            deviceList.clear();
        }

        /**
         * Finds the first device whose GetNode equals node and stops there, so later duplicates
         * keep their old status. If nothing matches, the list is left unchanged.
         */
        public void ChangeItemStatus(int node, int status) {
            int i;
            int count = deviceList.size();

            for (i = 0; i < count; i++) {
                ScanDevice curDevice = deviceList.get(i);
                if (curDevice.GetNode() == node) {
                    curDevice.setStatus(status);
                    deviceList.set(i, curDevice);
                    break;
                }
            }

        }

        /**
         * Appends a new ScanDevice without checking for an existing node, so duplicates are
         * possible.
         */
        public void addListItem(int node) {
            Log.w(TAG, "add Device" + node);
            ScanDevice myDevice = new ScanDevice(node);
            deviceList.add(myDevice);
        }


        @Override
        public Object getItem(int position) {
            // Returns the position boxed as an Integer, not the ScanDevice at that position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A row view is inflated and its child views are looked up only once. Recycled views
            // get their cached ViewHolder back from the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.adapter_item,
                        parent, false);
                viewHolder = new ViewHolder();
                viewHolder.name = convertView
                        .findViewById(R.id.id_name);
                viewHolder.status = convertView
                        .findViewById(R.id.id_staus);
                viewHolder.select = convertView
                        .findViewById(R.id.id_select);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.name.setText(deviceList.get(position).getName());
            // Statuses 0, 1 and 2 map to three labels. Any other value sets no text, so a recycled
            // view keeps the label of the row it last showed.
            if (deviceList.get(position).getStatus() == 0) {
                viewHolder.status.setText("未检测到");
            } else if (deviceList.get(position).getStatus() == 1) {
                viewHolder.status.setText("已插入");
            } else if (deviceList.get(position).getStatus() == 2) {
                viewHolder.status.setText("已连接");
            }

            // Both branches set the checked state because a recycled view may still be checked
            // from another row. With selectPosition at -1, no row is checked.
            if (selectPosition == position) {
                Log.w(TAG,
                        "View Select:"
                                + namesList.get(position).getName());
                viewHolder.select.setChecked(true);
            } else {
                Log.w(TAG,
                        "View NoSelect:"
                                + namesList.get(position).getName());
                viewHolder.select.setChecked(false);
            }
            return convertView;
        }
    }

    public class ViewHolder {
        TextView name;
        TextView status;
        RadioButton select;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only Back and Home are handled. Every other key returns false, leaving the event
        // unconsumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                || (keyCode == KeyEvent.KEYCODE_HOME)) {

            try {
                // tx_scanner_deinit can throw InterruptedException. It is printed, and System.exit
                // runs regardless.
                cTxScanner.tx_scanner_deinit();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            System.exit(0);
        }
        return false;
    }
}
