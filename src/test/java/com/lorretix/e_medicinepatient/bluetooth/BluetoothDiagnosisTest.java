/*
 * Drives the app's Bluetooth diagnosis flow end to end under Robolectric. setUp builds the
 * simulated device and binds the real BluetoothLeService, pickDevice walks from the scan list to
 * the device screen, and deviceSends plays the device's side by pushing a notification into the
 * newest GATT callback and reading back what the app wrote in reply. The fields device and data
 * are the handles every helper uses to reach that simulated link, so setUp must run before any of
 * them. Tests check the framed answers to name, length and id requests, how a frequency and
 * amplitude reading reaches the backend, and how losing Bluetooth or the link closes the screens.
 */
package com.lorretix.e_medicinepatient.bluetooth;

import static com.lorretix.e_medicinepatient.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorretix.e_medicinepatient.R;
import com.lorretix.e_medicinepatient.TestSupport;
import com.lorretix.e_medicinepatient.activities.bluetooth.DeviceCharacteristicActivity;
import com.lorretix.e_medicinepatient.activities.bluetooth.DeviceScanActivity;
import com.lorretix.e_medicinepatient.activities.profile.StartActivity;
import com.lorretix.e_medicinepatient.models.User;
import com.lorretix.e_medicinepatient.services.BluetoothLeService;
import com.lorretix.e_medicinepatient.utils.App;
import com.lorretix.e_medicinepatient.utils.UserLogin;
import com.lorretix.e_medicinepatient.utils.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import backend.Backend;

/**
 * J16 on a made-up diagnosis device, played by Robolectric's Bluetooth shadows: it advertises,
 * connects when asked, offers a generic attribute service (indicate only) and its data service,
 * sends values through its notify/write characteristic and keeps the bytes written to it.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDiagnosisTest
{
    /**
     * The application under test, cast to App so the tests can reach its DAO session and pass it
     * to UserLogin.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * The default adapter, whose shadow holds the scan results and enabled state the app sees.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * The simulated remote device; assigned in setUp, and later used to find the app's GATT
     * connections and to set or check its bond state.
     */
    private BluetoothDevice device;
    /**
     * The notify/write characteristic; deviceSends sets its value before passing it to the app's
     * callback.
     */
    private BluetoothGattCharacteristic data;

    @Before
    public void setUp()
    {
        TestSupport.startBackend();
        // Without these permissions granted on the shadow application, the app's scan and connect
        // calls would be refused.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(true);
        // A real service instance is created so that binding to BluetoothLeService hands the
        // activities this instance's binder.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        // Robolectric does not route bindService to a service by itself; this maps the component
        // name to the binder above.
        shadowOf((Application) app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));

        // uuid("1801") is the Bluetooth generic attribute service; its single characteristic
        // offers only indication.
        BluetoothGattService attributes = new BluetoothGattService(uuid("1801"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        attributes.addCharacteristic(new BluetoothGattCharacteristic(uuid("2a05"), BluetoothGattCharacteristic.PROPERTY_INDICATE, 0));
        BluetoothGattService diagnosis = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Notify lets the device push values to the app; write lets the app answer on the same
        // characteristic.
        data = new BluetoothGattCharacteristic(uuid("ffe1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The 2902 descriptor is the standard client characteristic configuration, which a client
        // writes to switch notifications on.
        data.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        diagnosis.addCharacteristic(data);
        // getRemoteDevice returns the device for this address; the same address is reported to
        // notifyConnection below.
        device = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(device).setName("TinniMeter");
        // Each time the app opens a GATT connection, the services become discoverable and the
        // connection is reported as made, so no real radio is needed.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(attributes);
            shadowOf(gatt).addDiscoverableService(diagnosis);
            shadowOf(gatt).notifyConnection(device.getAddress());
        });
        // One scan result with signal strength -50 is queued, so a scan lists exactly this device.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    /**
     * Widens a 16-bit Bluetooth id into the full UUID on the Bluetooth base UUID, e.g. "2902"
     * gives 00002902-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid(String shortId)
    {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Stores a local user with the given code and first name and saves that code as the logged-in
     * user, so the screens answer requests with it.
     */
    private void patient(String code, String firstName) throws Exception
    {
        // The token is always read from the backend's PT100001 record, whatever code is passed.
        JSONObject stored = Backend.patient("PT100001");
        User user = new User(code, new Utils().getHash("secret12"), stored.getString("token"), firstName, "KUMAR", "Mr", true, true, true, false);
        app.getDaoSession().getUserDao().insert(user);
        // Saving the code after the insert makes this user the one the app reads as logged in.
        new UserLogin(app).save_user_info(app, code);
    }

    /**
     * Builds and sets up the activity that `from` started, using the intent returned by started
     * for the target class.
     */
    private <T extends Activity> ActivityController<T> next(Activity from, Class<T> to)
    {
        return Robolectric.buildActivity(to, started(from, to)).setup();
    }

    /** The scan lists the device; picking it connects and opens the device screen. */
    private ActivityController<DeviceCharacteristicActivity> pickDevice(DeviceScanActivity scan)
    {
        // Lets the scan run and fill the list before its first row is read.
        idle();
        ListView list = scan.findViewById(R.id.device_list);
        assertEquals("TinniMeter", ((TextView) list.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
        // Tapping row 0 must stop the scan, finish the scan screen and start the device screen,
        // which the assertions below check in that order.
        shadowOf(list).performItemClick(0);
        idle();
        // The scan screen finishes when a device is chosen, so going back does not return to it.
        assertTrue(scan.isFinishing());
        ActivityController<DeviceCharacteristicActivity> screen = next(scan, DeviceCharacteristicActivity.class);
        idle();
        assertEquals("TinniMeter", screen.get().getTitle().toString());
        return screen;
    }

    private DeviceCharacteristicActivity openDevice()
    {
        // Shortcut for tests that start at the scan screen rather than at the main menu.
        return pickDevice(Robolectric.buildActivity(DeviceScanActivity.class).setup().get()).get();
    }

    /** The device sends a value; returns the bytes last written to the device. */
    private byte[] deviceSends(String value)
    {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest connection is used because reopening the device screen opens another GATT
        // connection, as the last test does.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        // The characteristic's value is set too, for code that reads it from the characteristic
        // rather than from the byte argument.
        data.setValue(bytes);
        // Calls the app's callback as a notification would, then idles so the app can handle it
        // and write its answer.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data, bytes);
        idle();
        // Only the most recent write is returned; an empty array means the app wrote nothing in
        // reply to this value.
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /** How many writes the device has acknowledged so far. */
    private long writes()
    {
        // Counts ACTION_GATT_WRITE broadcasts from the app, so a duplicated handler after a pause
        // shows up as an extra write.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> BluetoothLeService.ACTION_GATT_WRITE.equals(i.getAction())).count();
    }

    /**
     * Answers are framed by '#' on both sides, e.g. "RAVI" becomes the bytes of "#RAVI#".
     */
    private static byte[] framed(String text)
    {
        return ("#" + text + "#").getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Position 5 on the main menu is the card that leads to the diagnosis scan.
     */
    @Test
    public void readingFromTheMainMenuCardReachesTheBackendAndNameRequestIsAnswered() throws Exception
    {
        patient("PT100001", "RAVI");
        subscribed("2099-12-31");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        RecyclerView cards = start.findViewById(R.id.recyclerview_id);
        // The card must be scrolled into view before its view holder exists to be clicked.
        cards.scrollToPosition(5);
        waitUntil(() -> cards.findViewHolderForAdapterPosition(5) != null);
        cards.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.cardview_id).performClick();
        ActivityController<DeviceCharacteristicActivity> controller = pickDevice(next(start, DeviceScanActivity.class).get());
        DeviceCharacteristicActivity screen = controller.get();
        // The device paired while the screen talked to it.
        shadowOf(device).setCreatedBond(true);
        // BOND_BONDED is set here so the later destroy can be checked for removing the bond.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);

        // The screen goes off and on once: a request is still answered once and a reading posted once.
        controller.pause().resume();
        // Taking the count after the pause and resume means exactly one new write per request
        // proves no second listener was registered.
        long writes = writes();
        assertArrayEquals(framed("RAVI"), deviceSends("#P_NAME#"));
        assertEquals(writes + 1, writes());
        // A value with a comma is a reading, split into frequency 4000 and amplitude 55.
        deviceSends("#4000,55#");
        assertEquals("Frequency: 4000\nAmplitude: 55", text(screen, R.id.characteristic_read));
        // The screen closes itself once the reading has been submitted, so the test waits for that
        // before checking the toast.
        waitUntil(screen::isFinishing);
        assertEquals("Diagnosis data submitted", ShadowToast.getTextOfLatestToast());
        idle();
        // Exactly one diagnosis row posted shows the pause and resume did not submit the reading
        // twice.
        assertEquals(1, Backend.posted("diagnosis").size());
        JSONObject row = Backend.posted("diagnosis").get(0);
        assertEquals("PT100001", row.getString("patient"));
        assertEquals(4000.0, row.getDouble("frequency"), 0);
        assertEquals(55.0, row.getDouble("amplitude"), 0);
        // Submission returns the patient to the main menu.
        started(screen, StartActivity.class);
        // Leaving unpairs the device.
        controller.pause().stop().destroy();
        // After destroy the bond state is BOND_NONE.
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
    }

    /**
     * Names are cut to nine characters while the length request reports the full length.
     */
    @Test
    public void commandRequestsAreAnsweredWithFramedHexAndAValueWithoutCommaIsNoReading() throws Exception
    {
        patient("PT100009", "Alexandrina");
        adapter.setName("Pixel 8 Pro XL");
        openDevice();

        // An eleven-letter first name is answered with its first nine letters.
        assertArrayEquals(framed("Alexandri"), deviceSends("#P_NAME#"));
        // The length answer is the whole name's 11 characters, not the 9 sent.
        assertArrayEquals(framed("11"), deviceSends("#P_LEN#"));
        // The id request is answered with the patient code.
        assertArrayEquals(framed("PT100009"), deviceSends("#UID#"));
        // The adapter's name is cut to nine characters in the same way.
        assertArrayEquals(framed("Pixel 8 P"), deviceSends("#D_NAME#"));
        // Anything else is an unknown request, answered with an empty write, and not posted.
        assertArrayEquals(new byte[0], deviceSends("#4000#"));
        // The value without a comma is not taken as a reading, so nothing reaches the backend.
        assertTrue(Backend.posted("diagnosis").isEmpty());
    }

    @Test
    public void namesBeyondLatin1AreAnsweredWithWholeBytes() throws Exception
    {
        // Each character is sent as its code in whole bytes, e.g. U+0141 becomes 0x01 0x41 while
        // 'u' stays one byte.
        patient("PT100001", "\u0141ukasz");
        adapter.setName("\u0141\u00f3d\u017a");
        openDevice();
        assertArrayEquals(new byte[]{'#', 0x01, 0x41, 'u', 'k', 'a', 's', 'z', '#'}, deviceSends("#P_NAME#"));
        // Characters up to 0xFF take one byte (U+00F3 as 0xF3) and higher ones two (U+017A as 0x01
        // 0x7A).
        assertArrayEquals(new byte[]{'#', 0x01, 0x41, (byte) 0xF3, 'd', 0x01, 0x7A, '#'}, deviceSends("#D_NAME#"));
    }

    @Test
    public void aResubmissionPendingWhenTheScreenStopsStillEndsAndClosesItsProgressDialog() throws Exception
    {
        patient("PT100001", "RAVI");
        ActivityController<DeviceCharacteristicActivity> controller = pickDevice(Robolectric.buildActivity(DeviceScanActivity.class).setup().get());
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after going offline.
        NetworkInfo online = network.getActiveNetworkInfo();
        goOffline();
        // Offline, the reading cannot be posted and the patient is told to connect.
        deviceSends("#4000,55#");
        assertEquals("Please connect to the internet to submit data", ShadowToast.getTextOfLatestToast());
        // Restoring the saved network info brings the app back online for the resubmission.
        shadowOf(network).setActiveNetworkInfo(online);
        // Back online, the patient taps to resubmit and switches away before the reply.
        controller.get().findViewById(R.id.characteristic_write_button).performClick();
        // The dialog shown by the tap is kept to check it is closed after the screen stops.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Stopping before the backend replies tests that the reply still ends the submission.
        controller.pause().stop();
        waitUntil(controller.get()::isFinishing);
        // The progress dialog is closed even though the screen stopped while it was showing.
        assertFalse(progress.isShowing());
        // The resubmission still posts exactly one row.
        assertEquals(1, Backend.posted("diagnosis").size());
    }

    @Test
    public void bluetoothOffReturnsToTheScanScreenAndALostLinkClosesTheDeviceScreen() throws Exception
    {
        patient("PT100001", "RAVI");
        DeviceCharacteristicActivity screen = openDevice();
        // The shadow adapter is disabled first so the app's state checks agree with the broadcast
        // below.
        shadowOf(adapter).setEnabled(false);
        // The state change is delivered as the system broadcast the app listens for.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertEquals("Bluetooth device is disconnected", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // Losing Bluetooth leads back to the scan screen.
        started(screen, DeviceScanActivity.class);

        shadowOf(adapter).setEnabled(true);
        // Bluetooth is enabled again so a fresh scan and connection can open the device screen.
        screen = openDevice();
        // A disconnect reported with GATT_SUCCESS means the link was lost, not that a call failed.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
        idle();
        assertTrue(screen.isFinishing());
        // RESULT_FIRST_USER is 1, so the screen finishes with result code 5.
        assertEquals(Activity.RESULT_FIRST_USER + 4, shadowOf(screen).getResultCode());
    }
}
