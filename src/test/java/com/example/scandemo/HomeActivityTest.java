/*
 * Drives HomeActivity under Robolectric and checks it through its views, its adapter and the text
 * it prints to System.out. setUp swaps standard output for an in-memory buffer before it builds
 * the activity, and tearDown puts the real stream back. The row helpers idle the main looper
 * before they read views, so adapter changes are laid out first. Each button click starts a worker
 * thread, which the tests find by comparing the live threads before and after the click.
 */
package com.example.scandemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tool.TxScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Permission;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream realOut;
    private HomeActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        realOut = System.out;
        // This must come before the activity is built, because setup() already initialises the
        // scanner and its state report has to land in the buffer. Autoflush keeps the buffer
        // current.
        System.setOut(new PrintStream(out, true));
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        list = activity.findViewById(R.id.device_list);
    }

    @After
    public void tearDown() {
        System.setOut(realOut);
    }

    private String printed() {
        return out.toString();
    }

    private void addDevices(int... nodes) {
        for (int node : nodes) {
            activity.myAdapter.addListItem(node);
        }
        // One notify and idle after all the adds makes the list lay out every new row before a
        // test reads it. Duplicate nodes are kept as separate rows.
        activity.myAdapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only the rows on screen, so the adapter position is shifted by the
        // first visible position. Adapter row 0 is child 0 only while the list is scrolled to the
        // top.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private boolean checked(int position) {
        return ((RadioButton) row(position).findViewById(R.id.id_select)).isChecked();
    }

    private void tap(int position) {
        // The row index is passed both as the position and as the id.
        list.performItemClick(row(position), position, position);
    }

    @Test
    public void startOpensHomeAndInitialisesScanner() {
        for (int id : new int[] {R.id.device_status, R.id.device_msg, R.id.device_version}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals("Start", ((Button) activity.findViewById(R.id.start_scan)).getText().toString());
        assertEquals("Stop", ((Button) activity.findViewById(R.id.stop_scan)).getText().toString());
        // Initialisation reports state 2 to the registered state callback, and the test expects
        // that report in the captured output.
        assertTrue(printed().contains("状态=2"));
    }

    @Test
    public void scansReachDecodeCallbackAndAreCounted() {
        // The counter is static, so it is reset here to make the first scan below be numbered 001
        // whatever earlier tests did.
        HomeActivity.uiDecodeCnt = 0;
        TxScanner.scan((byte) 3, "012345678905".getBytes());
        // Code type 3 with the 12-byte payload prints [001][03]len:12,data:012345678905 followed
        // by CRLF. The second scan differs only in the counter, 002.
        assertTrue(printed().endsWith("[001][03]len:12,data:012345678905\r\n"));
        TxScanner.scan((byte) 3, "012345678905".getBytes());
        assertTrue(printed().endsWith("[002][03]len:12,data:012345678905\r\n"));
    }

    @Test
    public void deviceListShowsRowsAndStatusLabels() {
        addDevices(7, 7, 8);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(new ScanDevice(7).getName(), text(0, R.id.id_name));
        assertEquals(new ScanDevice(8).getName(), text(2, R.id.id_name));
        assertEquals("未检测到", text(0, R.id.id_staus));

        activity.myAdapter.ChangeItemStatus(7, 2);
        activity.myAdapter.ChangeItemStatus(8, 1);
        activity.myAdapter.notifyDataSetChanged();
        assertEquals("已连接", text(0, R.id.id_staus));
        // ChangeItemStatus(7, 2) changed only the first row with node 7, so the second node-7 row
        // keeps the status-0 label.
        assertEquals("未检测到", text(1, R.id.id_staus));
        assertEquals("已插入", text(2, R.id.id_staus));

        activity.myAdapter.clearList();
        activity.myAdapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void tapSelectsOneRowAndMovesTheCheck() {
        addDevices(1, 2, 3);
        assertFalse(checked(0) || checked(1) || checked(2));
        tap(1);
        assertTrue(checked(1));
        assertFalse(checked(0) || checked(2));
        // Tapping position 1 selects the device added second, node 2. Tapping position 2 then
        // selects node 3 and moves the check off row 1.
        assertEquals(2, activity.selectScanDevice.GetNode());
        tap(2);
        assertTrue(checked(2));
        assertFalse(checked(0) || checked(1));
        assertEquals(3, activity.selectScanDevice.GetNode());
    }

    /** Clicks the button and returns the worker thread that the click started. */
    private Thread click(int buttonId) {
        // Any thread that is alive after the click and absent from this snapshot is taken as the
        // worker. A null result means the worker had already ended.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        activity.findViewById(buttonId).performClick();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.isAlive()) {
                return thread;
            }
        }
        return null;
    }

    private void finishes(Thread worker) throws InterruptedException {
        if (worker != null) {
            worker.join(5000);
            assertFalse(worker.isAlive());
        }
        // The flag must be released even when no worker was caught, so it is checked for a null
        // worker too.
        assertFalse(activity.BusyFlag);
    }

    @Test
    public void startAndStopWorkersTakeTurnsAndReleaseTheFlag() throws InterruptedException {
        addDevices(4, 5);
        for (int button : new int[] {R.id.start_scan, R.id.stop_scan}) {
            // No row selected: the worker returns early and still releases the flag.
            finishes(click(button));
        }
        tap(1);
        for (int button : new int[] {R.id.start_scan, R.id.stop_scan}) {
            // While the flag is held the worker waits; once it is free it reads the device and
            // releases the flag.
            activity.BusyFlag = true;
            Thread worker = click(button);
            assertNotNull(worker);
            // While the flag is held, the worker blocks, so it is still alive after the 100 ms
            // join. Clearing the flag lets it finish within the 5-second limit.
            worker.join(100);
            assertTrue(worker.isAlive());
            activity.BusyFlag = false;
            finishes(worker);
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void backAndHomeDeinitialiseThenExit() {
        // Keys other than back and home return false and do not deinitialise the scanner, so no
        // state-0 report appears.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(printed().contains("状态=0"));

        SecurityManager previous = System.getSecurityManager();
        // checkExit turns System.exit into a SecurityException that carries the exit status, so
        // the exit can be asserted without ending the JVM. checkPermission allows everything else,
        // including putting the previous manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME}) {
                // The buffer is cleared for each key, so the state-0 report must come from that
                // key's deinitialisation.
                out.reset();
                try {
                    activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
                    fail("no exit");
                } catch (SecurityException e) {
                    assertEquals("exit 0", e.getMessage());
                }
                assertTrue(printed().contains("状态=0"));
            }
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
