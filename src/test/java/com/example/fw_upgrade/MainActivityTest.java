/*
 * Robolectric tests that launch MainActivity and drive it as a user and the system would. They
 * grant or deny storage, attach mocked USB devices through the shadow UsbManager, press the
 * upgrade button and deliver USB broadcasts, then check toasts, log lines, the copied firmware
 * image and receiver registration. Each test starts from setUp's state, a permitted camera and
 * granted storage, and changes only what it needs. The last two tests exercise UsbHelper directly,
 * without the activity.
 */
package com.example.fw_upgrade;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;

import com.example.fw_upgrade.usb.UsbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Must equal UsbHelper's permission action, so broadcasts built here reach the helper's
     * receiver and count in usbReceiverRegistered.
     */
    private static final String USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final File STORAGE = new File("/storage/emulated/0");
    /**
     * Where the activity is expected to copy the asset of the same file name; the first test
     * compares the two byte for byte.
     */
    private static final File IMAGE = new File(STORAGE, "fw/1054-20220921.rfw");
    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) app.getSystemService(Application.USB_SERVICE);
    /**
     * Its name ends in bus 001 and device 002, which the upgrade log is expected to report as
     * busNum 1 and devNum 2.
     */
    private final UsbDevice camera = device("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_VIDEO);
    /**
     * Holds only directories this setup created, so teardown never removes ones that already
     * existed.
     */
    private final List<File> madeDirs = new ArrayList<>();

    /** Makes what this machine lacks of STORAGE, which every device has; grants storage; attaches a camera. */
    @Before
    public void setUp() {
        // Walks up from STORAGE to the first existing ancestor, recording deepest first; deleting
        // in that order at teardown empties children before their parents, which File.delete
        // needs.
        for (File dir = STORAGE; !dir.exists(); dir = dir.getParentFile()) {
            madeDirs.add(dir);
        }
        STORAGE.mkdirs();
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // True marks the camera as already permitted, so UsbHelper can take it without a
        // permission request.
        shadowOf(usbManager).addOrUpdateUsbDevice(camera, true);
    }

    @After
    public void removeWhatWasMade() {
        // The image and its fw folder go first, because the folders in madeDirs can only be
        // deleted once empty.
        IMAGE.delete();
        IMAGE.getParentFile().delete();
        madeDirs.forEach(File::delete);
    }

    /** A USB device at name with one interface of the given class. */
    private static UsbDevice device(String name, int interfaceClass) {
        UsbInterface usbInterface = mock(UsbInterface.class);
        when(usbInterface.getInterfaceClass()).thenReturn(interfaceClass);
        UsbDevice device = mock(UsbDevice.class);
        when(device.getDeviceName()).thenReturn(name);
        // 0x1054 and 0x2022 are 4180 and 8226 in decimal, the vid and pid the activity's log lines
        // are expected to show.
        when(device.getVendorId()).thenReturn(0x1054);
        when(device.getProductId()).thenReturn(0x2022);
        when(device.getInterfaceCount()).thenReturn(1);
        when(device.getInterface(0)).thenReturn(usbInterface);
        return device;
    }

    private static Intent usbIntent(String action, UsbDevice device, boolean granted) {
        return new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
    }

    /** Starts MainActivity as the launcher does. */
    private ActivityController<MainActivity> launch() {
        // Going through the launch intent also checks that the manifest's launcher entry is
        // MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** Presses the upgrade button and waits for step 1's worker; tells whether the bar showed. */
    private static boolean upgrade(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.btn_cdc_start).performClick();
        View bar = activity.findViewById(R.id.pb_main_download);
        // Read straight after the click, so it records whether step 1 started at all; with no
        // camera the bar stays hidden.
        boolean shown = bar.getVisibility() == View.VISIBLE;
        // Polls at most 500 times at 10 ms, about five seconds, idling the main looper each turn
        // so UI updates posted from the worker run; the bar must be hidden by the end.
        for (int i = 0; i < 500 && bar.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.INVISIBLE, bar.getVisibility());
        return shown;
    }

    private void broadcast(String action, UsbDevice device, boolean granted) {
        app.sendBroadcast(usbIntent(action, device, granted));
        // Idling delivers the queued broadcast to the registered receivers before the caller
        // checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answerStoragePermission(MainActivity activity, int result) {
        activity.onRequestPermissionsResult(1, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{result});
    }

    private boolean usbReceiverRegistered() {
        // Any receiver for the permission action stands for the helper's receiver being
        // registered.
        return !shadowOf(app).getReceiversForIntent(new Intent(USB_PERMISSION)).isEmpty();
    }

    private static long logs(String text) {
        // Counts matching messages under the activity's tag, so a test can require a line to
        // appear exactly once.
        return ShadowLog.getLogsForTag("MainActivity").stream().filter(log -> log.msg.contains(text)).count();
    }

    @Test
    public void startShowsScreenCopiesImageAndSetsUpUsb() throws Exception {
        MainActivity activity = launch().get();

        assertTrue(activity.findViewById(R.id.btn_cdc_start).isShown());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pb_main_download).getVisibility());
        try (InputStream asset = activity.getAssets().open(IMAGE.getName())) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(IMAGE.toPath()));
        }
        assertTrue(usbReceiverRegistered());
    }

    @Test
    public void refusedStoragePermissionExits() {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = launch();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);

        answerStoragePermission(controller.get(), PackageManager.PERMISSION_DENIED);
        assertEquals("Get permissions failed,exiting...", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void storagePermissionGrantedInDialogGoesOn() {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch().get();
        // With storage denied, nothing beyond the permission request happens: no image copy and no
        // USB receiver.
        assertFalse(IMAGE.exists() || usbReceiverRegistered());

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answerStoragePermission(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(IMAGE.exists() && usbReceiverRegistered());
    }

    @Test
    public void upgradeWithoutCameraSaysSo() throws InterruptedException {
        shadowOf(usbManager).removeUsbDevice(camera);
        assertFalse(upgrade(launch().get()));
        assertEquals("no camera!!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upgradeFlashesCamera() throws InterruptedException {
        assertTrue(upgrade(launch().get()));
        assertTrue(ShadowToast.showedToast("Firmware upgrade start"));
        // Exactly one matching line means step 1 logged the camera once.
        assertEquals(1, logs("vid: 4180, pid : 8226, fd: 0, busNum: 1, devNum: 2, USBFSName: /dev/bus/usb"));
        assertEquals("Firmware upgrade success!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upgradeWithoutImageFails() throws InterruptedException {
        MainActivity activity = launch().get();
        // Deleting after launch removes the image copied at start, so the upgrade runs without it.
        IMAGE.delete();
        upgrade(activity);
        assertEquals("Firmware upgrade fail, please close app and try again!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraBackAfterStep1RunsStep2Once() throws InterruptedException {
        upgrade(launch().get());
        UsbDevice back = device("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_VIDEO);
        shadowOf(usbManager).removeUsbDevice(camera);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, camera, false);
        // False means not yet permitted, so the attach broadcast makes UsbHelper send a permission
        // request instead of taking the device.
        shadowOf(usbManager).addOrUpdateUsbDevice(back, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, back, false);
        broadcast(USB_PERMISSION, back, true);
        // The repeated grant checks that a duplicate permission answer does not start step 2 a
        // second time.
        broadcast(USB_PERMISSION, back, true);

        assertEquals(1, logs("step2 current mUsbDevice vid: 4180, pid : 8226, fd: 0, busNum: 1, devNum: 3"));
    }

    @Test
    public void cameraRefusedAfterStep1SaysSo() throws InterruptedException {
        upgrade(launch().get());
        // A refused answer clears the helper's device, and the activity is expected to report the
        // missing camera with the toast below.
        broadcast(USB_PERMISSION, camera, false);
        assertEquals("002 no camera!!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeUnregistersUsbReceiver() {
        // Running the full lifecycle through destroy must leave no receiver for the permission
        // action.
        launch().pause().stop().destroy();
        assertFalse(usbReceiverRegistered());
    }

    @Test
    public void usbHelperTakesPermittedCameraOnly() {
        UsbHelper helper = new UsbHelper(app);
        helper.setUsbManager(usbManager);
        shadowOf(usbManager).removeUsbDevice(camera);
        // Although permitted, this HID device is skipped by isCamera, so requestPermission takes
        // nothing.
        shadowOf(usbManager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_HID), true);
        helper.requestPermission();
        assertNull(helper.getUsbDevice());

        shadowOf(usbManager).addOrUpdateUsbDevice(camera, true);
        helper.requestPermission();
        // assertSame checks that the very mock from the manager's list is kept.
        assertSame(camera, helper.getUsbDevice());
    }

    @Test
    public void usbHelperDetachDropsOnlyTheCurrentCamera() {
        UsbHelper helper = new UsbHelper(app);
        helper.getmUsbReceiver().onReceive(app, usbIntent(USB_PERMISSION, camera, true));
        // Mocks compare by identity, so this second mock, with the same ids but another name, is
        // not the current camera and its detach is ignored.
        helper.getmUsbReceiver().onReceive(app, usbIntent(UsbManager.ACTION_USB_DEVICE_DETACHED,
                device("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_VIDEO), false));
        assertSame(camera, helper.getUsbDevice());
        helper.getmUsbReceiver().onReceive(app, usbIntent(UsbManager.ACTION_USB_DEVICE_DETACHED, camera, false));
        assertNull(helper.getUsbDevice());
    }
}
