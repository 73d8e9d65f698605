/*
 * Application subclass that sets up crash reporting, creates the MtpClient and exposes the
 * application context and resources through static accessors, which AppPreferences uses. It also
 * receives the MtpClient listener callback and ends the process when that callback signals a
 * shutdown.
 */
package brabenix.mergephotos2;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.DialogConfigurationBuilder;
import org.acra.config.MailSenderConfigurationBuilder;
import org.acra.data.StringFormat;

import brabenix.globalRoutines.MtpClient;

public class BaseApplication extends Application implements MtpClient.OnMtpClientListener
{

    /**
     * Set in onCreate. Until then the static accessors return null, and contentResolver throws a
     * NullPointerException.
     */
    private static Context context;
    private static Resources resources;

    private MtpClient mClient;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created once per process here and reached afterwards through getMtpClient.
        mClient = new MtpClient(this);
        resources = getResources();
        context = this;
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);

        // Runs before onCreate, so reporting is configured before the rest of startup. The dialog
        // plugin shows the user a prompt, and the mail sender delivers the report as a key/value
        // text file.
        CoreConfigurationBuilder builder = new CoreConfigurationBuilder()
                //core configuration:
                .withBuildConfigClass(BuildConfig.class)
                .withReportFormat(StringFormat.KEY_VALUE_LIST)
                .withPluginConfigurations(

                        new DialogConfigurationBuilder()
                                .withText(getResources().getString(R.string.crash_dialog_text))
                                .withTitle(getResources().getString(R.string.app_name))
                                .withEnabled(true)
                                .build(),


                        new MailSenderConfigurationBuilder()
                                //required. Email address to send crash reports:
                                .withMailTo("crashreports@mail.example")
                                //optional. Name of the file to put reports in:
                                .withReportFileName("ACRA-report.txt")
                                .withEnabled(true)
                                .build()
                );

        ACRA.init(this, builder);

    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
    }

    @Override
    public void onMtpClientListener(Boolean shutDown)
    {

        // System.exit ends the whole process, not just the current activity.
        if (shutDown)
        {
            System.exit(0);
        }
    }

    public MtpClient getMtpClient()
    {
        return mClient;
    }
    public static Context getAppContext()
    {
        return context;
    }

    public static ContentResolver contentResolver()
    {
        return context.getContentResolver();
    }

    public static Resources resources()
    {
        return resources;
    }

}
