/*
 * Host activity for the barcode scanner. On API levels up to ECLAIR_MR1 it shows a toast and
 * finishes; otherwise it keeps the screen on, inflates the capture layout, shows the camera dialog
 * through CameraDialogHelper and schedules message 2 on a CaptureHandler 100 ms later. onStop
 * clears pending messages 1 and 2. onRestart repeats the dialog-and-message step only when no
 * fragment tagged "scanFragment" is attached.
 */
package com.cyrarex.kakalib;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.Toast;

import com.cyrarex.kakalib.util.Logger;
import com.cyrarex.kakalib.util.ResourceUtil;
import com.cyrarex.kakalib.util.dialog.CameraDialogHelper;
import com.drarino.browser.R;

public class CaptureBarcodeActivity extends BaseFragmentActivity {

    /**
     * Delayed messages posted here are cleared in onStop, so none is handled while the activity is
     * stopped.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new CaptureHandler(this);

    @Override
    protected void onCreate(Bundle icicle) {
        Logger.debug("time", "@_@火眼MainActivity create " + System.currentTimeMillis());
        super.onCreate(icicle);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
            Toast.makeText(getApplicationContext(), "对不起！您的手机系统版本过低，扫描功能不可用！",
                    Toast.LENGTH_LONG).show();
            finish();
            // Returning here leaves the activity without a layout, a dialog or a scheduled message
            // while it finishes.
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(ResourceUtil.getLayoutId(CaptureBarcodeActivity.this, "kakalib_activity_capture",
                R.layout.about_settings_view));
        Logger.debug("time", "@_@火眼MainActivity start showDialog " + System.currentTimeMillis());
        CameraDialogHelper.showDialog(getSupportFragmentManager());
        handler.sendEmptyMessageDelayed(2, 100);
        Logger.debug("time", "@_@火眼MainActivity create end " + System.currentTimeMillis());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the options menu stays empty.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info("CaptureBarcodeActivity", "@_@onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.info("CaptureBarcodeActivity", "@_@Activity onPause");
    }

    /**
     * Does not call super, so neither view nor fragment state is written to outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.info("CaptureBarcodeActivity", "@_@ Activity onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeMessages(1);
        handler.removeMessages(2);
        Logger.info("CaptureBarcodeActivity", "@_@onStop");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.info("CaptureBarcodeActivity", "@_@ Activity onReStart");
        // Repeats the startup dialog and the delayed message only when no fragment tagged
        // scanFragment is attached, so a restart does not redo them while that fragment is still
        // present.
        if (getSupportFragmentManager().findFragmentByTag("scanFragment") == null) {
            CameraDialogHelper.showDialog(getSupportFragmentManager());
            handler.sendEmptyMessageDelayed(2, 100);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info("CaptureBarcodeActivity", "@_@ Activity Resume");
    }

}
