package com.welderel.selrino.android.util.io;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.util.Constants;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Holds the shared bitmap memory cache and static file, path and stream helpers for the app's
 * external files directory.
 */
public class FileHelper {
	private static final String LOG_TAG = "FileHelper";
	public static final int IS_NOTHING = 0;
	public static final int IS_FILE = 1;
	public static final int IS_DIRECTORY = -1;
	
	// stream buffer size
	private static final int DEFAULT_BUFFER_SIZE = 1024;
	
	// memory cache for bitmaps
	private static LruCache<String, Bitmap> mMemoryCache;
	
	/**
	 * Must run before any bitmap cache method, because mMemoryCache stays null until it does.
	 */
	public static void init(Context context) {
		// initialize the memory cache
		final int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		final int cacheSize = 1024 * 1024 * memClass;
		// The cache gets a sixth of the per-app memory class in bytes. For example, memClass 48
		// gives 50,331,648 / 6 = 8,388,608 bytes.
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize / 6) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in bytes rather than number of items.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}
	
	/**
	 * copy data from one stream to another
	 * @param input - source
	 * @param output - target
	 * @param dec - switch if the data should be en-/decrypted
	 * @return size of the copied data
	 * @throws IOException
	 */
	public final static synchronized int copy(InputStream input, OutputStream output, boolean dec) throws IOException {
		
		if (input == null || output == null) {
			throw new IOException("One stream is null!");
		}

		int n = 0;
		int size = 0;
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		
		while (-1 != (n = input.read(buffer))) {
			
			if(dec) {
				for(int i=0;i<n;i++) {
					// Inverting each byte twice restores it, so the same flag turns the transform
					// on and off.
					buffer[i] = (byte) ~buffer[i];
				}
			}
			
			output.write(buffer, 0, n);
			// Flushes after every chunk of up to 1024 bytes.
			output.flush();
			
			size += n;
		}
		
		input.close();
		output.close();
		
		return size;
	}
	
	/**
	 * delete all encryption backups
	 * @param baseFolder from where the search will be started
	 */
	public static void cleanUpEncryptionBackups(File baseFolder) {
		// Recurses through subdirectories. Directories themselves are never deleted, and an
		// unreadable directory (list() is null) is skipped.
		if(baseFolder.isDirectory()) {
			String[] fileList = baseFolder.list();
			if(fileList != null) {
				for(String fileName : fileList) {
					cleanUpEncryptionBackups(new File(baseFolder, fileName));
				}
			}
			
		} else {
			String fileName = baseFolder.getName();
			if(fileName.endsWith("_decrypted") || fileName.endsWith("_original")) {
				baseFolder.delete();
			}
		}
	}	
	
	/**
	 * copy data from one stream to another and close them after the readings
	 * @param input - source
	 * @param output - target
	 * @param dec - switch if the data should be en-/decrypted
	 * @return size of the copied data
	 * @throws IOException
	 */
	public static int copyAndClose(InputStream input, OutputStream output, boolean dec) throws IOException {
		
		if (input == null || output == null) {
			throw new IOException("One stream is null!");
		}
		
		int size = copy(input, output, dec);
		input.close();
		output.close();
		
		return size;
	}
	
	/**
	 * create a new directory
	 * @param dir - directory which should be created
	 * @return true, if the directory is created, false otherwise
	 */
	public static boolean createDirectory(File dir) {
		
		dir.mkdirs();
		// getFullPath("") ends with "/", so ".nomedia" can be appended without a separator.
		String baseDirectoryPath = getFullPath(""); 
		if(exists(baseDirectoryPath + ".nomedia") != IS_FILE) {
			try {
				File noMedia = new File(baseDirectoryPath, ".nomedia");
				if(noMedia.createNewFile()) {
					Log.d(LOG_TAG, ".nomedia-file created");
				} else {
					Log.d(LOG_TAG, ".nomedia-file not created");
				}
			} catch (IOException e) {
				Log.e(LOG_TAG, "Couldn't create directory " + dir.getAbsolutePath());
				Log.e(LOG_TAG,".nomedia-file creation failed", e);
			}
		}
		return (dir.exists() && dir.isDirectory());
	}
	
	public static boolean createDirectory(String dir) {
		return createDirectory(new File(dir));
	}
	
	public static boolean ensureSdcardAccess() {
		String state = Environment.getExternalStorageState();
		return (state.equals(Environment.MEDIA_MOUNTED) && !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY));
	}
	
	/**
	 * check if a file or directory exists
	 * @param file - the file or directory which should be checked
	 * @return IS_FILE (1) if the path points to a file
	 * 		   IS_DIRECTORY (-1) if the path points to a directory
	 * 		   IS_NOTHING (0) the file or directory doesn't exists or couldn't be read 
	 */
	public static int exists(String file) {
		
		// Null or empty paths give IS_NOTHING. The literals 1, -1 and 0 match IS_FILE,
		// IS_DIRECTORY and IS_NOTHING.
		if(file != null && file.length() > 0) {
			
			File f = new File(file);
			
			if (f.exists()) {
				
				if (f.isFile()) {
					return 1;
				}
				
				return -1;
			}
		}
		
		return 0;
	}
	
	/**
	 * checks if the emag folder exists and the emag zip file is gone
	 * @param emagId of the emag
	 * @param isPreview true if the emag is a preview
	 * @return true if the emag folder exists and the zip file doesn't
	 */
	public static boolean isEmagDownloaded(long emagId, boolean isPreview) {
		// check if the unpacked emag folder exists
		boolean emagFolderDeleted = (FileHelper.exists(FileHelper.getFullPath("content/" + (isPreview ? "preview/" : "") + emagId)) == FileHelper.IS_DIRECTORY);
		// check if the downloaded zip file is removed
		boolean emagZipDeleted    = (FileHelper.exists(FileHelper.getFullPath("downloads/" + (isPreview ? "preview_" : "") + emagId + ".zip")) == FileHelper.IS_NOTHING);

		// True only when content/[preview/]<id> is a directory and nothing exists at
		// downloads/[preview_]<id>.zip.
		return (emagFolderDeleted && emagZipDeleted);
	}

	/**
	 * get the name of all files in directory without path
	 * @param dir - the directory which should be search for files
	 * @return the name of all files in directory without path
	 */
	public static String[] getAllFiles(String dir) {
		return getAllFiles(dir, false);
	}
	
	/**
	 * get the name of all files in directory with optional full path
	 * @param dir  - directory to search for files
	 * @param path - if true the name of the files will be prefixed with the directory to search
	 * @return name of all files in directory with optional full path 
	 */
	public static String[] getAllFiles(String dir, boolean path) {
		File file = new File(dir);
		// Null when dir is not a readable directory. The names come back sorted lexicographically.
		String[] files = file.list();
		
		if(files != null) {
			if(files.length > 0) {
				Arrays.sort(files);
				
				if(path) {
					// Avoids a double slash. For example, "a" or "a/" with "x" both give "a/x".
					String prefix = dir.endsWith("/") ? dir : (dir + "/");
					
					for(int i=0; i<files.length; i++) {
						files[i] = prefix + files[i];
					}
				}
			}
		}
		
		return files;
	}
	
	/**
	 * remove the file extension - everything after the last occurrence of a dot, including the dot itself
	 * @param file - the filename with ending
	 * @return file without ending 
	 */
	public static String removeExtension(String file) {

		String without = null;
		
		if(file != null) {
			without = new String(file);
			
			if(without.length() > 0) {
				// Searches the whole string, so a dot in a directory name also counts. For
				// example, "a.tar.gz" gives "a.tar" and ".nomedia" gives "".
				int pos = without.lastIndexOf(".");
				
				if(pos != -1) {
					without = without.substring(0, pos);
				}
			}
		}
		
		return without;
	}
	
	/**
	 * get the whole content of the passed filePath as a String object
	 * @param filePath - a valid filePath
	 * @return a string with the content of a file
	 */
	public static String readFileContent(String filePath) {
		String readSettingsString = "";
		File readSettingsFile = new File(filePath);
		try {
			FileInputStream fis = new FileInputStream(readSettingsFile);
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(fis, "utf-8"), 8192);

			String currentLine = null;

			// readLine drops line terminators, so lines are joined with no separator.
			while ((currentLine = bufferedReader.readLine()) != null) {
				readSettingsString += currentLine;
			}
			fis.close();
			bufferedReader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returns "" for a missing file, and possibly partial content after a read error, since
		// both are only printed.
		return readSettingsString;
	}

    /**
     * delete the passed file/folder
     * @param bulkDelete boolean if the file or folder should be renamed before it is deleted
     * @param fileOrDirectory file or directory to be deleted
     */
    public static boolean deleteFile(File fileOrDirectory, boolean bulkDelete) {
        // Null input returns false.
        boolean isBulkDeleted = false;
        if (fileOrDirectory != null) {
            if (bulkDelete) {
                // Appends the current time in milliseconds to the path before deleting it.
                File to = new File(fileOrDirectory.getAbsolutePath() + System.currentTimeMillis());
                fileOrDirectory.renameTo(to);
                fileOrDirectory = to;
            }
            if (fileOrDirectory.isDirectory()) {
                String[] children = fileOrDirectory.list();
                for (int i = 0; i < children.length; i++) {
                    isBulkDeleted = deleteFile(new File(fileOrDirectory, children[i]), false);
                    // Stops at the first child that fails and leaves the remaining children in
                    // place.
                    if (!isBulkDeleted) {
                        return isBulkDeleted;
                    }
                }
            }
            return fileOrDirectory.delete();
        } else {
            return isBulkDeleted;
        }
    }
	
	/**
	 * length of file or 0 if the path is empty or points to a directory
	 * @param filePath passed file path
	 * @return file size or 0
	 */

	public static long getFileLength(String filePath) {
		if (filePath != null && filePath.length() > 0) {
			File file = new File(filePath);
			if (!file.isDirectory()) {
				// A path that does not exist also yields 0 through File.length().
				return file.length();
			}
		}

		return 0L;
	}
	
	/**
	 * get the full file path with the insertedFolderPath inserted at the beginning of the path after app id 
	 * @param insertedFolderPath folder which will be added as a subfolder to the default path
	 * @return full file path
	 */
	public static String getFullPath(String insertedFolderPath) {
		// Normalizes leading and trailing slashes. For example, "content/7" becomes
		// <external>/Android/data/<package>/files/content/7/. Callers append file names directly.
		if (!insertedFolderPath.startsWith("/")) {
			insertedFolderPath = "/" + insertedFolderPath;
		}
		if (!insertedFolderPath.endsWith("/")) {
			insertedFolderPath = insertedFolderPath + "/";
		}
		String fullPath = Environment.getExternalStorageDirectory() + "/Android/data/"
				+ SelriNoApplication.getApplicationInstance().getPackageName() + "/files" + insertedFolderPath;
		return fullPath;
	}

	/**
	 * Add a bitmap to the memory cache
	 * @param key of the bitmap
	 * @param bitmap itself
	 */
	public static void addBitmapToCache(String key, Bitmap bitmap) {
		// An existing entry under the key is kept. The get also refreshes that entry's recency.
		if (mMemoryCache.get(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * Clears the memory cache to preserve memory
	 */
	public static void clearMemoryCache() {
		mMemoryCache.evictAll();
	}

	/**
	 * get bitmap from memory cache
	 * @param key of the cached bitmap
	 */
	public static Bitmap getBitmapFromCache(String key) {
		return mMemoryCache.get(key);
	}

	/**
	 * remove a bitmap from cache
	 * @param key of the cached bitmap which should be removed
	 */
	public static void deleteBitmapFromCache(String key) {
		mMemoryCache.remove(key);
	}
	
	/**
	 * get the dir which is used for the cached images
	 * @param applicationContext
	 * @return directory that is used for the cache
	 */
	public static File getDiskCacheDir(Context applicationContext) {
		String cachePath;
		// Uses the external cache directory when storage is mounted writable, and internal cache
		// otherwise.
		if (ensureSdcardAccess()) {
			cachePath = applicationContext.getExternalCacheDir().getPath();
		} else {
			cachePath = applicationContext.getCacheDir().getPath();
		}
		File cacheFile = new File(cachePath);
		if (exists(cacheFile.getAbsolutePath() + ".nomedia") != IS_FILE) {
			try {
				File noMedia = new File(cacheFile, ".nomedia");
				noMedia.createNewFile();
			} catch (IOException ioe) {
				Log.e(LOG_TAG, "::getDiskCacheDir:: " + ioe.getMessage(), ioe);
			}
		}
		return cacheFile;
	}

	/**
	 * get free space accessibly depends on sdk version
	 * @param file from which the free space should be searched for
	 */
	@SuppressWarnings("deprecation")
	public static long getUsableSpace(File file) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return file.getUsableSpace();
		} else {
			StatFs stat = new StatFs(file.getPath());
			// Both factors are cast to long before multiplying, since for example 4096 × 1,000,000
			// blocks overflows int.
			return (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
		}
	}
	
	/**
	 * moves the source file to the destination file by name.
	 * @param fileToMoveFromSource
	 * @param pathToMoveToDestination
	 */
	public static void moveFile(File fileToMoveFromSource, String pathToMoveToDestination) {
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		FileChannel sourceChannel = null;
		FileChannel destinationChannel = null;
		boolean moved = false;
		// The destination file name is appended directly, so pathToMoveToDestination must end with
		// a separator.
		if (FileHelper.exists(pathToMoveToDestination) != FileHelper.IS_DIRECTORY) {
			FileHelper.createDirectory(pathToMoveToDestination); }
		try {
			inputStream = new FileInputStream(fileToMoveFromSource);
			outputStream = new FileOutputStream(pathToMoveToDestination + fileToMoveFromSource.getName());
			sourceChannel = inputStream.getChannel();
			destinationChannel = outputStream.getChannel();
			sourceChannel.transferTo(0, sourceChannel.size(),
					destinationChannel);
			moved = true;
		} catch (Throwable th) {
			th.printStackTrace();
		} finally {
			// Each close is attempted separately. A failure is logged and the remaining closes
			// still run.
			closeAfterMove(inputStream, fileToMoveFromSource);
			closeAfterMove(outputStream, fileToMoveFromSource);
			closeAfterMove(sourceChannel, fileToMoveFromSource);
			closeAfterMove(destinationChannel, fileToMoveFromSource);
		}
		// The source is deleted only when the channel transfer completed without throwing.
		if (moved) {
			fileToMoveFromSource.delete();
		}
	}

	private static void closeAfterMove(Closeable closeable, File fileToMoveFromSource) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				Log.e(LOG_TAG, "Error at moving the file with path: "
						+ fileToMoveFromSource.getAbsolutePath() + e);
			}
		}
	}
	
	/**
	 * Convert an object to a byte array.
	 */
	public static byte[] serializeObject(Object object) {
		ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
		ObjectOutputStream getbackString;
		try {
			getbackString = new ObjectOutputStream(byteArrayStream);
			getbackString.writeObject(object);
			getbackString.close();
		} catch (IOException ioe) {
			Log.e(LOG_TAG, "::serializeObject::" + ioe.getMessage());
		}
		// On failure this returns whatever bytes were written so far.
		return byteArrayStream.toByteArray();
	}
	
	/**
	 * Reverts a byte array to an object.
	 */
	public static Object deserializeData(byte[] data) {
		Object object = null;
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
			object = ois.readObject();
		} catch (Exception e) {
			Log.e(LOG_TAG, "::deserializeData::" + e.getMessage());
		}
		// Null on any failure, which callers cannot tell apart from a serialized null.
		return object;
	}
	
	/**
	 * saves the passed bitmap to the disk.
	 * @param bitmapFileName
	 * @param savingPath directory the file is written to
	 * @param bitmap which has to be saved to the disk
	 * @param cropSizeWithPadding edge length of the square center crop; no crop if not positive
	 */
	public static void saveBitmapOnDisk(String bitmapFileName, String savingPath, Bitmap bitmap, int cropSizeWithPadding) {
		if (bitmap != null) {
			if (FileHelper.exists(savingPath) != FileHelper.IS_DIRECTORY) {
				FileHelper.createDirectory(getFullPath(Constants.BOOKMARK_FOLDER));
			}
			// savingPath must end with a separator, since the name is appended directly.
			String completePath = savingPath + bitmapFileName + ".jpg";
			ByteArrayOutputStream bos = null;
			FileOutputStream fos = null;
			try {
				bos = new ByteArrayOutputStream();
				fos = new FileOutputStream(new File(completePath));
				if (cropSizeWithPadding > 0) {
					// Center square crop scaled to cropSizeWithPadding. For example, 400×300 with
					// a size of 100 gives side 300, x=50, y=0, scale 1/3, and a 100×100 output.
					int smallestSize = Math.min(bitmap.getHeight(), bitmap.getWidth());
					int xPoint = bitmap.getWidth() / 2 - smallestSize / 2;
					int yPoint = bitmap.getHeight() / 2 - smallestSize / 2;
					Matrix matrix = new Matrix();
					matrix.postScale(
							(float)cropSizeWithPadding / (float)smallestSize,
							(float)cropSizeWithPadding / (float)smallestSize);
					bitmap = Bitmap.createBitmap(
							bitmap, xPoint, yPoint, smallestSize, smallestSize, matrix, false);
				}
				// PNG is lossless, so the quality value 100 has no effect. The bytes pass through
				// EncryptionHelper.decryptByteArray before writing.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
				fos.write(EncryptionHelper.decryptByteArray(bos.toByteArray()));
				fos.flush();
			} catch (Exception e) {
				Log.e(LOG_TAG, "::saveBitmapOnDisk:: " + e.getMessage(), e);
			} finally {
				if (bos != null && fos != null) {
					try {
						bos.close();
						fos.close();
					} catch (IOException ioe) {
						Log.e(LOG_TAG, "::saveBitmapOnDisk:: " + ioe.getMessage(), ioe);
					}
				}
			}
		}
	}
	
	/** 
	 * Unzip one file to destination directory with passed file path. 
	 *  
	 * @param source ZIP file to read. 
     * @param outPath The path to output the extracted files to. 
	 * @throws IOException  
	 */
	public static void unzipFile(String source, String outPath) throws IOException {
		
		File srcZipFile = new File(source);
		
		ZipFile zipFile = new ZipFile(srcZipFile);
		Enumeration<?> entries = zipFile.entries();
		
		while(entries.hasMoreElements()) {
		
			ZipEntry entry = (ZipEntry) entries.nextElement();
		
			// Every entry, directories included, is handed to ZipHelper.uncompressEntry in the
			// order the archive lists them.
			ZipHelper.uncompressEntry(zipFile, entry, outPath);
		}
		
		zipFile.close();
	}

	/**
	 * Writes the InputStream's content to the path and unzips the resulting file into the given directory.
	 * @param inputStream The InputStream from which the ZIP file will be read.
	 * @param zipPath Where the ZIP file will be placed in the filesystem.
	 * @param directoryPath Where the ZIP file's contents will be placed in the filesystem.
	 * @return true if successful.
	 */
	public static boolean copyAndUnzipFile(InputStream inputStream, String zipPath, String directoryPath) {
		boolean successful = false;
		try {
			// zipPath must contain File.separator. Otherwise substring(0, -1) throws
			// StringIndexOutOfBoundsException, which the IOException handler does not catch.
			String zipFolder = zipPath.substring(0, zipPath.lastIndexOf(File.separator));
			checkDirectoryPathExists(zipFolder);
			checkDirectoryPathExists(directoryPath);
			copyAndClose(inputStream, new FileOutputStream(zipPath), false);
			// The zip is deleted only after unzipping finishes. Success does not depend on that
			// deletion working.
			unzipFile(zipPath, directoryPath);
            deleteFile(new File(zipPath), false);
            successful = true;
		} catch (IOException ioe) {
			Log.e(LOG_TAG, ":: copyAndUnzipFile ::" + ioe,ioe);
		}
		return successful;
	}
	/**
	 * Creates a new directory if it doesn't exist.
	 */
	private static void checkDirectoryPathExists(String path) {
		if (exists(path) != IS_DIRECTORY) {
			new File(path).mkdirs();
		}
	}
}
