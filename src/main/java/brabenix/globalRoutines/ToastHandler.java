/*
 * Shows toasts from any thread by posting a Runnable to a Handler bound to the Looper of the
 * thread that built this object. The Toast is then created and shown on that thread, so it should
 * be constructed on the UI thread.
 */
package brabenix.globalRoutines;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ToastHandler 
{
	private Context mContext;
	private Handler mHandler;
	
	public ToastHandler(Context _context)
	{
		mContext = _context;
		mHandler = new Handler();
	}
	
	private void runRunnable(final Runnable _runnable)
	{
		// The post is made from a short-lived thread, but the Runnable itself still runs on
		// mHandler's thread.
		Thread thread = new Thread()
		{
			@Override
		    public void run() 
			{
				mHandler.post(_runnable);
		    }
		};
			
		thread.start();
		thread.interrupt();
	}
	
	public void showToast(final int _resID,final int _duration) 
	{
		final Runnable runnable = new Runnable() 
		{
            @Override
            public void run()
            {
                // The resource is looked up when the Runnable runs, not when showToast is called.
                String text = mContext.getResources().getString(_resID);
                Toast.makeText(mContext,text,_duration).show();
            }
        };
        runRunnable(runnable);
    }
	
	public void showToast(final CharSequence _text,final int _duration) 
	{
		final Runnable runnable = new Runnable() 
		{
            @Override
            public void run()
            {
            	Toast.makeText(mContext,_text,_duration).show();
            }
        };
        runRunnable(runnable);
    }


}
