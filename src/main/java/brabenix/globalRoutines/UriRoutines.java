/*
 * Finds, creates, copies and deletes files and folders in a Storage Access Framework document
 * tree, and builds timestamped names for output media. createOutputFile formats the capture date,
 * shifted by the snapper's offsets when they are valid. It adds a counter when that date repeats
 * the previous call's date, tags the user name and keeps the source extension, then picks or makes
 * a day folder. Tree lookups read child rows through a ContentResolver cursor, while
 * deepFindDocument and deepFindFile walk the file system path that getUriFileName maps from a tree
 * uri. previousDate, previousDateLoop and targetFileName carry state from one createOutputFile
 * call to the next, and createdDateFind and fileSizeFind pass search criteria to the inner filter
 * classes, so calls on one instance share them.
 */
package brabenix.globalRoutines;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import brabenix.mergephotos2.BaseApplication;

public class UriRoutines
{
	/**
	 * Taken once from the application context when the class loads; the static lookups use it,
	 * while the instance tree queries call BaseApplication.contentResolver() instead.
	 */
	static ContentResolver contentResolver;

	/**
	 * Offset date of the last createOutputFile call, compared with the next call's date to decide
	 * whether a counter suffix is needed.
	 */
	public Date previousDate;
	/**
	 * Reset to 0 whenever the date changes, so the first repeat of a date gets "_1", the next
	 * "_2", and so on.
	 */
	public int previousDateLoop = 0;
	/**
	 * Name built by the last createOutputFile call; it stays readable after the call returns.
	 */
	public String targetFileName;

	/**
	 * The first eight characters of this pattern (yyyyMMdd) double as the day folder name.
	 */
	private final SimpleDateFormat df_output = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());

	/**
	 * Needs the BaseApplication context to exist by the time this class is first used.
	 */
	static
	{
		contentResolver = BaseApplication.getAppContext().getContentResolver();
	}

	public UriRoutines()
	{
	}

	/**
	 * Walks directoryName one segment at a time, so "a/b" first looks for "a" among the root's
	 * children and then for "b" inside it. A segment matches the first directory row whose display
	 * name equals it ignoring case, or, with matchFind true, starts with it ignoring case. Each
	 * hit becomes the next folder to search. A segment with no match ends the walk with null;
	 * otherwise the tree uri of the last matched folder is returned.
	 */
	public Uri findDirectory(Uri rootUri, String directoryName, Boolean matchFind)
	{
		Uri searchUri = rootUri;
		Uri thisDirectoryUri = null;

		boolean foundDir = false;

		String[] directoryStack = directoryName.split("/");

		for (String dirName : directoryStack)
		{
			// Always built against rootUri's tree with the document id of the current searchUri,
			// so nested lookups stay inside the granted tree.
			Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(rootUri,
					DocumentsContract.getTreeDocumentId(searchUri));

			try (Cursor childCursor = BaseApplication.contentResolver().query(childrenUri,
					new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null))
			{
				// Iterate over returned rows
				foundDir = false;
				while (null != childCursor && childCursor.moveToNext())
				{
					String id = childCursor.getString(0);

					// Column 2 is the MIME type because of the projection order: id, name, type.
					if (childCursor.getString(2).equals("vnd.android.document/directory"))
					{
						if (matchFind)
						{
							if (childCursor.getString(1).toLowerCase().startsWith(dirName.toLowerCase()))
							{
								thisDirectoryUri = DocumentsContract.buildTreeDocumentUri(rootUri.getAuthority(), id);
								foundDir = true;
								searchUri = thisDirectoryUri;
								// The break keeps the first matching directory in cursor order and
								// moves on to the next segment.
								break;
							}
						}
						else
						{
							if (dirName.equalsIgnoreCase(childCursor.getString(1)))
							{
								thisDirectoryUri = DocumentsContract.buildTreeDocumentUri(rootUri.getAuthority(), id);
								foundDir = true;
								searchUri = thisDirectoryUri;
								break;
							}
						}
					}
				}
			}
			// Stops at the first missing segment so deeper segments are never searched under the
			// wrong parent.
			if (!foundDir)
			{
				break;
			}
		}
		if (foundDir)
		{
			return thisDirectoryUri;
		}
		return null;
	}

	/**
	 * With timestamp T, user "u" and source "x.MP.jpg", this yields T(u).MP.jpg, or T_1(u).MP.jpg
	 * if the previous call had the same date. The day folder is an existing entry whose name
	 * starts with the eight-digit day, or a new one named by the day. An older copy with the same
	 * size (and, for photos, the same EXIF date) is deleted when its name differs, so a
	 * re-imported item does not end up twice under two names.
	 */
	public File createOutputFile(String targetDirectory, String sourceFileName, Date dateCreated, long dataLength, SnapperInfo snapperInfo, boolean isVideo)
	{
		Date offsetDate = dateCreated;

		// Offsets are applied only when the snapper's offset is marked valid; otherwise the raw
		// date names the file.
		if (snapperInfo.gotValidOffset)
		{
			offsetDate = offsetTheDate(offsetDate, snapperInfo);
		}
		String photoDateTime = df_output.format(offsetDate);
		String childDirectory = photoDateTime.substring(0, 8);

		targetFileName = photoDateTime;

		// Consecutive files with the same timestamp get a running counter suffix
		if (offsetDate.equals(previousDate))
		{
			previousDateLoop++;
			targetFileName = targetFileName.concat("_").concat(Integer.toString(previousDateLoop));
		}
		else
		{
			previousDateLoop = 0;
		}
		targetFileName = targetFileName.concat("(").concat(snapperInfo.userName).concat(").");
		// Keeps the ".MP" marker ahead of the extension, so "x.MP.jpg" gives "...(u).MP.jpg".
		if (sourceFileName.contains(".MP.jpg"))
		{
			targetFileName = targetFileName.concat("MP.");
		}

		// Appends the text after the last dot; with no dot, lastIndexOf gives -1 and the whole
		// source name is appended.
		targetFileName = targetFileName.concat(sourceFileName.substring(sourceFileName.lastIndexOf(".") + 1));

		File targetDirFile = new File(targetDirectory);
		if (targetDirFile.exists() && targetDirFile.isDirectory())
		{
			String childMatch = childDirectory;
			// Reuses an existing folder such as the day plus a suffix; with several matches, the
			// one taken depends on listing order.
			File[] matches = targetDirFile.listFiles(file -> file.getName().startsWith(childMatch));
			if (matches != null && matches.length > 0)
			{
				childDirectory = matches[0].getName();
			}
		}

		File directory = new File(targetDirectory + "/" + childDirectory);
		if (!directory.exists())
		{
			// mkdir makes only this one level, so targetDirectory must already exist.
			directory.mkdir();
		}

		// Searches with the unshifted dateCreated, because the EXIF date stored in an existing
		// copy is the raw capture time.
		File deepFile = deepFindFile(targetDirectory, dateCreated, dataLength, isVideo);
		if (deepFile != null)
		{
			String fName = deepFile.getName();
			int cut = fName.lastIndexOf('/');
			if (cut != -1)
			{
				fName = fName.substring(cut + 1);
			}
			if (!fName.equals(targetFileName))
			{
				deepFile.delete();
			}
		}

		// Stored only after the name is built, so the next call compares against this call's date.
		previousDate = offsetDate;

		return new File(targetDirectory + "/" + childDirectory + "/" + targetFileName);
	}

	/**
	 * Applies the same naming and duplicate removal as the File overload. The folder is chosen on
	 * the file system path targetDirectory, but the document is made under targetRoot by folder
	 * name, so both must point to the same place for the chosen folder to be found.
	 */
	public Uri createOutputFile(Uri targetRoot, String targetDirectory, String sourceFileName, Date dateCreated, long dataLength, SnapperInfo snapperInfo, boolean isVideo)
	{
		Date offsetDate = dateCreated;

		if (snapperInfo.gotValidOffset)
		{
			offsetDate = offsetTheDate(offsetDate, snapperInfo);
		}
		String photoDateTime = df_output.format(offsetDate);
		String childDirectory = photoDateTime.substring(0, 8);

		targetFileName = photoDateTime;

		// Consecutive files with the same timestamp get a running counter suffix
		if (offsetDate.equals(previousDate))
		{
			previousDateLoop++;
			targetFileName = targetFileName.concat("_").concat(Integer.toString(previousDateLoop));
		}
		else
		{
			previousDateLoop = 0;
		}
		targetFileName = targetFileName.concat("(").concat(snapperInfo.userName).concat(").");
		if (sourceFileName.contains(".MP.jpg"))
		{
			targetFileName = targetFileName.concat("MP.");
		}

		targetFileName = targetFileName.concat(sourceFileName.substring(sourceFileName.lastIndexOf(".") + 1));

		File targetDirFile = new File(targetDirectory);
		if (targetDirFile.exists() && targetDirFile.isDirectory())
		{
			String childMatch = childDirectory;
			File[] matches = targetDirFile.listFiles(file -> file.getName().startsWith(childMatch));
			if (matches != null && matches.length > 0)
			{
				childDirectory = matches[0].getName();
			}
		}

		File directory = new File(targetDirectory + "/" + childDirectory);
		if (!directory.exists())
		{
			directory.mkdir();
		}

		File deepFile = deepFindFile(targetDirectory, dateCreated, dataLength, isVideo);
		if (deepFile != null)
		{
			String fName = deepFile.getName();
			int cut = fName.lastIndexOf('/');
			if (cut != -1)
			{
				fName = fName.substring(cut + 1);
			}
			if (!fName.equals(targetFileName))
			{
				deepFile.delete();
			}
		}

		previousDate = offsetDate;

		// createFile returns an existing document of that name instead of making a second one, and
		// null if the day folder cannot be found in the tree.
		return createFile(targetRoot, childDirectory, targetFileName);
	}

	/**
	 * Looks only at the text after the first dot. "photo.JPEG" lowercases to "jpeg" and gives
	 * image/jpeg, while "photo.jpg" has no case and keeps the default "image/jpg", the same value
	 * isPhoto accepts.
	 */
	public String getMimeType(String fileName)
	{
		String mimeType = "image/jpg";

		String[] fileBits = fileName.split("\\.");
		if (fileBits.length > 1)
		{
			switch (fileBits[1].toLowerCase(Locale.getDefault()))
			{
			case "jpeg":
				mimeType = "image/jpeg";
				break;
			case "bmp":
				mimeType = "image/bmp";
				break;
			case "gif":
				mimeType = "image/gif";
				break;
			case "png":
				mimeType = "image/png";
				break;
			case "wav":
				mimeType = "video/wav";
				break;
			case "mp4":
				mimeType = "video/mp4";
				break;
			case "txt":
				mimeType = "text/plain";
				break;
			}
		}
		return mimeType;
	}

	/**
	 * For "a/b" it looks up "a" and then "a/b" from the root with findDirectory's case-insensitive
	 * exact matching, and creates each missing segment inside the folder reached so far. It
	 * returns the tree uri of the last segment, or null if a create fails; folders made before
	 * that failure stay.
	 */
	public Uri createDirectory(Uri rootUri, String directoryName)
	{
		Uri searchUri = rootUri;
		Uri thisDirectoryUri = null;
		Uri newDir;

		String[] directoryStack = directoryName.split("/");

		String childDir = "";
		for (String dirName : directoryStack)
		{
			if (childDir.isEmpty())
			{
				childDir = dirName;
			}
			else
			{
				childDir = childDir + "/" + dirName;
			}
			Uri childUri = findDirectory(rootUri, childDir, false);
			if (null == childUri)
			{
				// searchUri always points at the folder found or created in the previous step, or
				// at the root for the first segment.
				Uri docUri = DocumentsContract.buildDocumentUriUsingTree(rootUri, DocumentsContract.getTreeDocumentId(searchUri));

				newDir = null;
				try
				{
					newDir = DocumentsContract.createDocument(BaseApplication.contentResolver(), docUri, "vnd.android.document/directory", dirName);
				}
				catch (FileNotFoundException ignored)
				{
				}
				if (null == newDir)
				{
					return null;
				}
				// Rebuilt as a tree uri so the next iteration can take getTreeDocumentId from it.
				searchUri = DocumentsContract.buildTreeDocumentUri(rootUri.getAuthority(), DocumentsContract.getDocumentId(newDir));
				thisDirectoryUri = DocumentsContract.buildTreeDocumentUri(rootUri.getAuthority(), DocumentsContract.getDocumentId(newDir));
			}
			else
			{
				searchUri = childUri;
				thisDirectoryUri = childUri;
			}
		}
		return thisDirectoryUri;
	}

	/**
	 * Returns the document uri of the first child in the given folder whose last path component
	 * equals fileName (case-sensitive). For example, the tree uri path "/tree/primary:day/x.jpg"
	 * gives the name "x.jpg"; null when nothing matches.
	 */
	public Uri findDocument(Uri rootUri, Uri uri, String fileName)
	{
		Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(rootUri,
				DocumentsContract.getTreeDocumentId(uri));

		// See if there are any children in the current folder.
		try (Cursor childCursor = BaseApplication.contentResolver().query(childrenUri,
				new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null))
		{
			// Iterate over returned rows
			while (null != childCursor && childCursor.moveToNext())
			{
				String id = childCursor.getString(0);

				Uri thisDocUri = DocumentsContract.buildTreeDocumentUri(rootUri.getAuthority(), id);

				if (thisDocUri != null)
				{
					String thisUriPath = thisDocUri.getPath();
					if (thisUriPath != null)
					{
						File file = new File(thisDocUri.getPath());
						if (fileName.equals(file.getName()))
						{
							// Converted to document form so the result can be opened or deleted
							// through the resolver.
							return DocumentsContract.buildDocumentUriUsingTree(rootUri, DocumentsContract.getTreeDocumentId(thisDocUri));
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Lowercased name read by SnapperFilter; getSnapperFiles sets it before each search.
	 */
	private String currentSnapper = "";

	/**
	 * Returns every file below rootDirName whose name contains "(snapper)" ignoring case, the tag
	 * createOutputFile writes, so "U" matches "T(u).jpg".
	 */
	public List<File> getSnapperFiles(String rootDirName, String snapper)
	{
		File rootDir = new File(rootDirName);
		currentSnapper = snapper.toLowerCase();
		return searchForFile(rootDir, new SnapperFilter());
	}

	/**
	 * Depth-first walk: the filter lets directories through so they are descended into, and only
	 * the files it accepts are collected; a folder that cannot be listed adds nothing.
	 */
	List<File> searchForFile(File rootDirectory, FileFilter filter)
	{
		List<File> results = new ArrayList<>();

		if (rootDirectory.listFiles(filter) != null)
		{
			for (File currentItem : rootDirectory.listFiles(filter))
			{
				if (currentItem.isDirectory())
				{
					results.addAll(searchForFile(currentItem, filter));
				}
				else
				{
					results.add(currentItem);
				}
			}
		}
		return results;
	}

	/**
	 * Same depth-first walk as searchForFile; which files are kept depends only on the filter
	 * passed in.
	 */
	List<File> sizeAndDateFind(File rootDirectory, FileFilter filter)
	{
		List<File> results = new ArrayList<>();
		File[] files = rootDirectory.listFiles(filter);
		if (files != null)
		{
			for (File currentItem : files)
			{
				if (currentItem.isDirectory())
				{
					results.addAll(sizeAndDateFind(currentItem, filter));
				}
				else
				{
					results.add(currentItem);
				}
			}
		}
		return results;
	}

	/**
	 * Same walk again; used with SizeFilter for videos.
	 */
	List<File> sizeFind(File rootDirectory, FileFilter filter)
	{
		List<File> results = new ArrayList<>();
		File[] files = rootDirectory.listFiles(filter);
		if (files != null)
		{
			for (File currentItem : files)
			{
				if (currentItem.isDirectory())
				{
					results.addAll(sizeFind(currentItem, filter));
				}
				else
				{
					results.add(currentItem);
				}
			}
		}
		return results;
	}

	/**
	 * Walks the file system path mapped from rootUri for a file of fileSize bytes, whose EXIF
	 * digitized date must also equal createdDate for photos. The file's parent path is turned back
	 * into a document uri through findDirectory and findDocument, and null is returned if no file
	 * matches or the lookup fails.
	 */
	public Uri deepFindDocument(Uri rootUri, Date createdDate, long fileSize, boolean isVideo)
	{
		String rootDirName = getUriFileName(rootUri);
		File rootDir = new File(rootDirName);

		// Must be set before the walk, because the filters read these fields while listing.
		createdDateFind = createdDate;
		fileSizeFind = fileSize;

		// False makes findDirectory require exact, case-insensitive folder names.
		Boolean matchPrefix = false;

		if (isVideo)
		{
			List<File> results = sizeFind(rootDir, new SizeFilter());

			for (File currentItem : results)
			{
				if (currentItem.getParent() != null)
				{
					// Turns the parent's path into a path relative to the root: root "/s/out" and
					// parent "/s/out/day" give "day", and the root itself gives "". Only the first
					// hit is looked up and returned.
					String foundDir = currentItem.getParent().equals(rootDirName) ? "" : currentItem.getParent().substring(rootDirName.length() + 1);
					String foundFile = currentItem.getName();
					// A file sitting directly in the root needs no folder lookup.
					Uri foundDirUri = foundDir.isEmpty() ? rootUri : findDirectory(rootUri, foundDir, matchPrefix);
					return foundDirUri == null ? null : findDocument(rootUri, foundDirUri, foundFile);
				}
			}
		}
		else
		{
			// Photos go through SizeAndDateFilter, which also compares EXIF dates.
			List<File> results = sizeAndDateFind(rootDir, new SizeAndDateFilter());

			for (File currentItem : results)
			{
				if (currentItem.getParent() != null)
				{
					String foundDir = currentItem.getParent().equals(rootDirName) ? "" : currentItem.getParent().substring(rootDirName.length() + 1);
					String foundFile = currentItem.getName();
					Uri foundDirUri = foundDir.isEmpty() ? rootUri : findDirectory(rootUri, foundDir, matchPrefix);
					return foundDirUri == null ? null : findDocument(rootUri, foundDirUri, foundFile);
				}
			}
		}
		return null;
	}

	/**
	 * Checks the files that FileUtilities.listFileTree returns for targetDirectory, in that order.
	 * For videos, the first file of exactly fileSize bytes is returned. Photos also need
	 * TAG_DATETIME_DIGITIZED to parse to the same instant as createdDate. Because the EXIF text
	 * has whole seconds, createdDate must have zero milliseconds to match. Unreadable or
	 * unparsable EXIF skips the file.
	 */
	public File deepFindFile(String targetDirectory, Date createdDate, long fileSize, boolean isVideo)
	{
		Collection<File> photos = FileUtilities.listFileTree(new File(targetDirectory));
		for (File photo : photos)
		{
			if (photo.length() == fileSize)
			{
				if (isVideo)
				{
					return photo;
				}
				else
				{
					try
					{
						ExifInterface exifInterface = new ExifInterface(photo.getPath());
						// Locale.US keeps the digits parseable whatever the device locale is.
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);

						String s = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
						if (s != null)
						{
							try
							{
								Date d = simpleDateFormat.parse(s);
								if (d != null)
								{
									if (d.compareTo(createdDate) == 0)
									{
										return photo;
									}
								}
							}
							catch (Exception ignored)
							{
							}
						}
					}
					catch (IOException ignored)
					{
					}
				}
			}
		}
		return null;
	}

	/**
	 * Search criteria shared with SizeFilter and SizeAndDateFilter; deepFindDocument sets them.
	 */
	private Date createdDateFind;
	private long fileSizeFind;

	/**
	 * An inner class, so it reads currentSnapper from the enclosing instance; directories are
	 * always accepted so the walk can descend.
	 */
	public class SnapperFilter implements FileFilter
	{
		@Override
		public boolean accept(File pathname)
		{
			if (pathname.isDirectory())
			{
				return true;
			}
			return pathname.getName().toLowerCase().contains("(" + currentSnapper + ")");
		}
	}

	/**
	 * Keeps only files of exactly fileSizeFind bytes.
	 */
	public class SizeFilter implements FileFilter
	{
		@Override
		public boolean accept(File pathname)
		{
			if (pathname.isDirectory())
			{
				return true;
			}
			return pathname.length() == fileSizeFind;
		}
	}

	/**
	 * Size is checked first so EXIF is read only for files of the right length; any exception
	 * while reading or parsing rejects the file.
	 */
	public class SizeAndDateFilter implements FileFilter
	{
		@Override
		public boolean accept(File pathname)
		{
			if (pathname.isDirectory())
			{
				return true;
			}
			if (pathname.length() == fileSizeFind)
			{
				try
				{
					ExifInterface exifInterface = new ExifInterface(pathname.getPath());
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);

					String s = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
					if (s != null)
					{
						Date d = simpleDateFormat.parse(s);
						if (d != null)
						{
							return d.compareTo(createdDateFind) == 0;
						}
					}
				}
				catch (Exception ignored)
				{
				}
			}
			return false;
		}
	}

	/**
	 * Creates fileName with mimeType inside the folder named by uri's tree document id; returns
	 * null when the provider throws FileNotFoundException or gives back no uri.
	 */
	public Uri createDocument(Uri rootUri, Uri uri, String mimeType, String fileName)
	{
		Uri docUri = DocumentsContract.buildDocumentUriUsingTree(rootUri, DocumentsContract.getTreeDocumentId(uri));
		Uri fileUri = null;
		try
		{
			fileUri = DocumentsContract.createDocument(BaseApplication.contentResolver(), docUri, mimeType, fileName);
		}
		catch (FileNotFoundException ignored)
		{
		}
		return fileUri;
	}

	/**
	 * True only when the provider reports the deletion; any exception gives false.
	 */
	public boolean deleteDocument(Uri documentUri)
	{
		try
		{
			return DocumentsContract.deleteDocument(BaseApplication.contentResolver(), documentUri);
		}
		catch (Exception ignored)
		{
		}
		return false;
	}

	/**
	 * Checks existence through the file system path that getUriFileName maps, not through the
	 * provider.
	 */
	public boolean checkURIResource(Uri uri)
	{
		File folder = new File(getUriFileName(uri));
		return folder.exists();
	}

	// Maps a tree document uri ("primary:path" or "<volume>:path") to a file system path
	public String getUriFileName(Uri uri)
	{
		String uriFileName = "";
		if (uri == null)
		{
			return "";
		}
		// Segment 1 of a tree uri is the tree id. "/tree/primary:DCIM/out" maps to the external
		// storage directory plus "/DCIM/out", "/tree/X:out" maps to "/storage/X/out", and an id
		// without a colon leaves the result empty.
		List<String> pathSegments = uri.getPathSegments();
		if (pathSegments.size() > 1)
		{
			String[] pathBits = pathSegments.get(1).split(":");
			if (pathBits.length > 1)
			{
				if (pathBits[0].equalsIgnoreCase("primary"))
				{
					uriFileName = Environment.getExternalStorageDirectory().getPath() + "/" + pathBits[1];
				}
				else
				{
					uriFileName = "/storage/" + pathBits[0] + "/" + pathBits[1];
				}
			}
		}
		return uriFileName;
	}

	/**
	 * Adds days, then hours, then minutes in the default time zone, and skips zero offsets.
	 * Starting at 10:00 with +1 day and -2 hours gives 08:00 on the next day.
	 */
	private Date offsetTheDate(Date baseDate, SnapperInfo snapperInfo)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(baseDate);
		if (snapperInfo.dayOffset != 0)
		{
			cal.add(Calendar.DATE, snapperInfo.dayOffset);
		}
		if (snapperInfo.hourOffset != 0)
		{
			cal.add(Calendar.HOUR, snapperInfo.hourOffset);
		}
		if (snapperInfo.minuteOffset != 0)
		{
			cal.add(Calendar.MINUTE, snapperInfo.minuteOffset);
		}
		return new Date(cal.getTimeInMillis());
	}

	/**
	 * Opens the source for reading and the destination for writing through the resolver, then
	 * copies from position 0 with one transferFrom of the source size. It returns true once both
	 * streams have closed. On an IOException, the destination descriptor is closed with the error
	 * message so the provider sees the write failed. The finally block closes both descriptors and
	 * channels in every case.
	 */
	public boolean copyDocument(Uri source, Uri destination)
	{
		ParcelFileDescriptor sourceFileDesc = null;
		ParcelFileDescriptor destFileDesc = null;

		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try
		{
			sourceFileDesc = BaseApplication.contentResolver().openFileDescriptor(source, "r", null);
			destFileDesc = BaseApplication.contentResolver().openFileDescriptor(destination, "w", null);
			if (sourceFileDesc != null)
			{
				if (destFileDesc != null)
				{
					try (FileInputStream fis = new FileInputStream(sourceFileDesc.getFileDescriptor()))
					{
						try (FileOutputStream fos = new FileOutputStream(destFileDesc.getFileDescriptor()))
						{
							inChannel = fis.getChannel();
							outChannel = fos.getChannel();
							long fileSize = inChannel.size();
							outChannel.transferFrom(inChannel, 0, fileSize);
						}
					}
					return true;
				}
			}
		}
		catch (IOException e)
		{
			if (destFileDesc != null)
			{
				try
				{
					destFileDesc.closeWithError(e.getMessage());
				}
				catch (IOException ignored)
				{
				}
			}
		}
		finally
		{
			doClose(sourceFileDesc);
			doClose(destFileDesc);

			doClose(inChannel);
			doClose(outChannel);
		}
		// Reached only when a descriptor could not be opened or the copy failed.
		return false;
	}

	/**
	 * Closes a Closeable or Cursor, swallowing checked exceptions but rethrowing runtime ones;
	 * null and other types are ignored.
	 */
	public static void doClose(Object closeable)
	{
		if (closeable instanceof Closeable)
		{
			try
			{
				((Closeable) closeable).close();
			}
			catch (RuntimeException rethrown)
			{
				throw rethrown;
			}
			catch (Exception ignored)
			{
			}
		}
		else if (closeable instanceof Cursor)
		{
			try
			{
				((Cursor) closeable).close();
			}
			catch (RuntimeException rethrown)
			{
				throw rethrown;
			}
			catch (Exception ignored)
			{
			}
		}
	}

	/**
	 * Tries "yyyyMMdd'T'HHmmss" first and then "yyyy MM dd", and the first successful parse wins.
	 * A null string or text neither pattern parses gives null.
	 */
	public static Date readMediaDate(String date)
	{
		try
		{
			SimpleDateFormat getDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.getDefault());
			return getDateFormat.parse(date);
		}
		catch (Exception ignored)
		{
		}

		try
		{
			SimpleDateFormat getDateFormat = new SimpleDateFormat("yyyy MM dd", Locale.getDefault());
			return getDateFormat.parse(date);
		}
		catch (Exception ignored)
		{
		}

		return null;
	}

	/**
	 * Decided purely by the uri string's prefix.
	 */
	public static boolean isMtp(Uri uri)
	{
		return uri.toString().startsWith("content://com.android.mtp.documents");
	}

	/**
	 * Returns only the uri part of findFileDocument's result, or null.
	 */
	public static Uri findFile(Uri rootUri, String folderName, String fileName)
	{
		UriDocument uriDocument = findFileDocument(rootUri, folderName, fileName);
		if (uriDocument == null)
		{
			return null;
		}
		return uriDocument.uri;
	}

	/**
	 * A null or empty folderName searches the root's children directly; otherwise the folder must
	 * be found first, or null is returned. A child matches when its id ends with "/" plus fileName
	 * ignoring case, so "x.jpg" matches "primary:out/day/x.jpg". Any exception gives null.
	 */
	private static UriDocument findFileDocument(Uri rootUri, String folderName, String fileName)
	{
		UriDocument fileFolder = null;

		if (folderName != null && !folderName.isEmpty())
		{
			fileFolder = findFolder(rootUri, null, folderName);
			if (fileFolder == null)
			{
				return null;
			}
		}

		try
		{
			Uri childrenUri;
			if (fileFolder == null)
			{
				childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(rootUri, DocumentsContract.getTreeDocumentId(rootUri));
			}
			else
			{
				childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(rootUri, fileFolder.documentId);
			}
			try (Cursor childCursor = contentResolver.query(childrenUri, new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE},
					null, null, null))
			{
				while (childCursor != null && childCursor.moveToNext())
				{
					String id = childCursor.getString(0);
					Uri thisDocUri = DocumentsContract.buildTreeDocumentUri(rootUri.getAuthority(), id);
					if (id.toLowerCase().endsWith("/" + fileName.toLowerCase()))
					{
						Uri fileUri = DocumentsContract.buildDocumentUriUsingTree(rootUri, DocumentsContract.getTreeDocumentId(thisDocUri));
						return new UriDocument(fileUri, id);
					}
				}
			}
		}
		catch (Exception ignored)
		{
		}
		return null;
	}

	/**
	 * Matches the first segment against child ids ending in "/segment" ignoring case, for files
	 * and folders alike. On the last segment it returns that child's document uri and id;
	 * otherwise it recurses with the rest. For example, "a/b/c" matches "a", then searches "b/c"
	 * inside it. A null or empty folderName returns the root itself.
	 */
	static UriDocument findFolder(Uri rootUri, UriDocument childUriDocument, String folderName)
	{
		if (folderName != null && !folderName.isEmpty())
		{
			String[] folderBits = folderName.split("/");

			try
			{
				Uri childrenUri;
				if (childUriDocument == null)
				{
					childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(rootUri, DocumentsContract.getTreeDocumentId(rootUri));
				}
				else
				{
					childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(rootUri, childUriDocument.documentId);
				}
				try (Cursor childCursor = contentResolver.query(childrenUri, new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE},
						null, null, null))
				{
					while (childCursor != null && childCursor.moveToNext())
					{
						String id = childCursor.getString(0);
						Uri thisDocUri = DocumentsContract.buildTreeDocumentUri(rootUri.getAuthority(), id);
						if (id.toLowerCase().endsWith("/" + folderBits[0].toLowerCase()))
						{
							if (folderBits.length == 1)
							{
								Uri folderUri = DocumentsContract.buildDocumentUriUsingTree(rootUri, DocumentsContract.getTreeDocumentId(thisDocUri));
								return new UriDocument(folderUri, id);
							}
							// Descend into the matched folder with the remaining path
							StringBuilder subFolderName = new StringBuilder();
							for (int l = 1; l < folderBits.length; l++)
							{
								subFolderName.append(folderBits[l]);
								if (l != folderBits.length - 1)
								{
									subFolderName.append("/");
								}
							}
							// Only documentId of the passed UriDocument is used for the next child
							// query.
							return findFolder(rootUri, new UriDocument(thisDocUri, id), subFolderName.toString());
						}
					}
				}
			}
			catch (Exception ignored)
			{
			}
			return null;
		}
		return new UriDocument(rootUri, DocumentsContract.getTreeDocumentId(rootUri));
	}

	/**
	 * Derives the file's folder relative to targetPath: targetPath "/s/out" and file
	 * "/s/out/day/x.jpg" give "day/x.jpg" and then "day". It then finds the matching document
	 * under targetUri and scans it, doing nothing when targetUri is null or no document matches.
	 */
	public static void scanFile(Uri targetUri, String targetPath, File file)
	{
		if (targetUri != null)
		{
			String fileName = file.getName();
			String filePath = file.getAbsolutePath();

			String folderName = filePath.substring(targetPath.length() + 1);
			int endPos = folderName.length() - fileName.length() - 1;
			folderName = folderName.substring(0, endPos);

			Uri documentUri = findFile(targetUri, folderName, fileName);
			if (documentUri != null)
			{
				scanFile(documentUri);
			}
		}
	}

	public static void scanFile(Uri uri)
	{
		// The scanner takes file paths: the document id ("primary:day/x.jpg") is mapped to one.
		String filePath = new UriRoutines().getUriFileName(DocumentsContract.buildTreeDocumentUri(uri.getAuthority(), DocumentsContract.getDocumentId(uri)));
		// Null MIME types let the scanner pick the type itself; completion is only logged.
		MediaScannerConnection.scanFile(BaseApplication.getAppContext(), new String[] {filePath}, null, new MediaScannerConnection.OnScanCompletedListener()
		{
			@Override
			public void onScanCompleted(String path, Uri uri)
			{
				Log.d("USBScanner", "Scan completed: " + path);
			}
		});
	}

	/**
	 * Collects, depth-first, the tree uris of every photo or video below the given folder, with
	 * null meaning the root. An exception at one level ends that level's listing and keeps what
	 * was gathered so far.
	 */
	public List<Uri> findMediaDocuments(Uri rootUri, UriDocument childUriDocument)
	{
		List<Uri> mediaDocuments = new ArrayList<>();

		try
		{
			Uri childrenUri;
			if (childUriDocument == null)
			{
				childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(rootUri, DocumentsContract.getTreeDocumentId(rootUri));
			}
			else
			{
				childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(rootUri, childUriDocument.documentId);
			}
			try (Cursor childCursor = contentResolver.query(childrenUri, new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE},
					null, null, null))
			{
				while (childCursor != null && childCursor.moveToNext())
				{
					String id = childCursor.getString(0);
					String mimeType = childCursor.getString(2);
					Uri thisDocUri = DocumentsContract.buildTreeDocumentUri(rootUri.getAuthority(), id);
					if (mimeType.equals("vnd.android.document/directory"))
					{
						List<Uri> foundDocuments = findMediaDocuments(rootUri, new UriDocument(thisDocUri, id));
						mediaDocuments.addAll(foundDocuments);
					}
					else if (isPhoto(mimeType) | isVideo(mimeType))
					{
						mediaDocuments.add(thisDocUri);
					}
				}
			}
		}
		catch (Exception ignored)
		{
		}
		return mediaDocuments;
	}

	/**
	 * Exact, case-sensitive MIME strings.
	 */
	private static boolean isPhoto(String mimeType)
	{
		return mimeType.equals("image/jpg") | mimeType.equals("image/jpeg") | mimeType.equals("image/png");
	}

	private static boolean isVideo(String mimeType)
	{
		return mimeType.equals("video/wav") | mimeType.equals("video/mp4");
	}

	/**
	 * Pairs a uri with its raw document id; the lookups build child queries from documentId.
	 */
	public static class UriDocument
	{
		Uri uri;
		String documentId;

		UriDocument(Uri uri, String documentId)
		{
			this.uri = uri;
			this.documentId = documentId;
		}
	}

	/**
	 * Returns an existing file's uri if there is one; otherwise it finds the folder (null if
	 * missing) and creates the document with a null MIME type. If creation throws, it searches
	 * again and returns whatever that finds.
	 */
	Uri createFile(Uri rootUri, String folderName, String fileName)
	{
		Uri fileUri;
		UriDocument folderUri;

		fileUri = findFile(rootUri, folderName, fileName);
		if (fileUri != null)
		{
			return fileUri;
		}
		folderUri = findFolder(rootUri, null, folderName);
		if (folderUri == null)
		{
			return null;
		}
		try
		{
			Uri docUri = DocumentsContract.buildDocumentUriUsingTree(rootUri, folderUri.documentId);
			fileUri = DocumentsContract.createDocument(contentResolver, docUri, null, fileName);
		}
		catch (Exception ignored)
		{
			fileUri = findFile(rootUri, folderName, fileName);
		}
		return fileUri;
	}

	/**
	 * Splits "a/b/x.jpg" into folder "a/b" and name "x.jpg"; a plain "x.jpg" gives an empty
	 * folder, so the root is used. A null root or an empty name returns null.
	 */
	Uri createFile(Uri rootUri, String fileName)
	{
		Uri uri = null;

		if (rootUri != null && fileName != null && !fileName.isEmpty())
		{
			String[] parts = fileName.split("/");
			String fName;
			StringBuilder folderName = new StringBuilder();
			if (parts.length > 1)
			{
				for (int i = 0; i < (parts.length - 1); i++)
				{
					if (i != 0)
					{
						folderName.append("/");
					}
					folderName.append(parts[i]);
				}
			}
			fName = parts[parts.length - 1];
			uri = createFile(rootUri, folderName.toString(), fName);
		}
		return uri;
	}
}
