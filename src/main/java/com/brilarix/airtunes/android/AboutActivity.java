/*
 * Shows the bundled info text as linkified HTML on a dialog-themed screen, and offers a button
 * that sends a silent crash report after a yes/no prompt. The report carries device name, OS
 * version, the USB-capture flag, the configured capture type and the command log lines as custom
 * data.
 */
package com.brilarix.airtunes.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.brilarix.airtunes.android.capture.CaptureManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.acra.ACRA;
import org.apache.commons.io.IOUtils;
import org.acra.ErrorReporter;

/**
 * Activity for displaying information about the app.
 */
public class AboutActivity extends Activity {
    /**
     * Reads the raw info resource as UTF-8, line by line, and joins the lines with no separator,
     * so line breaks in the file are lost and layout has to come from HTML tags; on a read error
     * it returns null.
     */
    private String loadInfoText() {
        Resources resources = getResources();
        InputStream isi = resources.openRawResource(R.raw.info);
        InputStreamReader r;
        try {
            r = new InputStreamReader(isi, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this wrap only satisfies the checked
            // exception.
            throw new RuntimeException(e);
        }
        BufferedReader br = new BufferedReader(r);

        StringBuilder sb = new StringBuilder();
        try {
            for (String line; (line = br.readLine()) != null;)
                sb.append(line);
        } catch (IOException e) {
            return null;
        } finally {
            // Closing the buffered reader also closes the wrapped reader and the resource stream.
            IOUtils.closeQuietly(br);
        }
        return sb.toString();
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        // Ignores the requested resource id and lets the shared theme helper style the activity as
        // a dialog.
        ThemeUtils.applyDialogTheme(this, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        TextView textView = (TextView) findViewById(R.id.info_text);
        textView.setText(Html.fromHtml(loadInfoText()));
        // Runs after setText so links are found in the rendered text.
        Linkify.addLinks(textView, Linkify.ALL);
    }

    public void sendErrorReport(View source) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.send_error_report_msg);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The exception is never thrown; it only gives the report a stack trace and a
                // label, and handleSilentException sends it without crashing the app.
                Exception e = new Exception("User triggered error report");
                ErrorReporter errorReporter = ACRA.getErrorReporter();

                errorReporter.putCustomData("Device.NAME", DeviceInfo.deviceName);
                errorReporter.putCustomData("Device.BUILD_VERSION", DeviceInfo.osVersion.toString());
                errorReporter.putCustomData("Device.captureOverUsb", String.valueOf(DeviceInfo.isUsbAudioDevice()));
                errorReporter.putCustomData("CaptureType", String.valueOf(CaptureManager.INSTANCE.getConfiguredType()));
                errorReporter.putCustomData("ROOT_LOG", CommandLog.INSTANCE.getLines().toString());
                errorReporter.handleSilentException(e);
            }
        });
        // A null listener makes "no" just dismiss the dialog.
        builder.setNegativeButton(R.string.no, null);
        builder.show();

    }
}
