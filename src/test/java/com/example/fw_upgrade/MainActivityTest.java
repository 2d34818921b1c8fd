package com.example.fw_upgrade;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String USB_PERMISSION = "com.android.example.USB_PERMISSION";
    static final File IMAGE = new File("/storage/emulated/0/fw/1054-20220921.rfw");
    final Application app = RuntimeEnvironment.getApplication();
    private final List<File> madeDirs = new ArrayList<>();

    /** Every device has /storage/emulated/0: make what this machine lacks of it. */
    @Before
    public void makeStorage() {
        for (File dir = IMAGE.getParentFile().getParentFile(); !dir.exists(); dir = dir.getParentFile()) {
            madeDirs.add(dir);
        }
        IMAGE.getParentFile().getParentFile().mkdirs();
    }

    @After
    public void removeWhatWasMade() {
        IMAGE.delete();
        IMAGE.getParentFile().delete();
        madeDirs.forEach(File::delete);
    }

    /** Starts MainActivity as the launcher does. */
    ActivityController<MainActivity> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    static void answerStoragePermission(MainActivity activity, int result) {
        activity.onRequestPermissionsResult(1, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{result});
    }

    boolean usbReceiverRegistered() {
        return !shadowOf(app).getReceiversForIntent(new Intent(USB_PERMISSION)).isEmpty();
    }

    static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startWithStoragePermissionShowsScreenAndCopiesImage() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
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
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        answerStoragePermission(activity, PackageManager.PERMISSION_DENIED);

        assertEquals("Get permissions failed,exiting...", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertFalse(IMAGE.exists());
        controller.pause().stop().destroy();
    }

    @Test
    public void storagePermissionGrantedInDialogCopiesImageAndSetsUpUsb() {
        MainActivity activity = launch().get();
        assertFalse(usbReceiverRegistered());

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answerStoragePermission(activity, PackageManager.PERMISSION_GRANTED);

        assertTrue(IMAGE.exists());
        assertTrue(usbReceiverRegistered());
    }
}
