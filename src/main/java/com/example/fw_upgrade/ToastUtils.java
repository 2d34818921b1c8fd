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

    /**
     * Keep the application context for later messages
     * @param context Any context of the app
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Show a short toast
     * @param msg The message to show
     */
    public void showMsg(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }
}
