package com.talsafen.ocr;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class FileUtils {

	/**
	 * The file path behind a file:// Uri, a MediaStore Uri, or a document Uri of the external
	 * storage or media providers. null when the Uri names no file.
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();

		if (DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			String[] split = docId.split(":");
			String authority = uri.getAuthority();
			if ("com.android.externalstorage.documents".equals(authority)) {
				if ("primary".equalsIgnoreCase(split[0]))
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				return null;
			}
			if ("com.android.providers.media.documents".equals(authority)) {
				if (!"image".equals(split[0]))
					return null;
				return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						MediaStore.MediaColumns._ID + "=?", new String[] { split[1] });
			}
			return null;
		}

		if ("content".equalsIgnoreCase(uri.getScheme()))
			return getDataColumn(context, uri, null, null);
		return null;
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA },
				selection, selectionArgs, null);
		if (cursor == null)
			return null;
		try {
			if (cursor.moveToFirst())
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
		} finally {
			cursor.close();
		}
		return null;
	}
}
