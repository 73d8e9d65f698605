/*
 * Opening the device lists the camera folder once, sorted by name, so handles stay fixed until
 * close empties the list.
 */
package brabenix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;

import androidx.exifinterface.media.ExifInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Camera stand-in: a Robolectric shadow of MtpDevice that serves the entries of a folder as a PTP
 * camera's objects (handle n is the n-th entry by name, from 1), and the still-image USB device,
 * with a serial number, that the camera is attached as.
 */
@Implements(MtpDevice.class)
public class ShadowMtpDevice {
    public static final int STORAGE_ID = 0x10001;
    /** The folder that the plugged-in camera serves. */
    public static File cameraFolder;

    private File[] entries = new File[0];

    /** Plugs the camera in: the USB device is listed, with permission, and the attach intent is returned. */
    public static Intent plugIn(Context context, File folder, String serialNumber) {
        cameraFolder = folder;
        UsbConfiguration configuration = new UsbConfiguration(1, "PTP", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{new UsbInterface(0, 0, "PTP",
                UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1)});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04b0, 0x0428, 0, 0, 0, "Camera maker",
                "Camera", "1.0", new UsbConfiguration[]{configuration}, serialNumber, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serialNumber;
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
    }

    private File entry(int handle) {
        return handle >= 1 && handle <= entries.length ? entries[handle - 1] : null;
    }

    @Implementation
    protected boolean open(UsbDeviceConnection connection) {
        File[] files = cameraFolder == null ? null : cameraFolder.listFiles();
        if (files == null)
            return false;
        Arrays.sort(files);
        entries = files;
        return true;
    }

    @Implementation
    protected void close() {
        entries = new File[0];
    }

    @Implementation
    protected int[] getStorageIds() {
        return new int[]{STORAGE_ID};
    }

    @Implementation
    protected int[] getObjectHandles(int storageId, int format, int objectHandle) {
        // Storage id, format and parent handle are all ignored, so every entry comes back, folders
        // included, whereas a real camera lists only the objects that match them.
        int[] handles = new int[entries.length];
        for (int i = 0; i < handles.length; i++)
            handles[i] = i + 1;
        return handles;
    }

    @Implementation
    protected MtpObjectInfo getObjectInfo(int objectHandle) {
        File file = entry(objectHandle);
        if (file == null)
            return null;
        MtpObjectInfo.Builder builder = new MtpObjectInfo.Builder().setObjectHandle(objectHandle)
                .setStorageId(STORAGE_ID).setName(file.getName()).setDateModified(file.lastModified());
        if (file.isDirectory())
            return builder.setFormat(MtpConstants.FORMAT_ASSOCIATION)
                    .setAssociationType(MtpConstants.ASSOCIATION_TYPE_GENERIC_FOLDER).build();
        // Every file is reported as an EXIF JPEG whatever its type, whereas a real camera reports
        // each object's own format.
        return builder.setFormat(MtpConstants.FORMAT_EXIF_JPEG).setCompressedSize(file.length())
                .setDateCreated(dateTaken(file)).build();
    }

    /** The EXIF DateTimeOriginal, else the file's time. */
    private static long dateTaken(File file) {
        try {
            String date = new ExifInterface(file.getPath()).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (date != null) {
                Date parsed = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(date);
                if (parsed != null)
                    return parsed.getTime();
            }
        } catch (Exception ignored) {
        }
        return file.lastModified();
    }

    @Implementation
    protected byte[] getThumbnail(int objectHandle) {
        File file = entry(objectHandle);
        try {
            return file == null ? null : new ExifInterface(file.getPath()).getThumbnail();
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected boolean importFile(int objectHandle, String destPath) {
        File file = entry(objectHandle);
        try {
            if (file == null || file.isDirectory())
                return false;
            Files.copy(file.toPath(), new File(destPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
