package com.example.fw_upgrade.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsbHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    private final UsbHelper helper = new UsbHelper(app);
    private int connected;

    /** A USB device at name with one interface of the given class, as the system lists it. */
    public static UsbDevice device(String name, int interfaceClass) {
        UsbInterface usbInterface = mock(UsbInterface.class);
        when(usbInterface.getInterfaceClass()).thenReturn(interfaceClass);
        UsbDevice device = mock(UsbDevice.class);
        when(device.getDeviceName()).thenReturn(name);
        when(device.getVendorId()).thenReturn(0x1054);
        when(device.getProductId()).thenReturn(0x2022);
        when(device.getInterfaceCount()).thenReturn(1);
        when(device.getInterface(0)).thenReturn(usbInterface);
        return device;
    }

    public static Intent usbIntent(String action, UsbDevice device, boolean granted) {
        return new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
    }

    private void receive(String action, UsbDevice device, boolean granted) {
        helper.getmUsbReceiver().onReceive(app, usbIntent(action, device, granted));
    }

    @Before
    public void setUp() {
        helper.setUsbManager(usbManager);
        helper.setOnUsbChangeListener(() -> connected++);
    }

    @Test
    public void requestPermissionTakesPermittedCameraOnly() {
        shadowOf(usbManager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_HID), true);
        helper.requestPermission();
        assertNull(helper.getUsbDevice());
        assertEquals(0, connected);

        UsbDevice camera = device("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_VIDEO);
        shadowOf(usbManager).addOrUpdateUsbDevice(camera, true);
        helper.requestPermission();
        assertSame(camera, helper.getUsbDevice());
        assertEquals(1, connected);
    }

    @Test
    public void permissionAnswerSetsOrClearsCamera() {
        UsbDevice camera = device("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_VIDEO);
        shadowOf(usbManager).addOrUpdateUsbDevice(camera, false);
        helper.requestPermission();
        assertNull(helper.getUsbDevice());

        receive("com.android.example.USB_PERMISSION", camera, true);
        assertSame(camera, helper.getUsbDevice());
        receive("com.android.example.USB_PERMISSION", camera, false);
        assertNull(helper.getUsbDevice());
        assertEquals(2, connected);
    }

    @Test
    public void detachDropsOnlyTheCurrentCamera() {
        UsbDevice camera = device("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_VIDEO);
        receive("com.android.example.USB_PERMISSION", camera, true);

        receive(UsbManager.ACTION_USB_DEVICE_DETACHED, device("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_VIDEO), false);
        assertSame(camera, helper.getUsbDevice());
        receive(UsbManager.ACTION_USB_DEVICE_DETACHED, camera, false);
        assertNull(helper.getUsbDevice());
    }
}
