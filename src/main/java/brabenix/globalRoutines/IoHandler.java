package brabenix.globalRoutines;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import brabenix.mergephotos2.R;

/**
 * Handles doing the update of widgets in the UI thread.<br/>
 * Supported Widgets are TextViews; message 101 shows an alert dialog.<br/>
 * 
 * @see brabenix.globalRoutines.IoRoutines
 */
public class IoHandler extends Handler
{
    /**
     * Pointer to activity running the UI
     */
    private final WeakReference<AppCompatActivity> baseActivity;

    /**
     * Initializes an IoHandler object
     * @param activity Container activity of the widgets be displayed
     */
    public IoHandler(AppCompatActivity activity)
    {
        // Held weakly so pending messages do not keep a finished activity alive.
        baseActivity = new WeakReference<>(activity);
    }

    /**
     * Called on the UI thread for each message sent to this handler. Clients should send a Message object
     * consisting of a text message and the resource ID of the textbox in the activity to display the text,
     * or the value 101 to show the text in an alert dialog.
     */
    public void handleMessage(Message msg)
    {
        Activity activity = this.baseActivity.get();
        // Once the activity has been collected, the message is dropped without any output.
        if (activity != null)
        {
            TextView tv;
            final String cmd;
            
            switch (msg.what)
            {
                // The value 101 always shows a dialog and is checked before any view lookup, so it
                // never reaches a widget.
                case 101 :
                {
                    String strMsg = (String)msg.obj;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.app_name);
                    // Not cancelable: the dialog closes only through the OK button, which
                    // dismisses it by itself, so its listener needs no body.
                    builder.setMessage(strMsg)
                           .setCancelable(false)
                           .setPositiveButton("OK",
                                              new DialogInterface.OnClickListener()
                                              {
                                                  public void onClick(DialogInterface dialog, int id)
                                                  {

                                                  }
                                              });
                    AlertDialog alert = builder.create();
                    alert.show();

                    return;
                }  // End case 101

                default :
                {
                    // Any other what value is taken as a view ID; an ID missing from the layout
                    // gives null and the text is ignored.
                    tv = activity.findViewById(msg.what);
                    
                     if (tv != null)
                     {
                         // An arg1 of -1 marks obj as Spanned formatted text; any other value
                         // means a plain String.
                         if (msg.arg1==-1)
                         {
                             Spanned html = (Spanned) msg.obj;
                             tv.setText(html);
                         }
                         else
                         {
                             cmd = (String) msg.obj;
                             tv.setText(cmd);
                         }
                         tv.invalidate();
                    }
                 } // end default
            } // end switch
        }  // end if
    } // end handleMessage
    
};  // end IoHandler
