/*
 * Stores objects and raw bytes in files, either in the Activity's private internal storage by name
 * or at a file-system path. Objects go through ByteArrayUtils to become bytes on write and to be
 * rebuilt on read, so readData only makes sense on a file that writeData produced. Each call opens
 * its file, reads or writes all of it, and closes it.
 */
package ezek.io;

import android.app.Activity;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class LocalData {

	public static boolean deleteData(Activity act, String path) throws Exception {
		boolean isDeleted = false;
		// Returns false when the file did not exist or could not be deleted.
		isDeleted = act.deleteFile(path);
		return isDeleted;
	}

	public static void writeData(Activity act, String path, Object obj) throws Exception {
		FileOutputStream fos;
		// MODE_PRIVATE replaces any existing file; the name must be a plain file name, because
		// Android rejects path separators here.
		fos = act.openFileOutput(path, Context.MODE_PRIVATE);
		try {
			byte[] arr = ByteArrayUtils.toByteArray(obj);
			fos.write(arr);
		} finally {
			fos.close();
		}
	}
	
	public static Object readData(Activity act, String path) throws Exception {
		Object obj = null;
		FileInputStream fis = null;
		
		fis = act.openFileInput(path);
		// The whole file is copied into memory in 512-byte reads before conversion, so a large
		// file needs a matching amount of heap.
		byte[] buffer = new byte[512];
		int byteRead;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(4096);
		while ((byteRead = fis.read(buffer)) != -1)
		{
			byteStream.write(buffer, 0, byteRead);
		}
		fis.close();
		byteStream.close();
		byte[] data = byteStream.toByteArray();
		obj = ByteArrayUtils.byteArrayToObject(data);
		return obj;
	}
	
	/**
	 * Writes the array as is, with no conversion, replacing any existing file of that name.
	 */
	public static void writeBytes(Activity act, String path, byte[] arr) throws Exception {
		FileOutputStream fos;
		fos = act.openFileOutput(path, Context.MODE_PRIVATE);
		fos.write(arr);
		fos.close();
	}
	
	public static byte[] readBytes(Activity act, String path) throws Exception {
		FileInputStream fis = null;
		
		fis = act.openFileInput(path);
		byte[] buffer = new byte[512];
		int byteRead;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(4096);
		while ((byteRead = fis.read(buffer)) != -1)
		{
			byteStream.write(buffer, 0, byteRead);
		}
		fis.close();
		byteStream.close();
		return byteStream.toByteArray();
	}

	public static void writeData(String path, Object obj) throws Exception {
		FileOutputStream fos;
		// Opens the file by path, creating it or truncating an existing one.
		fos = new FileOutputStream(path);
		try {
			byte[] arr = ByteArrayUtils.toByteArray(obj);
			fos.write(arr);
		} finally {
			fos.close();
		}
	}
	
	public static Object readData(String path) throws Exception {
		Object obj = null;
		FileInputStream fis = null;
		
		fis = new FileInputStream(path);
		byte[] buffer = new byte[512];
		int byteRead;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(4096);
		while ((byteRead = fis.read(buffer)) != -1)
		{
			byteStream.write(buffer, 0, byteRead);
		}
		fis.close();
		byteStream.close();
		byte[] data = byteStream.toByteArray();
		obj = ByteArrayUtils.byteArrayToObject(data);
		return obj;
	}
	
}
