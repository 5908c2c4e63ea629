/*
 * Static file helpers: unZip extracts a zip archive flat into one folder and removes what it wrote
 * if extraction fails, getHash and its wrappers stream a file or asset through a MessageDigest
 * into a lowercase hex string, and the asset helpers list and copy files out of the app's assets.
 * Failures are passed to Consts.saveException and mostly logged. Callers see them only as false,
 * null or an empty string, never as thrown exceptions.
 */
package jp.co.obraria.android.lib.social.file;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.social.Consts;

public class Utils {
    static final String TAG = "Utils";

    /**
     * Opens folder + zipFileName, so folder must end with a separator. Each file entry is written
     * under folder with only the last path segment of its name kept, so "a/b/c.txt" becomes
     * folder/c.txt. Two entries with the same final name write the same file, and the later one
     * wins. Returns true once every entry is written, or false after deleting the files this call
     * created.
     */
    public static boolean unZip(String zipFileName, String folder) {
        // Paths written so far, so that a failure can remove the partial output.
        List<String> fileList = new ArrayList<String>();
        ZipInputStream zis = null;
        try {
            InputStream is = new BufferedInputStream(new FileInputStream(folder + zipFileName));
            zis = new ZipInputStream(is);
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                // Skips macOS archive metadata, meaning any entry whose name contains __MACOSX or
                // DS_Store.
                if(ze.getName().matches(".*__MACOSX.*") ||
                        ze.getName().matches(".*.DS_Store.*")) {
                    continue;
                }
                if (!ze.isDirectory()) {
                    String filename = ze.getName();
                    // Drops the directory parts of the entry name; directory entries themselves
                    // were already skipped by the isDirectory check.
                    if (ze.getName().matches(".*/.*")) {
                        String[] str_array = ze.getName().split("/");
                        filename = str_array[str_array.length - 1];
                    }
                    BufferedOutputStream bos = new BufferedOutputStream(
                            new FileOutputStream(folder + File.separator + filename));
                    // The path is recorded only after the output file has opened, so a file that
                    // could not be created is not deleted later.
                    fileList.add(folder + File.separator + filename);
                    try {
                        byte[] buffer = new byte[8192];
                        int len;
                        // On a ZipInputStream, read returns -1 at the end of the current entry
                        // rather than the whole archive, so this loop copies exactly one entry.
                        while ((len = zis.read(buffer)) != -1) {
                            bos.write(buffer, 0, len);
                        }
                        bos.flush();
                    } finally {
                        bos.close();
                    }
                }
                zis.closeEntry();
            }
            zis.close();
            return true;
        } catch (FileNotFoundException e) {
            Consts.saveException(e);
            // On any open, read or write error, the files extracted earlier are removed before
            // returning false.
            deleteFiles(fileList);
            return false;
        } catch (IOException e) {
            Consts.saveException(e);
            deleteFiles(fileList);
            return false;
        } finally {
            try {
                if (zis != null) {
                    zis.close();
                }
            } catch (IOException e) {
                Consts.saveException(e);
            }
        }
    }

    /**
     * Best-effort removal: the boolean from File.delete is discarded, so a file that cannot be
     * removed stays.
     */
    private static void deleteFiles(List<String> fileList) {
        for (String filePath : fileList) {
            File fd = new File(filePath);
            fd.delete();
        }
    }

    /**
     * Returns the SHA-1 of a file on disk as 40 lowercase hex characters (20 digest bytes, two
     * characters each), or null on failure.
     */
    public static String getSha1Hash(String filePath) {
        return getHash(filePath, "SHA-1");
    }

    public static String getSha1HashFromAssets(AssetManager assetManager, String filePath) {
        return getHashFromAssets(assetManager, filePath, "SHA-1");
    }

    /**
     * Returns null without hashing when the asset cannot be opened; otherwise the opened stream is
     * handed to getHash.
     */
    public static String getHashFromAssets(AssetManager assetManager, String filePath, String algorithm) {
        InputStream input;
        try {
            input = assetManager.open(filePath);
        } catch (IOException e) {
            Consts.saveException(e);
            DLog.e(TAG, "IOException: " + e.toString());
            return null;
        }
        return getHash(input, algorithm);
    }

    /**
     * Same as getHashFromAssets, but for a filesystem path.
     */
    public static String getHash(String filePath, String algorithm) {
        FileInputStream input;
        try {
            input = new FileInputStream(filePath);
        } catch (IOException e) {
            Consts.saveException(e);
            DLog.e(TAG, "IOException: " + e.toString());
            return null;
        }
        return getHash(input, algorithm);
    }

    /**
     * Reads the whole stream through a DigestInputStream so that every byte updates the digest,
     * then formats the digest as hex. Returns null for an unknown algorithm name or any read
     * error. Once the wrapper is created, closing it closes the given stream too.
     */
    public static String getHash(InputStream input, String algorithm) {
        DigestInputStream digestInputStream = null;
        String hashStr = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);

            BufferedInputStream is = new BufferedInputStream(input);
            byte[] buf = new byte[8192];
            digestInputStream = new DigestInputStream(is, digest);
            while (digestInputStream.read(buf) != -1) {
                // buf is read.
            }
            // Can get digest after reading.
            byte[] sha1Hash = digest.digest();
            StringBuilder builder = new StringBuilder();
            int length = sha1Hash.length;
            for (int i = 0; i < length; i++) {
                // Java bytes are signed, so adding 256 maps negatives into 0..255; for example,
                // byte -1 becomes 255 and prints as ff.
                int temp = sha1Hash[i];
                if (temp < 0) {
                    temp = 256 + temp;
                }
                String str = Integer.toHexString(temp);
                // Pads single-digit values so that each byte takes two characters; for example, 10
                // becomes 0a instead of a.
                if (temp < 16) {
                    str = "0" + str;
                }
                builder.append(str);
            }
            hashStr = new String(builder);
        } catch (NoSuchAlgorithmException e) {
            Consts.saveException(e);
            DLog.e(TAG, "NoSuchAlgorithmException: " + e.toString());
        } catch (FileNotFoundException e) {
            Consts.saveException(e);
            DLog.e(TAG, "FileNotFoundException: " + e.toString());
        } catch (IOException e) {
            Consts.saveException(e);
            DLog.e(TAG, "IOException: " + e.toString());
        } catch (Exception e) {
            Consts.saveException(e);
            DLog.e(TAG, "Exception: " + e.toString());
        } finally {
            if (digestInputStream != null) {
                try {
                    digestInputStream.close();
                } catch (IOException e) {
                    Consts.saveException(e);
                    DLog.e(TAG, "IOException: " + e.toString());
                }
            }
        }
        return hashStr;
    }

    /**
     * Returns the names under dirPath in the assets, or null if listing fails.
     */
    static String[] getAssetsFiles(Context context, String dirPath) {
        // Read files of assets/ dir.
        AssetManager assetManager = context.getResources().getAssets();
        String[] fileArray = null;
        try {
            fileArray = assetManager.list(dirPath);
        } catch (IOException e) {
            Consts.saveException(e);
            DLog.e(TAG, "IOException: " + e.toString());
        }
        return fileArray;
    }

    /**
     * Copies assets/dirPath/fileName to saveFolder + fileName, so saveFolder must end with a
     * separator. Returns false if the asset cannot be opened or the copy fails; an error while
     * closing is logged but leaves the result true.
     */
    static boolean copyAssetsFile(
            Context context, AssetManager assetManager, String dirPath,
            String fileName, String saveFolder) {
        boolean result = true;
        InputStream input = null;
        OutputStream output = null;
        try {
            input = assetManager.open(dirPath + File.separator + fileName);
            output = new FileOutputStream(saveFolder + fileName);
            byte[] buffer = new byte[2048];
            int len;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
        } catch (FileNotFoundException e) {
            Consts.saveException(e);
            DLog.e(TAG, "FileNotFoundException: " + e.toString());
            result = false;
        } catch (IOException e) {
            Consts.saveException(e);
            DLog.e(TAG, "IOException: " + e.toString());
            result = false;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                Consts.saveException(e);
                DLog.e(TAG, "IOException: " + e.toString());
            }
        }
        return result;
    }

    /**
     * Reads the file as UTF-8 line by line and rejoins the lines with \r\n after each one, so
     * "a\nb" becomes "a\r\nb\r\n" whatever the original line endings were. Returns an empty string
     * when the file does not exist.
     */
    public static String getFileContents(String filePath) {
        String ret = "";
        if (new File(filePath).exists()) {
            BufferedReader bufferRead = null;
            try {
                String aStr;
                FileInputStream fileStream = new FileInputStream(filePath);
                InputStreamReader iSRead = new InputStreamReader(fileStream, "UTF-8");
                bufferRead = new BufferedReader(iSRead);
                while ((aStr = bufferRead.readLine()) != null) {
                    ret += aStr + "\r\n";
                }
                bufferRead.close();
                iSRead.close();
                fileStream.close();
            } catch (FileNotFoundException e) {
                Consts.saveException(e);
            } catch (UnsupportedEncodingException e) {
                Consts.saveException(e);
            } catch (IOException e) {
                Consts.saveException(e);
                // A read failure partway through discards the lines already read, so the result is
                // empty rather than partial text.
                ret = "";
            } finally {
                try {
                    if (bufferRead != null) {
                        bufferRead.close();
                    }
                } catch (IOException e) {
                    Consts.saveException(e);
                }
            }
        }
        return ret;
    }
}
