package com.telnoro.application.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telnoro.application.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, doing the host's part and no more (Robolectric is the app's host here): starts the API
 * stand-in with a release newer than 1.0.0, launches MainActivity, lets the main looper run until
 * the update check has answered, and prints what the screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        ApiServerStub.start().release("1.1.0", "OPTIONAL", "رفع اشکال‌ها", new byte[] { 'P', 'K', 3, 4 });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Screen: " + activity.getTitle() + ", " + describe(activity.findViewById(android.R.id.content)));
        long end = System.currentTimeMillis() + 30_000;
        Dialog dialog = null;
        while (dialog == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        if (!(dialog instanceof AlertDialog)) throw new AssertionError("No update dialog was shown");
        AlertDialog alert = (AlertDialog) dialog;
        System.out.println("Dialog title: " + ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        System.out.println("Dialog message: " + ((TextView) alert.findViewById(android.R.id.message)).getText());
        System.out.println("Buttons: " + alert.getButton(DialogInterface.BUTTON_POSITIVE).getText()
            + " | " + alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
    }

    private static String describe(View view) {
        StringBuilder text = new StringBuilder(view.getClass().getSimpleName());
        if (view instanceof ViewGroup) {
            text.append(" [");
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                text.append(index > 0 ? ", " : "").append(describe(((ViewGroup) view).getChildAt(index)));
            }
            text.append("]");
        }
        return text.toString();
    }
}
