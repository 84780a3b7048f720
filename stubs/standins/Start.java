package standins;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start example: Robolectric, the host, starts the app as Android would (see Host) and this
 * prints what the launcher screen shows, then the dialog over it, if any.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        Activity home = Host.startLauncher();
        System.out.println("== " + home.getClass().getSimpleName());
        System.out.print(Host.screenText(home));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            System.out.print("== dialog\n" + Host.screenText(dialog.getWindow().getDecorView()));
    }
}
