/*
 * Opens a USB camera over MTP and reads its objects, thumbnails and object info, holding one open
 * MtpDevice in a shared field. Construction registers a receiver for USB attach and detach
 * broadcasts, and only detach is acted on. When a device carrying a device extra detaches, the
 * receiver closes the current device and tells the listener that the connection was lost.
 * setupListener must be called before that can happen. getObjectHandles must succeed before
 * getPhotoObject or getObjectInfo is called, because those two use mtpDevice without a null check.
 */
package brabenix.globalRoutines;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;
import android.os.Build;

import java.util.Date;

import brabenix.mergephotos2.PhotoObject;

// This class provides a clean interface for the Mtp protocol is used by PTP devices

public class MtpClient {

    private final Context mContext;
    private final UsbManager mUsbManager;
    /**
     * Set by getObjectHandles and shared with the detach receiver and the reader methods.
     */
    public MtpDevice mtpDevice = null;
    OnMtpClientListener mListener;

    public MtpClient(Context context) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        context.registerReceiver(mUsbReceiver, filter);
    }

    /**
     * Requires the Context given to the constructor to implement OnMtpClientListener. If it does
     * not, the ClassCastException is thrown again with a clearer message.
     */
    public void setupListener()
    {
        try {
            mListener = (OnMtpClientListener) mContext;
        } catch (ClassCastException e) {
            // The hosting activity does not implement the listener interface
            throw new ClassCastException(mContext + " must implement OnMtpClientListener");
        }
    }

    /**
     * Opens only devices that isCamera accepts. If MTP open fails, the USB connection is closed
     * and null is returned.
     */
    private MtpDevice openDeviceLocked(UsbDevice usbDevice) {
        if (isCamera(usbDevice)) {
            UsbDeviceConnection connection = mUsbManager.openDevice(usbDevice);
            if (connection != null) {
                MtpDevice mtpDevice = new MtpDevice(usbDevice);
                if (mtpDevice.open(connection)) {
                    return mtpDevice;
                }
                connection.close();
            }
        }
        return null;
    }

    /**
     * Replaces the mtpDevice field with the newly opened device, closing the one opened before.
     * Only the first storage on the device is listed. Returns null if there is no device extra, it
     * cannot be opened, or it has no storage.
     */
    public int[] getObjectHandles(Intent intent, int formatCode) { // formatCode = 0 for get all images
        // The class-typed getParcelableExtra overload is available only from TIRAMISU on, so older
        // versions use the untyped call.
        UsbDevice usbDevice;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
        } else {
            usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        }
        if (usbDevice == null) {
            return null;
        }

        if (mtpDevice != null)
            mtpDevice.close();
        mtpDevice = openDeviceLocked(usbDevice);
        if (mtpDevice == null) {
            return null;
        }
        int[] storageIds = mtpDevice.getStorageIds();
        if (storageIds == null || storageIds.length == 0)
            return null;
        int storageId = storageIds[0];
        return mtpDevice.getObjectHandles(storageId, formatCode, 0);
    }

    /**
     * Returns null for folders, zero-sized objects and names not ending in .jpg, .wav or .mp4,
     * ignoring case. Otherwise it builds a PhotoObject with the creation time from the object
     * info.
     */
    public PhotoObject getPhotoObject(int handle)
    {
        MtpObjectInfo mtpObjectInfo = mtpDevice.getObjectInfo(handle);
        if (mtpObjectInfo == null)
            return null;
        // We can't deal with folders so bale if it is one
        if (mtpObjectInfo.getAssociationType() == MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER)
            return null;
         // Skip zero sized files
        long compressedSize = mtpObjectInfo.getCompressedSizeLong();
        if (compressedSize == 0)
            return null;
        // Only jpg, wav and mp4 files are handled
        if (!(mtpObjectInfo.getName().toLowerCase().endsWith(".jpg") || mtpObjectInfo.getName().toLowerCase().endsWith(".wav") || mtpObjectInfo.getName().toLowerCase().endsWith(".mp4")))
            return null;

        return new PhotoObject(mtpObjectInfo, null, new Date(mtpObjectInfo.getDateCreated()), false, compressedSize);
    }


    public byte[] getThumbnail(int id)
    {
        if (mtpDevice == null)
            return null;
        else
            return mtpDevice.getThumbnail(id);
    }

    /**
     * Accepts a device when any one of its interfaces is of the still-image class with subclass
     * and protocol both 1.
     */
    public static boolean isCamera(UsbDevice usbDevice) {
        int count = usbDevice.getInterfaceCount();
        for (int i = 0; i < count; i++) {
            UsbInterface intf = usbDevice.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE
                    && intf.getInterfaceSubclass() == 1
                    && intf.getInterfaceProtocol() == 1) {
                return true;
            }
        }
        return false;
    }

    public MtpObjectInfo getObjectInfo(int handle)
    {
        return mtpDevice.getObjectInfo(handle);
    }


    public interface OnMtpClientListener {
        public void onMtpClientListener(Boolean bConnectionsLost);
    }


    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice usbDevice;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
                } else {
                    usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                }
                if (usbDevice != null) {
                    if (mtpDevice != null)
                        mtpDevice.close();
                    // Any exception from the listener, including one because setupListener was
                    // never called, is swallowed so the broadcast is still handled.
                    try {
                        mListener.onMtpClientListener(true);
                    } catch (Exception e) {}
                }
            }
        }
    };

}
