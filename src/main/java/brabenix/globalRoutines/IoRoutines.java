/*
 * Queues text updates for views, or an alert dialog, onto an IoHandler bound to the given
 * activity, so any thread can call these methods. Each call fills a Message whose what field is a
 * view ID or 101. The handler applies it on the thread that created this object.
 */
package brabenix.globalRoutines;

import android.os.Message;
import android.text.Spanned;

import androidx.appcompat.app.AppCompatActivity;

public class IoRoutines
{

    IoHandler ioHandler;

    public IoRoutines(AppCompatActivity activity)
    {
        ioHandler = new IoHandler(activity);
    }
    
    public void setObjectText(String value,
                              int objID)
    {
        Message msg = new Message();
        try
        {
            msg.obj = value;
            msg.what = objID;
            msg.arg1 = 0;
            ioHandler.sendMessage(msg);
        }
        catch (Exception ignore)
        {
        }
    }

    public void setObjectText(Spanned value,
                              int objID)
    {
        Message msg = new Message();
        try
        {
            msg.obj = value;
            msg.what = objID;
            // An arg1 of -1 makes IoHandler cast obj to Spanned instead of String.
            msg.arg1 = -1;
            ioHandler.sendMessage(msg);
        }
        catch (Exception e)        {        }
    }

    /**
     * Only a parm of 101 opens the dialog. Any other value is treated as a view ID, and the text
     * goes into that TextView.
     */
    public void showAlert(String value,int parm)
    {
        Message msg = new Message();
        try
        {
            msg.obj = value;
            msg.what = parm;
            msg.arg1 = 0;
            ioHandler.sendMessage(msg);
        }
        catch (Exception ignore)
        {
        }
    }
    
}
