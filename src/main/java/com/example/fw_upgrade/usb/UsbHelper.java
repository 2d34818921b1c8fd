/*
 * Keeps track of the one USB video-class device the app may use. requestPermission scans the
 * manager's device list and either takes a permitted camera at once or sends a permission request,
 * whose answer comes back to mUsbReceiver. The receiver also rescans on attach and drops the
 * device on its detach. setUsbManager must be called before requestPermission, and the caller must
 * register the receiver for the permission, attach and detach actions. mUsbDevice is the shared
 * state, read through getUsbDevice.
 */
package com.example.fw_upgrade.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Finds the USB camera, asks permission for it and follows it as it is attached and detached.
 */
public class UsbHelper {

    /**
     * Action of the PendingIntent sent with each permission request; the receiver matches it to
     * recognise the answer.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private final Context mContext;
    private UsbManager mUsbManager;
    private UsbDevice mUsbDevice;  // Camera with permission granted, or null
    private OnUsbChangeListener mOnUsbChangeListener;

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (ACTION_USB_PERMISSION.equals(action)) {
                // The listener is told on refusal too, with mUsbDevice cleared, so it must check
                // getUsbDevice rather than assume a camera.
                mUsbDevice = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ? device : null;
                notifyUsbConnected();
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                requestPermission();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) && device != null && device.equals(mUsbDevice)) {
                mUsbDevice = null;
            }
        }
    };

    public interface OnUsbChangeListener {
        void onUsbConnected();
    }

    public UsbHelper(Context context) {
        mContext = context;
    }

    public void setUsbManager(UsbManager usbManager) {
        mUsbManager = usbManager;
    }

    public BroadcastReceiver getmUsbReceiver() {
        return mUsbReceiver;
    }

    public UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

    public void setOnUsbChangeListener(OnUsbChangeListener listener) {
        mOnUsbChangeListener = listener;
    }

    /**
     * Take the attached camera if permitted, else ask the user for permission
     */
    public void requestPermission() {
        // Only the first camera found is handled; with no camera the loop ends and the listener is
        // not called.
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (!isCamera(device)) {
                continue;
            }
            if (mUsbManager.hasPermission(device)) {
                mUsbDevice = device;
                notifyUsbConnected();
            } else {
                PendingIntent intent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
                mUsbManager.requestPermission(device, intent);
            }
            return;
        }
    }

    public void release() {
        mOnUsbChangeListener = null;
        mUsbDevice = null;
    }

    /**
     * A device counts as a camera if any one of its interfaces is of the video class.
     */
    private static boolean isCamera(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                return true;
            }
        }
        return false;
    }

    private void notifyUsbConnected() {
        if (mOnUsbChangeListener != null) {
            mOnUsbChangeListener.onUsbConnected();
        }
    }
}
