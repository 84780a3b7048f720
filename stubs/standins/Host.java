package standins;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android host's part of a run under Robolectric: external storage mounted, the
 * user's grant of the storage permission, the launcher activity resolved from the manifest and
 * created, and each activity an app screen starts created in turn. It builds no screen itself.
 */
public final class Host
{
    public static Activity startLauncher() throws ClassNotFoundException
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        return create(Class.forName(launcher.activityInfo.name), main);
    }

    /** Creates the activity that from started last, as the host would; null when it started none. */
    public static Activity next(Activity from) throws ClassNotFoundException
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : create(Class.forName(intent.getComponent().getClassName()), intent);
    }

    private static Activity create(Class<?> activity, Intent intent)
    {
        return Robolectric.buildActivity(activity.asSubclass(Activity.class), intent).setup().get();
    }

    /** Runs the main looper, as the host does, until done holds; fails after thirty seconds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 30000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /** The texts of the visible views of the activity's window, one a line. */
    public static String screenText(Activity activity)
    {
        return screenText(activity.getWindow().getDecorView());
    }

    public static String screenText(View root)
    {
        StringBuilder text = new StringBuilder();
        collect(root, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
    }
}
