/*
 * Copies a firmware image from the app's assets to storage, then drives a two-step native upgrade
 * of an attached USB device. Startup runs in a fixed order: the storage permission check, then
 * processMain, which copies the image and calls initUsb to create mUsbHelper. The button must come
 * after that, because it reads the device from mUsbHelper. A click runs step 1 (fwUpgrade) on a
 * worker thread and sets mStep1Finish. The next connection event from UsbHelper then runs step 2
 * (changeDeviceInfo) and clears the flag. Both steps pass the native code the vendor and product
 * IDs, an open file descriptor, the bus and device numbers parsed from the device name, and the
 * usbfs root directory.
 */
package com.example.fw_upgrade;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.fw_upgrade.usb.UsbHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * getUSBFSName returns this fallback when the device name has fewer than three path parts.
     */
    private static final String DEFAULT_USBFS = "/dev/bus/usb";  // Default USBFS path
    private Button btnFwUpgrade;  // Firmware upgrade button
    private UsbDevice mUsbDevice;  // USB device object
    private static final int REQUEST_CODE = 1;  // Request code for permissions
    /**
     * checkAndRequestPermissions fills this list and onRequestPermissionsResult removes granted
     * entries from it; processMain runs only when the list is empty.
     */
    private List<String> mMissPermissions = new ArrayList<>();  // List of missing permissions
    private static final String[] REQUIRED_PERMISSION_LIST = new String[]{
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE  // Required permission for storage
    };

    private UsbManager usbManager = null;  // USB manager for handling USB devices
    private UsbHelper mUsbHelper;  // Helper class for USB operations
    /**
     * The UI thread sets this right after starting the step-1 thread, not when fwUpgrade returns.
     * onUsbConnected reads it to decide whether to run step 2, and resets it afterwards.
     */
    private boolean mStep1Finish = false;  // Flag to indicate if step 1 is finished
    private ProgressBar progressBar;  // Progress bar for firmware download

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.i(TAG, "onCreate");
        ToastUtils.getInstance().init(this);

        progressBar = findViewById(R.id.pb_main_download);
        progressBar.setVisibility(ProgressBar.INVISIBLE);

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // When the permission is already granted, this calls processMain synchronously, so
        // mUsbHelper exists before the button is wired. Otherwise mUsbHelper stays null until the
        // permission result arrives.
        checkAndRequestPermissions();

        btnFwUpgrade = findViewById(R.id.btn_cdc_start);
        btnFwUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is cleared first so a connect event that arrives while step 1 is being
                // set up does not start step 2.
                mStep1Finish = false;
                Log.i(TAG, "step1 click");

                mUsbDevice = mUsbHelper.getUsbDevice();
                if (mUsbDevice == null) {
                    Log.i(TAG, "step1 no camera, return!!!");
                    ToastUtils.getInstance().showMsg("no camera!!!");
                    return;
                }

                ToastUtils.getInstance().showMsg("Firmware upgrade start");
                progressBar.setVisibility(ProgressBar.VISIBLE);

                Log.i(TAG, "-------- Firmware upgrade start, step1");
                final int vid = mUsbDevice.getVendorId();
                final int pid = mUsbDevice.getProductId();
                // The connection is opened here on the UI thread and closed by the worker after
                // the native call, so fd stays valid for the whole of fwUpgrade.
                final UsbDeviceConnection connection = usbManager.openDevice(mUsbDevice);
                final int fd = connection.getFileDescriptor();

                String deviceName = mUsbDevice.getDeviceName();
                String[] v = null;
                if (!TextUtils.isEmpty(deviceName)) {
                    v = deviceName.split("/");
                }
                // Example: "/dev/bus/usb/001/002" splits into ["", "dev", "bus", "usb", "001",
                // "002"], which gives busNum 1 and devNum 2.
                final int busNum = Integer.parseInt(v[v.length - 2]);
                final int devNum = Integer.parseInt(v[v.length - 1]);

                Log.i(TAG, "step1 current mUsbDevice vid: " + vid + ", pid : "  + pid + ", fd: " + fd + ", busNum: " + busNum + ", devNum: " + devNum + ", USBFSName: " + getUSBFSName(mUsbDevice));

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The native call blocks, so it runs off the UI thread; the result is
                        // posted back to the UI thread, where 0 is treated as success.
                        int ret = fwUpgrade(vid, pid, fd, busNum, devNum, getUSBFSName(mUsbDevice));
                        connection.close();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(ProgressBar.INVISIBLE);
                                if (ret == 0) {
                                    ToastUtils.getInstance().showMsg("Firmware upgrade success!");
                                    Log.i(TAG, "-------- Firmware upgrade success");
                                } else {
                                    ToastUtils.getInstance().showMsg("Firmware upgrade fail, please close app and try again!");
                                    Log.i(TAG, "-------- Firmware upgrade fail");
                                }
                            }
                        });
                    }
                }).start();

                // This runs as soon as the thread is started, while step 1 may still be in
                // progress.
                mStep1Finish = true;
            }
        });
    }

    /**
     * Check and request necessary permissions
     */
    private void checkAndRequestPermissions() {
        // The list is cleared so that calling this again does not add duplicate entries.
        mMissPermissions.clear();
        for (String permission : REQUIRED_PERMISSION_LIST) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                mMissPermissions.add(permission);
            }
        }
        if (mMissPermissions.isEmpty()) {
            processMain();
        } else {
            ActivityCompat.requestPermissions(this, mMissPermissions.toArray(new String[mMissPermissions.size()]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (REQUEST_CODE == requestCode) {
            // Every permission reported as granted is removed from the list, so whatever remains
            // is denied.
            for (int i = grantResults.length - 1; i >= 0; i--) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    mMissPermissions.remove(permissions[i]);
                }
            }
        }

        // If any permission is still missing, the activity shows a message and finishes, and USB
        // is never initialised.
        if (mMissPermissions.isEmpty()) {
            processMain();
        } else {
            ToastUtils.getInstance().showMsg("Get permissions failed,exiting...");
            finish();
        }
    }

    /**
     * Main process after permissions are granted
     */
    private void processMain() {
        Log.i(TAG, "storage permission ok");

        String fwDir = "";
        int sdkInt = Build.VERSION.SDK_INT;
        // API 22 uses path type 1 and "/mnt/sdcard/", and anything newer uses type 2 and
        // "/storage/emulated/0/fw/". On older versions no type is set and fwDir stays empty.
        if (sdkInt == Build.VERSION_CODES.LOLLIPOP_MR1) {
            setFwPathType(1);
            fwDir = "/mnt/sdcard/";
        } else if (sdkInt > Build.VERSION_CODES.LOLLIPOP_MR1) {
            setFwPathType(2);
            fwDir = "/storage/emulated/0/fw/";
        }
        Log.i(TAG, "fwDir: " + fwDir);
        // A failed copy is only logged; initUsb still runs.
        if (copyFileFromAssets(this, "1054-20220921.rfw", fwDir, "1054-20220921.rfw")) {
            Log.i(TAG, "copy image ok");
        }

        initUsb();
    }

    /**
     * Copy a file from assets to the specified directory
     * @param context The context to use
     * @param assetFileName The name of the asset file
     * @param savePath The directory to save the file
     * @param saveFileName The name of the file to save
     * @return false if the copy failed
     */
    private boolean copyFileFromAssets(Context context, String assetFileName, String savePath, String saveFileName) {
        File file = new File(savePath);
        // mkdir creates only the last directory level, so a missing parent makes the copy return
        // false.
        if (!file.exists()) {
            // Create the directory
            boolean mkdir = file.mkdir();
            if (!mkdir) {
                Log.e(TAG, "mkdir error: " + savePath);
                return false;
            } else {
                Log.i(TAG, "mkdir success: " + savePath);
            }
        } else {
            Log.i(TAG, "dir exist : " + savePath);
        }

        String filePath = savePath + "/" + saveFileName;
        File fp = new File(filePath);
        // An existing file of this name is kept as it is and reported as success, even if its
        // contents differ from the asset.
        if (!fp.exists()) {
            try (InputStream is = context.getAssets().open(assetFileName);
                 OutputStream os = new FileOutputStream(filePath)) {
                byte[] buffer = new byte[1024];
                int length = 0;
                // The asset is copied in 1 KB chunks until read returns -1 at the end of the
                // stream.
                while ((length = is.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }
                os.flush();
            } catch (IOException e) {
                e.printStackTrace();
                fp.delete();  // No partial image
                return false;
            }
            Log.i(TAG, "copy asset file: " + assetFileName + " to : " + filePath);
        } else {
            Log.i(TAG, "file is exist: " + filePath);
        }
        return true;
    }

    /**
     * Initialize USB functionality
     */
    private void initUsb() {
        Log.i(TAG, "initUsb");
        mUsbHelper = new UsbHelper(MainActivity.this);
        mUsbHelper.setUsbManager((UsbManager) getSystemService(Context.USB_SERVICE));

        // The same filter receives the custom USB permission action and the system attach and
        // detach broadcasts.
        IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);

        // The receiver is registered before requestPermission is called, so a broadcast answering
        // that request can reach it.
        registerReceiver(mUsbHelper.getmUsbReceiver(), filter);
        mUsbHelper.requestPermission();

        mUsbHelper.setOnUsbChangeListener(new UsbHelper.OnUsbChangeListener() {
            @Override
            public void onUsbConnected() {
                // The device is refreshed on every connect event, even when step 2 does not run.
                mUsbDevice = mUsbHelper.getUsbDevice();
                Log.i(TAG, "usb device granted changed mUsbDevice: " + mUsbDevice);
                // Step 2 runs only after a click has started step 1; other connect events stop
                // here.
                if (!mStep1Finish) {
                    return;
                }
                Log.i(TAG, "-------- step1 finished");

                if (mUsbDevice == null) {
                    Log.i(TAG, "step2 no camera!!!");
                    ToastUtils.getInstance().showMsg("002 no camera!!!");
                    return;
                }
                Log.i(TAG, "-------- step2: ready to changeDeviceInfo");
                final int vid = mUsbDevice.getVendorId();
                final int pid = mUsbDevice.getProductId();
                final UsbDeviceConnection connection = usbManager.openDevice(mUsbDevice);
                final int fd = connection.getFileDescriptor();
                String deviceName = mUsbDevice.getDeviceName();
                String[] v = null;
                if (!TextUtils.isEmpty(deviceName)) {
                    v = deviceName.split("/");
                }
                final int busNum = Integer.parseInt(v[v.length - 2]);
                final int devNum = Integer.parseInt(v[v.length - 1]);

                Log.i(TAG, "step2 current mUsbDevice vid: " + vid + ", pid : "  + pid + ", fd: " + fd + ", busNum: " + busNum + ", devNum: " + devNum + ", USBFSName: " + getUSBFSName(mUsbDevice));

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Step 2 gives no UI feedback, and its return value is not used.
                        changeDeviceInfo(vid, pid, fd, busNum, devNum, getUSBFSName(mUsbDevice));
                        connection.close();
                    }
                }).start();

                // The flag is cleared so that later connect events do not run step 2 again.
                mStep1Finish = false;
            }
        });
    }

    /**
     * Get the USBFS path for the USB device
     * @param dev The USB device
     * @return The USBFS path
     */
    private final String getUSBFSName(UsbDevice dev) {
        String result = null;
        final String name = dev.getDeviceName();
        // The device path is split on "/" so the last two parts, the bus and device numbers, can
        // be dropped.
        final String[] v = !TextUtils.isEmpty(name)
                ? name.split("/") : null;
        if ((v != null) && (v.length > 2)) {
            // Example: ["", "dev", "bus", "usb", "001", "002"] starts from "" and appends "/dev",
            // "/bus" and "/usb", giving "/dev/bus/usb".
            final StringBuilder sb = new StringBuilder(v[0]);
            for (int i = 1; i < v.length - 2; i++)
                sb.append("/").append(v[i]);
            result = sb.toString();
        }
        if (TextUtils.isEmpty(result)) {
            Log.w(TAG, "failed to get USBFS path, try to use default path:" + name);
            result = DEFAULT_USBFS;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        if (mUsbHelper == null) {
            return;  // Storage permission refused: USB was never set up
        }
        mUsbHelper.release();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that exception is swallowed so teardown can finish.
            unregisterReceiver(mUsbHelper.getmUsbReceiver());
        } catch (IllegalArgumentException ignored) {
        }
    }

    // Native methods
    public native int setFwPathType(int type);
    /**
     * The click handler treats a return value of 0 as a successful upgrade and any other value as
     * a failure.
     */
    public native int fwUpgrade(int vid, int pid, int fd, int busNum, int devNum, String usbfsName);
    public native int changeDeviceInfo(int vid, int pid, int fd, int busNum, int devNum, String usbfsName);

    static {
        // The library loads when the class is initialised, before any of the native methods above
        // can be called.
        System.loadLibrary("fw_upgrade");
    }
}
