package com.lorlador.android.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorlador.android.exceptions.DatabaseMigrationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

public class DatabaseModificationUtil {

	private interface SQLiteColumnTypes {
		String TYPE_BLOB = "BLOB";
		String TYPE_INTEGER = "INTEGER";
		String TYPE_NULL = "NULL";
		String TYPE_REAL = "REAL";
		String TYPE_TEXT = "TEXT";
	}

	private static final String TAG = DatabaseModificationUtil.class.getSimpleName();

	/**
	 * How a NULL value is written to a copy file. URL encoding never gives this text, and writes
	 * a comma, line break or backslash in a value as %2C, %0A or %5C.
	 */
	private static final String NULL_FIELD = "\\N";

	class pendingUploadTable {
		int id;
		int auto_upload;
		String name;
		String account;
		String destination_path;
		String local_path;

		pendingUploadTable() {
			auto_upload = 0;
		}
	}

	/**
	 * Reads in the pending_upload database table and writes it to a temporary
	 * file for storage.
	 * 
	 * @param db
	 *            Database from which to read from
	 * @return File holding the pending_upload rows, or null if there are none
	 *         or the file could not be opened
	 */
	public static File UpdateTablePendingUpload(SQLiteDatabase db) {

		// Columns are read by position (0 to 6), so this relies on the table's column order: id,
		// name, local_path, destination_path, uploaded, account, auto_upload.
		Cursor c_pending_upload = db.rawQuery("SELECT * FROM " + "pending_upload", null);

		if (c_pending_upload.getCount() <= 0) {
			c_pending_upload.close();
			return null;
		}

		File f = new File(getDatabaseDir(db), "pendingupload.txt");
		try {
			// createNewFile returns false when the file already exists, so the old copy is deleted
			// and recreated to drop earlier rows.
			if (!f.createNewFile()) {
				f.delete();
				f.createNewFile();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		}

		if (fos == null) {
			c_pending_upload.close();
			return null;
		} else {
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			while (c_pending_upload.moveToNext()) {
				int id = c_pending_upload.getInt(0);
				String name = c_pending_upload.getString(1);
				String local_path = c_pending_upload.getString(2);
				String destination_path = c_pending_upload.getString(3);
				int bUploaded = c_pending_upload.getInt(4);

				String account = c_pending_upload.getString(5);
				int auto_upload = c_pending_upload.getInt(6);

				try {
					// Fields are joined with commas. Text fields go through encodeField, so a comma
					// or NULL in them survives WriteToPendingUploadTable's split on commas.
					osw.write(Integer.toString(id) + "," + encodeField(name) + "," + encodeField(local_path) + ","
							+ encodeField(destination_path) + "," + Integer.toString(bUploaded) + ","
							+ encodeField(account) + "," + Integer.toString(auto_upload) + "\r\n");
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			try {
				osw.flush();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			try {
				osw.close();
				fos.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		c_pending_upload.close();

		return f;
	}

	/**
	 * Loads in a representation of the pending_upload database table, and writes
	 * the data to the pending_upload table.
	 * 
	 * @param db
	 *            Database to write to
	 * @param f
	 *            File to read in
	 */
	public static boolean WriteToPendingUploadTable(SQLiteDatabase db, File f) {

		// A null database or file counts as nothing to restore and reports success. False is
		// returned only when the file cannot be opened.
		if (db == null) {
			return true;
		} else if (f == null) {
			return true;
		}

		FileInputStream filein = null;
		try {
			filein = new FileInputStream(f);
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		}
		if (filein == null) {
			return false;
		} else {
			InputStreamReader isr = new InputStreamReader(filein);
			BufferedReader inBuff = new BufferedReader(isr);

			String inputLine;
			try {
				while ((inputLine = inBuff.readLine()) != null) {
					String[] content = inputLine.split(",");
					if (content != null) {

						// content[0] is id
						String name = decodeField(content[1]);
						String local_path = decodeField(content[2]);
						String destination_path = decodeField(content[3]);
						String bUploaded = content[4];
						String account = decodeField(content[5]);
						String auto_upload = content[6];

						ContentValues cv = new ContentValues();
						cv.put("name", name);
						cv.put("local_path", local_path);
						cv.put("destination_path", destination_path);
						cv.put("uploaded", bUploaded);
						cv.put("account", account);
						// Only the exact text "1" enables auto upload. Anything else stores 0.
						cv.put("auto_upload", (auto_upload.equals("1")) ? 1 : 0);

						db.insert("pending_upload", null, cv);
					}
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

			try {
				inBuff.close();
				isr.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return true;
	}
	
	/**
	 * This method copies the specified table to a file in order to save the data
	 * between app updates.
	 * The first line of the file contains the table columns in the format
	 * <column name>(<column type>)<comma><column name>(type)
	 * The rest of the file contains the comma separated values of the data, one 
	 * line for each datarow
	 * @param db The SQLiteDatabase connection
	 * @param tableName The name of the table that needs to be copied to a file.
	 * @return a File representation of the copy of the table.
	 */
	public static File copyTableToFile(SQLiteDatabase db, String tableName) throws DatabaseMigrationException {
		File file = null;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		Cursor c = null;
		Cursor pragmaCursor = null;
		try {
			// The copy is saved as <tableName>.tmp next to the database file. Any leftover copy is
			// deleted first.
			file = new File(getDatabaseDir(db), tableName+".tmp");
			LogUtil.d(TAG, "tmp file path: "+file.getAbsolutePath());
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			fos = new FileOutputStream(file);
			osw = new OutputStreamWriter(fos);
			c = db.rawQuery("SELECT * FROM "+tableName, null);
			pragmaCursor = db.rawQuery("PRAGMA table_info("+tableName+")", null);
			//create the column type info
			StringBuilder colInfo = new StringBuilder();
			ArrayList<String>columns = new ArrayList<String>();
			while (pragmaCursor.moveToNext()) {
				String name = pragmaCursor.getString(pragmaCursor.getColumnIndexOrThrow("name"));
				String type = pragmaCursor.getString(pragmaCursor.getColumnIndexOrThrow("type"));
				int pk = pragmaCursor.getInt(pragmaCursor.getColumnIndexOrThrow("pk"));
				//skip the pk field
				if (pk != 1) {
					columns.add(name);
					// Example header for columns name TEXT and size INTEGER:
					// "name(TEXT),size(INTEGER)".
					colInfo.append(name+"("+type+")");
					if (!pragmaCursor.isLast()) {
						colInfo.append(",");
					}
				}
				
			}
			//write the column info to the start of the file
			colInfo.append("\n");
			osw.write(colInfo.toString());
			osw.flush();
			
			//cycle through the data and write it to a file
			while (c.moveToNext()) {
				for (int i=0; i<columns.size(); i++) {
					String col = columns.get(i);
					int index = c.getColumnIndexOrThrow(col);
					// A NULL value is written as \N and any other value URL-encoded. Example: name
					// "a,b" with size NULL gives the line "a%2Cb,\N".
					osw.write(encodeField(c.isNull(index) ? null : c.getString(index)));
					if (i != columns.size()-1) {
						osw.write(",");
					} else {
						osw.write("\n"); //if it's the last column, write a line break
					}
					osw.flush();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including I/O and cursor errors, reaches the caller as
			// DatabaseMigrationException.
			throw new DatabaseMigrationException(e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
			if (pragmaCursor != null) {
				pragmaCursor.close();
			}
			try {
				
				if (osw != null) {
					osw.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {}
		}
		return file;
	}
	
	/**
	 * This method pulls the data from the passed in tempFile and copies it into the specified table.
	 * @param db the SQLiteDatabase connection
	 * @param file the file to copy data from
	 * @param tableName the table to copy the data to
	 */
	public static void copyFileToTable(SQLiteDatabase db, File file, String tableName) throws DatabaseMigrationException {
		LogUtil.d(TAG, "Copying file: "+file.getAbsolutePath()+" to table: "+tableName);
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			fis = new FileInputStream(file);
			isr = new InputStreamReader(fis);
			br = new BufferedReader(isr);
			
			//pull out the column names and types
			String columnInfo = br.readLine();
			// Each header entry is split at its first "(", and the last character is dropped.
			// "size(INTEGER)" gives the name "size" and the type "INTEGER".
			String[] split = columnInfo.split(",");
			String[] colNames = new String[split.length];
			String[] colTypes = new String[split.length];
			for (int i=0; i<split.length; i++) {
				String info = split[i];
				int index = info.indexOf("(");
				String colName = info.substring(0, index);
				colNames[i] = colName;
				String colType = info.substring(index+1, info.length()-1);
				colTypes[i] = colType;
			}
			String line = null;
			int count = 0;
			while ((line = br.readLine()) != null) {
			   // Values are matched to columns by position. split drops trailing empty fields, so
			   // trailing empty strings are not put and take the table default.
			   String[] data = line.split(",");
			   ContentValues cv = new ContentValues();
			   boolean autoupload = false;
			   int uploaded = -1;
			   for (int i=0; i<data.length; i++) {
				   String d = decodeField(data[i]);
				   String columnName = colNames[i];
				   String columnType = colTypes[i];
				   if (d == null) {
					   cv.putNull(columnName);
				   } else if (columnType.equals(SQLiteColumnTypes.TYPE_INTEGER)) {
					   long l = Long.valueOf(d);
					   cv.put(columnName, l);
				   } else if (columnType.equals(SQLiteColumnTypes.TYPE_TEXT)) {
					   cv.put(columnName, d);
				   } else if (columnType.equals(SQLiteColumnTypes.TYPE_REAL)) {
					   float f = Float.valueOf(d);
					   cv.put(columnName, f);
				   }
				   
				   //if the table is pending_upload, need to do some updating
				   if (tableName.equals("pending_upload")) {
					   if (columnName.equals("destination_path")) {
						   // A pending upload with no destination path is treated as an auto
						   // upload.
						   if (d == null || d.equals("")) {
							   autoupload = true;
							   cv.put("auto_upload", 1);
						   }
					   }
					   if (columnName.equals("uploaded")) {
						   // Any value of uploaded other than "0" counts as uploaded.
						   if ("0".equals(d)) {
							   uploaded = 0;
						   } else {
							   uploaded = 1;
						   }
					   }
				   }
				   
				   //If the table is recents, fill in more information
					if (tableName.equals("recents")) {
						if (columnName.equals("mime") && d != null) {
							// The checks run in order, so a MIME type matching more than one word
							// takes the first category. A NULL type, or one matching none, gets no
							// category.
							if (d.contains("application")) {
								cv.put("category", "documents");
							} else if (d.contains("audio")) {
								cv.put("category", "music");
							} else if (d.contains("video")) {
								cv.put("category", "videos");
							} else if (d.contains("image")) {
								cv.put("category", "photos");
							}
						}
					}
				   
			   }
			   // timeuploaded is set to -1 only for manual uploads that were not yet uploaded.
			   if (tableName.equals("pending_upload") && !autoupload) {
				   if (uploaded == 0) {
					   cv.put("timeuploaded", -1L);
				   }
			   }
			   LogUtil.d(TAG, "Inserting "+cv+ " into "+tableName);
			   db.insert(tableName, null, cv);			   
			   count++;
			}
			LogUtil.d(TAG, "Inserted "+count+" records");
			// The file is deleted only after every row is inserted. On failure it stays on disk.
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
			throw new DatabaseMigrationException(e.getMessage());
		} finally {
			try {
				if (br != null) {
					br.close();
				}
				if (isr != null) {
					isr.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * A copy file's field for a value: NULL_FIELD for null, else the URL-encoded value.
	 */
	private static String encodeField(String value) throws UnsupportedEncodingException {
		return value == null ? NULL_FIELD : URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * The value of a field that encodeField wrote: null for NULL_FIELD, else the decoded text.
	 */
	private static String decodeField(String field) throws UnsupportedEncodingException {
		return field.equals(NULL_FIELD) ? null : URLDecoder.decode(field, "UTF-8");
	}

	/**
	 * Returns the app-private folder that holds the given database file.
	 */
	private static File getDatabaseDir(SQLiteDatabase db) {
		String path = db.getPath();
		// Returns null when the database reports no path.
		return path != null ? new File(path).getParentFile() : null;
	}
	
	public static void RemoveTempFile(File f)
	{
		// A null or already missing file is ignored.
		if (f!=null)
		{
			if (f.exists())
			{
				f.delete();
			}			
		}
	}

}
