/*
 * Collects file helpers for copying raw resources, assets and files to disk, deleting directory
 * contents, extracting zip archives and creating directory chains; most of them swallow errors
 * instead of reporting them. An instance wraps one path and adds canWrite, which reports files
 * under a secondary storage root as unwritable when a probe file cannot be created in that root.
 * The root and its writability are looked up once per process under a shared lock and kept in
 * static fields. Both unzip methods pass every entry through entryTarget, which rejects names that
 * resolve outside the target directory.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.android.diagnostics.Log2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class FileUtils {

	/**
	 * Guards the one-time root lookup so that concurrent canWrite calls do not both probe the
	 * disk.
	 */
	private static Object lock = new Object();
    private static boolean checked = false;
    /**
     * Stays empty when no secondary root is found, which turns off the prefix check in canWrite.
     */
    private static String cachedRoot = "";
    /**
     * Starts true so that nothing is refused before the first probe; isWritableDir sets the real
     * value.
     */
    private static boolean rootWritable = true;
    
	private File file;
	
	public FileUtils(String pathname){
		file = new File(pathname);
	}
	
	public boolean canWrite(Context context) {
        synchronized (lock) {
            // Only the first caller probes; checked is set afterwards even when no root was found,
            // so the lookup is never repeated.
            if (!checked) {
                cachedRoot = findExternalRoot(context);
                rootWritable = isWritableDir(cachedRoot);
            }
            checked = true;
        }
        // Files under a non-writable secondary storage root are reported as not writable
        if (!rootWritable && !TextUtils.isEmpty(cachedRoot) 
                && file.getPath().startsWith(cachedRoot)) {
            return false;
        }
        // Every other path, and every path when no root was found, falls back to File.canWrite.
        return file.canWrite();
    }
	
    /**
     * Copies the raw resource with id item to dst/file through writeStreamToFile; any failure,
     * including a missing resource, is swallowed, so the caller cannot tell whether the copy
     * happened.
     */
    public static void copyRawResource(Context context, String dst, String file, int item) {
        InputStream instr = null;
        try {
            instr = context.getResources().openRawResource(item);
            writeStreamToFile(dst, file, instr);
            
        } catch (Throwable ex) {
        } finally {
            if (instr != null) {
                try {
                    instr.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Same flow as copyRawResource, but reads the named file from the asset manager.
     */
    public static void copyAsset(Context context, String dst, String file, String assetFile) {
        InputStream instr = null;
        try {
            instr = context.getResources().getAssets().open(assetFile);
            writeStreamToFile(dst, file, instr);
            
        } catch (Throwable ex) {
        } finally {
            if (instr != null) {
                try {
                    instr.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Empties a directory depth first: subdirectories are emptied by recursion before their own
     * delete, because File.delete fails on a non-empty directory. The directory f itself is kept,
     * and a plain file passed in is left alone.
     */
    public static final void deleteRecursively(File f) {
        if (f.isDirectory()) {
            File[] items = f.listFiles();
            for (File item: items) {
                if (item.isDirectory()) {
                    deleteRecursively(item);
                }
                item.delete();
            }
        }
    }
    
    /**
     * Copies src over dst only when both already exist; otherwise nothing is written. Opening the
     * output stream truncates dst before any byte is copied, and errors are swallowed.
     */
    public static void overwriteFile(String dst, String src) {
        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            if (new File(dst).exists()) {
                File file = new File(src);
                if (!file.exists()) {
                	return;
                }
                fis = new FileInputStream(src);
                fos = new FileOutputStream(dst);
                // Copies in 128-byte chunks; read returns -1 at end of stream.
                byte[] buffer = new byte[128];
                int len;
                while ((len = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
            }            
        } catch (Throwable ex) {
        } finally {
        	try {
	            if (fis != null) {
                    fis.close();
	            }
	           
                if (fos != null) {
                    fos.close();
                }
        	} catch (Exception e) {
        		
        	}
        }
    }

    /**
     * Creates dir and its parents first, then writes the whole stream to dir/file, replacing any
     * existing file. The caller keeps ownership of instr and must close it; only the output stream
     * is closed here.
     */
    public static void writeStreamToFile(String dir, String file, InputStream instr) {
        FileOutputStream fos = null;
        try {
            FileUtils.mkdirs(dir);
            fos = new FileOutputStream(dir + File.separator + file);
            byte[] buffer = new byte[128];
            int len;
            while ((len = instr.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            
        } catch (Throwable ex) {
            
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Extracts every file entry of zipfile under the directory name, creating parent directories
     * on the way. Directories come into being when a file inside them is written. An IOException
     * from entryTarget or from writing ends the extraction, leaving earlier entries on disk.
     */
    public static final void unzipFile(ZipFile zipfile, String name) throws IOException {
        if (name.endsWith(File.separator) == false) {
            name = name + File.separator;
        }
        byte [] buffer = new byte [1024];
        Enumeration<? extends ZipEntry> entries = zipfile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String entryName = entry.getName();
            int separator = lastSeparatorIndex(entryName);
            // Skips directory markers: for a/ the last separator is at index 1 and the length is
            // 2; a name without a separator gives -1 + 1 = 0, which matches only an empty name.
            if (separator + 1 == entryName.length()) {
                continue;
            }
            File entryFile = entryTarget(name, entryName);
            InputStream instr = zipfile.getInputStream(entry);
            // Only entries inside a folder need a parent created; for a/b/c.txt that is name +
            // a/b.
            if (-1 != separator) {
                File dirfile = new File(name + entryName.substring(0, separator));
                dirfile.mkdirs();
            }
            FileOutputStream fos = new FileOutputStream(entryFile);
            try {
                if (Log2.isLoggable("FileUtils", Log.DEBUG)) {
                    Log2.debug("FileUtils", "Extracting: " +  name + entryName);
                }
                for (int count; (count = instr.read(buffer)) != -1; ) {
                    fos.write(buffer, 0, count);
                }
                
            } finally {
                // The output is closed quietly, while an exception closing the entry stream
                // propagates to the caller.
                try { fos.close(); } catch (Exception ex) {}
                instr.close();
            }
        }
    }

    /**
     * Same layout rules as unzipFile, but entries arrive in order from the stream; read returns -1
     * at the end of the current entry, so each inner loop copies exactly one entry. The
     * ZipInputStream itself is left open for the caller.
     */
    public static final void unzipStream(ZipInputStream zipstream, String name)
            throws IOException {
        if (name.endsWith(File.separator) == false) {
            name = name + File.separator;
        }
        byte [] buffer = new byte [1024];
        ZipEntry entry;
        while ((entry = zipstream.getNextEntry()) != null) {
            String entryName = entry.getName();
            int separator = lastSeparatorIndex(entryName);
            if (separator + 1 == entryName.length()) {
                continue;
            }

            File entryFile = entryTarget(name, entryName);
            if (-1 != separator) {
                File dirfile = new File(name + entryName.substring(0, separator));
                dirfile.mkdirs();
            }
            FileOutputStream fos = new FileOutputStream(entryFile);
            try {
                if (Log2.isLoggable("FileUtils", Log.DEBUG)) {
                    Log2.debug("FileUtils", "Extracting: " +  name + entryName);
                }
                int count;
                while ((count = zipstream.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                }
            } finally {
                fos.close();
            }
        }
    }
    
    /**
     * Returns true when the file was absent or deleted and false when delete failed; a
     * SecurityException from exists or delete leaves the result at true.
     */
    public static boolean deleteIfExists(String file) {
        FileUtils f = new FileUtils(file);
        boolean ok = true;
        try {
            if (f.exists()) {
                ok = f.delete();
            }
        } catch (SecurityException e) {
        }
        return ok;
    }

    /**
     * Looks for a storage volume other than primary external storage among the app's external
     * media dirs on API 21 and later. A dir such as /storage/XXXX/Android/media/<package> yields
     * /storage/XXXX; null, empty and primary-storage dirs are skipped. Returns an empty string
     * when nothing matches or on older API levels.
     */
    private String findExternalRoot(Context context) {
        String res = "";
        if (Build.VERSION.SDK_INT >= 21) {
            File[] dirs = context.getExternalMediaDirs();
            if (dirs != null && dirs.length > 0) {
                for (File d : dirs) {
                    if (d == null || TextUtils.isEmpty(d.getPath())) {
                        continue;
                    }
                    if (d.getPath().startsWith(
                            Environment.getExternalStorageDirectory()
                            .getPath())) {
                        continue;
                    }
                    if (d.getPath().endsWith(
                            "/Android/media/" + context.getPackageName())) {
                        int pos = 
                                d.getPath().indexOf(
                                        "/Android/media/" 
                                        + context.getPackageName());
                        res = d.getPath().substring(0, pos);
                        break;
                    }
                }
            }
        }
        return res;
    }
    
    /**
     * Creates each ancestor of path one level at a time, then path itself. Returns true only when
     * path already existed, so a fresh successful creation still returns false.
     */
    public static boolean mkdirs(String path) {
        boolean bret = false;
        if (!new File(path).exists()) {
            int pos = 0;
            // For /a/b/c the prefixes tried are the empty string, /a and /a/b; pos++ steps past
            // each slash so indexOf finds the next one.
            while ((pos = path.indexOf('/', pos)) != -1) {
                makeDir(path.substring(0, pos));
                pos++;
            }
            
            makeDir(path);
        } else {
            bret = true;
        }
        
        return bret;
    }
    
    /**
     * Creates a single level; a failed mkdir or a SecurityException is ignored, and the deeper
     * levels are still attempted.
     */
    private static void makeDir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            try {
                file.mkdir();
            } catch (SecurityException e) {
                
            }
        }
    }
    
    /**
     * Tests writability by creating and then removing a file named test plus the current time in
     * root; an empty root counts as not writable.
     */
    private boolean isWritableDir(String root) {
        boolean res = false;
        if (!TextUtils.isEmpty(root)) {
            File test = new File(root + "/test" + System.currentTimeMillis());
            try {
                test.createNewFile();
            } catch (IOException e) {
                // ignore
            }
            // Existence after the attempt is the answer, so an IOException during creation simply
            // yields false.
            res = test.exists();
            if (res) {
                test.delete();
            }
        }
        return res;
    }
    
    /**
     * Canonicalises dir + entryName and requires the result to lie under the canonical dir; the
     * added separator keeps a sibling such as /out2 from matching the base /out. Throws
     * IOException otherwise, for example for ../x.
     */
    private static File entryTarget(String dir, String entryName) throws IOException {
        String basePath = new File(dir).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        File target = new File(dir + entryName);
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Zip entry outside of target directory: " + entryName);
        }
        return target;
    }

    /**
     * Takes the later of / and \ so that entry names using either separator style split correctly;
     * -1 when neither occurs.
     */
    private static final int lastSeparatorIndex(String name) {
        int index = name.lastIndexOf('/');
        int index2 = name.lastIndexOf('\\');
        return index > index2 ? index : index2;
    }
    
	/**
	 * The remaining instance methods delegate directly to the wrapped File.
	 */
	public boolean exists() {
		return file.exists();
	} 
	
	public boolean renameTo(FileUtils dest) {
		return file.renameTo(dest.file);
	}
	
	public boolean isDirectory() {
		return file.isDirectory();
	}
	
	public boolean canRead() {
		return file.canRead();
	}
	
	public String[] list() {
		return file.list();
	}

	public boolean createNewFile() throws IOException {
		return file.createNewFile();
	}
	
	public boolean delete() {
		return file.delete();
	}
}
