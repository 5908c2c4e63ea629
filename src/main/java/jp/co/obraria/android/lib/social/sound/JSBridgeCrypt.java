/*
 * Exposes methods to JavaScript in a WebView for checking, downloading and playing encrypted sound
 * files kept in the app's external-storage data directory. Every file name from script goes
 * through soundFilePath, which rejects names whose canonical path leaves that directory.
 * initSoundFiles creates soundMap and decrypts each named file into a MediaPlayer keyed by its
 * name; play, stop and release all use that map. A player that finishes or is stopped is released
 * and reloaded so the name can be played again. Results go back to the page as javascript: URLs
 * run on the UI thread.
 */
package jp.co.obraria.android.lib.social.sound;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.file.FileUtil;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.cylibrary.tracker.TrackerWrapper;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.file.DialogManager;
import jp.co.obraria.android.lib.social.file.Utils;
import jp.co.obraria.app.android.lib.crypt.CYDecrypt;

import org.json.JSONException;
import org.json.JSONObject;

public class JSBridgeCrypt {
	static final String TAG = "JSBridge";

	private Context context;
	private WebView webview;
	private Map<String, MediaPlayer> soundMap;

	/**
	 * Static and rebuilt by each constructor; appended to the analytics event when decoding fails.
	 */
	public static String mDebugInfo;

	public JSBridgeCrypt(Context context, WebView webview) {
		this.context = context;
		this.webview = webview;

		mDebugInfo = "Debug-infos:";
		mDebugInfo += " OS Version: " + System.getProperty("os.version")
				+ "(" + android.os.Build.VERSION.INCREMENTAL + ")";
		mDebugInfo += " OS API Level: " + android.os.Build.VERSION.SDK_INT;
		mDebugInfo += " Device: " + android.os.Build.DEVICE;
		mDebugInfo += " Model (and Product): " + android.os.Build.MODEL
				+ " (" + android.os.Build.PRODUCT + ")";
	}

	/**
	 * Returns the joined path, or null when it escapes the directory: "a.mp3" passes, "../x.mp3"
	 * gives null. The trailing separator stops a sibling directory that shares the prefix from
	 * passing.
	 */
	private String soundFilePath(String fileName) throws IOException {
		String dir = FileUtil.getExternalStoragePackageDataDir(context, true) + File.separator;
		String filepath = dir + fileName;
		String base = new File(dir).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return new File(filepath).getCanonicalPath().startsWith(base) ? filepath : null;
	}

	@JavascriptInterface
	public int existsSoundFile(String fileName, String hash) {
		String filepath;
		try {
			filepath = soundFilePath(fileName);
		} catch (IOException e) {
			return 0;
		}
		if (filepath == null) {
			return 0;
		}
		File file = new File(filepath);
		if (file.exists()) {
			// ここでSHA1をとって
			String fileHash =Utils.getSha1Hash(filepath);
			if (fileHash != null && hash != null && fileHash.equalsIgnoreCase(hash)) {
				return 1;
			} else {
				return -1;
			}
		} else {
			return 0;
		}
	}

	@JavascriptInterface
	public void downloadSoundFile(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			final String url = URLDecoder.decode(jsonObj.getString("url"), "utf-8");
			final String hash = jsonObj.getString("hash");
			final String redirect = URLDecoder.decode(jsonObj.getString("redirect"), "utf-8");
			final String error = URLDecoder.decode(jsonObj.getString("error"), "utf-8");
			final String message = jsonObj.getString("message");
            // When both url and redirect are "0", nothing is shown.
            if(url.equals("0") && redirect.equals("0")) {
                return ;
            }
            // A URL failing this pattern only triggers a toast; the download dialog below still
            // opens.
            if (!url.matches("^(https?|ftp)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$")) {
            	Toast.makeText(context, "ZIPURLが不正のようです。", Toast.LENGTH_LONG).show();
            }

            ((Activity)context).runOnUiThread(new Runnable() {
                public void run() {
                	// The dialog is built on the UI thread, which requires context to be an
                	// Activity.
                	DialogManager dialogManager = new DialogManager(context, webview, message, url, redirect, error, hash);
        			dialogManager.startDownloadDialog();
                }
            });
		} catch (JSONException e) {
			Consts.saveException(e);
            DLog.e(TAG, e.toString());
		} catch (UnsupportedEncodingException e) {
			Consts.saveException(e);
		}
	}

	@JavascriptInterface
	public void initSoundFiles(String[] filenames) {
		// Players from an earlier call are released before the map is replaced.
		if (soundMap != null) {
			releaseSoundFiles();
		}
		soundMap = new HashMap<String, MediaPlayer>();
		// Stops at the first bad file: code 1 if missing or rejected, 2 if decoding fails, 99
		// otherwise. Players already loaded stay in the map, and initSuccess runs only if all
		// load.
		for (int i = 0; i < filenames.length; i++) {
			try {
				String filepath = soundFilePath(filenames[i]);
				File file = filepath != null ? new File(filepath) : null;
				// 暗号化ファイル
				CYDecrypt decrypt = new CYDecrypt();

				if (file != null && file.exists()) {
					MediaPlayer mp;
					try {
						mp = decrypt.CYLoadMediaPlayFromEncrypted(filepath);
						soundMap.put(filenames[i], mp);
					} catch (Exception e) {
						Consts.saveException(e);
						TrackerWrapper.sendEvent("音声処理", "prepare_sound", e.getMessage() + mDebugInfo, 1);
						String jsMethod = "javascript:initError({'code':'2','message':'DecodeIsFailed','fileName':'" + filenames[i] + "'})";
						wrapLoadUrl(jsMethod);
						return;
					}

				} else {
					String jsMethod = "javascript:initError({'code':'1','message':'FileIsNotFound','fileName':'" + filenames[i] + "'})";
					wrapLoadUrl(jsMethod);
					return;
				}
			} catch (Exception e) {
				Consts.saveException(e);
				String jsMethod = "javascript:initError({'code':'99','message':'AnotherException','fileName':'" + filenames[i] + "'})";
				wrapLoadUrl(jsMethod);
				return;
			}
		}
		// エラーでなければJavascriptメソッドコール initSuccess()
		String jsMethod = "javascript:initSuccess()";
		wrapLoadUrl(jsMethod);
	}

	/**
	 * Fails silently; used to refill a name after its player is released.
	 */
	private void loadSoundFile(String filename) {
		String filepath;
		try {
			filepath = soundFilePath(filename);
		} catch (IOException e) {
			Consts.saveException(e);
			return;
		}
		if (filepath == null) {
			return;
		}
		File file = new File(filepath);
		// 暗号化ファイル
		CYDecrypt decrypt = new CYDecrypt();

		if (file.exists()) {
			MediaPlayer mp;
			try {
				mp = decrypt.CYLoadMediaPlayFromEncrypted(filepath);
				soundMap.put(filename, mp);
			} catch (Exception e) {
				Consts.saveException(e);
				DLog.e(TAG, "failed to re-initiate sound: " + filename);
			}
		}
	}

	@JavascriptInterface
	public void playSoundFile(final String filename) {
		// The listener releases the finished player and loads a fresh one so the name can play
		// again.
		if (soundMap.containsKey(filename)) {
			soundMap.get(filename).start();
			soundMap.get(filename).setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					soundMap.remove(filename);
					loadSoundFile(filename);
				}

			});
		} else {
			// For a name not loaded, it is loaded and, if that works, the first entry the iterator
			// returns is released and removed before the new player starts, keeping the map size.
			// An empty map plays nothing.
			for(Iterator<Map.Entry<String, MediaPlayer>> iter = soundMap.entrySet().iterator() ; iter.hasNext();){
				Map.Entry<String, MediaPlayer> entry = iter.next();
				loadSoundFile(filename);
				if (!soundMap.containsKey(filename)) {
					break;
				}
				soundMap.get(entry.getKey()).release();
				soundMap.remove(entry.getKey());
				soundMap.get(filename).start();
				break;
			}
		}
	}

	@JavascriptInterface
	public void stopSoundFile(String filename) {
		// Unknown names are ignored; a stopped player is released and replaced by a fresh one so
		// later plays work.
		if (soundMap.containsKey(filename)) {
			soundMap.get(filename).stop();
			soundMap.get(filename).release();
			soundMap.remove(filename);
			loadSoundFile(filename);
		}
	}

	@JavascriptInterface
	public void releaseSoundFiles() {
		// The map is emptied but kept, so later calls still find it.
		for (MediaPlayer mp : soundMap.values()) {
			mp.release();
		}
		soundMap.clear();
		System.gc();
	}

	/**
	 * Posts loadUrl to the UI thread; context must be an Activity for the cast.
	 */
	private void wrapLoadUrl(final String script) {
		if (context != null) {
			((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (script != null && webview != null) {
						webview.loadUrl(script);
					}
				}
			});
		}
	}
}
