/*
 * Process-wide singleton that shows short toasts through the application context.
 */
package com.example.fw_upgrade;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short messages to the user.
 */
public class ToastUtils {

    private static final ToastUtils INSTANCE = new ToastUtils();
    private Context mContext;  // Application context, set once by init

    public static ToastUtils getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Keeping the application context rather than the caller's lets the singleton outlive an
        // activity; init must run before showMsg, which uses this context.
        mContext = context.getApplicationContext();
    }

    public void showMsg(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }
}
