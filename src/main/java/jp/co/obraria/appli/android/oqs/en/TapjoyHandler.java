/*
 * Connects to the Tapjoy SDK and drives it from numbered messages received through a
 * MessageSender: connecting, starting and ending sessions, tracking purchases, and showing a
 * placement. A placement request runs runTapjoy, which applies the user level and cohort, shows a
 * spinner and starts an AsyncTask. That task reads the advertising-ID limit-tracking flag in the
 * background, then builds and requests a TJPlacement with this object as its listener. The
 * listener callbacks either show the content or fill the shared AlertDialog.Builder, and both
 * paths post to the Handler to close the spinner. The dialog fields and mIsLimitAdTracking are
 * shared between runTapjoy, the background task and the callbacks.
 */
package jp.co.obraria.appli.android.oqs.en;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;
import java.util.Map;

import jp.co.obraria.android.lib.cylibrary.codec.Popgate;
import jp.co.obraria.android.lib.cylibrary.id.UserId;
import jp.co.obraria.android.lib.cylibrary.log.DLog;
import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.MessageHandler;
import jp.co.obraria.android.lib.social.MessageSender;
import jp.co.obraria.android.lib.social.Utilities;

public class TapjoyHandler implements MessageHandler, TJPlacementListener {
	
	private final String TAPJOY_TAG = "TapjoyHandler";

	private final String USER_LEVEL = "userlevel";
	private final String CUSTOM_COHORT = "cohort_no";
	private final String COHORT_VALUE = "cohort_value";
	private final String PLACEMENT = "placement";
	
	private final int PROGRESS_DISMISS = 0;
	private final int SHOW_ALERTDIALOG = 1;
	

	/**
	 * Written on the AsyncTask's background thread and read in onRequestSuccess; keeps its
	 * previous value if the advertising-ID lookup throws.
	 */
	private boolean mIsLimitAdTracking = false;

	/**
	 * Created per placement in runTapjoy and set back to null when content is shown or dismissed,
	 * so the next placement starts from a fresh builder.
	 */
	private AlertDialog.Builder mAlertDialog = null;
	private ProgressDialog mProgressDialog = null;
	
	/**
	 * Dialog work from the listener callbacks goes through this Handler, so it runs on the
	 * Handler's thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
			case PROGRESS_DISMISS:
				// ProgressDialogを閉じる
	            if (mProgressDialog != null) {
	                mProgressDialog.dismiss();
	            }
	            mProgressDialog = null;
				break;
			// Needs mAlertDialog to have been created by runTapjoy and filled by showAlertDialog
			// before this message is sent.
			case SHOW_ALERTDIALOG:
				// ProgressDialogを閉じる
	            if (mProgressDialog != null) {
	                mProgressDialog.dismiss();
	            }
				mProgressDialog = null;
				
				// エラーメッセージを表示
				mAlertDialog.show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Kept so that startPlacement can refuse a new lookup while the previous one is still running.
	 */
	AsyncTask<String, Void, String> mAsyncTask = null;

	/**
	 * Registering here means handleMessage receives messages as soon as construction finishes.
	 */
	public TapjoyHandler(MessageSender messageSender) {
		messageSender.registerHandler(this);
	}

	@Override
	public void handleMessage(final Context context, int messageId, Map<String, String> messageData) {
		switch (messageId) {
		// setUserID is called right after connect() without waiting for the listener; the connect
		// result is only logged here.
		case 9:
			Tapjoy.connect(context,
							getTapjoyKey(context),
							getConnectFlags(),
							new TJConnectListener() {
								@Override
								public void onConnectSuccess() {
									DLog.d(TAPJOY_TAG, "Tapjoy connected.");
								}
								@Override
								public void onConnectFailure() {
									DLog.e(TAPJOY_TAG, "Tapjoy connect error.");
								}
							});
			Tapjoy.setUserID(Popgate.encode(UserId.getAppId(context)));
			break;
		case 4:
			// When not yet connected, runTapjoy is called from both the success and the failure
			// callback, so a failed connect still goes on to request the placement.
			if (Tapjoy.isConnected()) {
				// The cast requires the Context passed in to be an Activity; any other Context
				// throws ClassCastException.
				runTapjoy((Activity)context, messageData);
			} else {
				Tapjoy.connect(context,
						getTapjoyKey(context),
						getConnectFlags(),
						new TJConnectListener() {
							
							@Override
							public void onConnectSuccess() {
								DLog.d(TAPJOY_TAG, "Tapjoy connected in placement.");
								runTapjoy((Activity)context, messageData);
							}
							
							@Override
							public void onConnectFailure() {
								DLog.e(TAPJOY_TAG, "Tapjoy connect error in placement.");
								runTapjoy((Activity)context, messageData);			
							}
						});
				Tapjoy.setUserID(Popgate.encode(UserId.getAppId(context)));
			}
			break;
		case 15:
			Tapjoy.startSession();
			break;
		case 16:
			Tapjoy.endSession();
			break;
		case 3:
			// 商品購入
			String price = "0";
            if (messageData.containsKey("price")) {
            	price = messageData.get("price").replaceAll("[^0-9|.]", "");
            }
            String currencyCode = "";
            if (messageData.containsKey("currency_code")) {
            	currencyCode = messageData.get("currency_code");
            }
            if (Tapjoy.isConnected()) {
            	Tapjoy.trackPurchase("price", currencyCode, Double.parseDouble(price), null);
            } else {
        		// These final copies let the anonymous listener capture the values.
        		final String itemPrice = price;
        		final String itemCurrencyCode = currencyCode;
				Tapjoy.connect(context,
						getTapjoyKey(context),
						getConnectFlags(),
						new TJConnectListener() {
					@Override
					public void onConnectSuccess() {
						DLog.d(TAPJOY_TAG, "Tapjoy connected in Purchase.");
						// Tracking is deferred until the connect succeeds; on failure the purchase
						// is only logged and not tracked.
						Tapjoy.trackPurchase("price", itemCurrencyCode, Double.parseDouble(itemPrice), null);
					}
					@Override
					public void onConnectFailure() {
						DLog.e(TAPJOY_TAG, "Tapjoy connect error in Purchase.");
					}
				});
				Tapjoy.setUserID(Popgate.encode(UserId.getAppId(context)));
            }
			break;
		}		
	}
	
	
	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
    // TapJoy 表示に必要なメソッドは、TJPlacementListenerに存在するが、
	// デバイスチェックの結果後に必要
	////////////////////////////////////////////////////////////////////////////////
	// TapJoy リクエスト成功(ここでは広告データがあることまでは確認できない)
	@Override
	public void onRequestSuccess(TJPlacement placement) {
		// 広告データチェックが必要(isContentAvailable)
		if(placement.isContentAvailable()) {
			DLog.d(TAPJOY_TAG, "Tapjoy request success.");
		} else {
			// The flag set by the background advertising-ID lookup chooses the titled opt-out
			// message; otherwise the generic message is shown without a title.
			if (mIsLimitAdTracking) {
				// オプトアウト判定の場合はエラーを表示する
				showAlertDialog(R.string.TAPJOY_ERROR_TITLE_OPTOUT, 
						R.string.TAPJOY_ERROR_MSG_OPTOUT, 
						R.string.TAPJOY_POSITIVE＿BUTTON);
    			DLog.e(TAPJOY_TAG, Utilities.appendStrings("Optout flag is true."));
			} else {
				// 広告データがない場合
	    		showAlertDialog(R.string.TAPJOY_ERROR_MSG, 
	    				R.string.TAPJOY_POSITIVE＿BUTTON);
				DLog.e(TAPJOY_TAG, Utilities.appendStrings("Tapjoy request fail. isAvailable:", 
						String.valueOf(placement.isContentAvailable())));
			}
		}
	}
	
	// TapJoy リクエスト失敗
	@Override
	public void onRequestFailure(TJPlacement placement, TJError error) {
		// A failed request uses the same generic message as an empty successful one; the error's
		// message and code are only logged.
		showAlertDialog(R.string.TAPJOY_ERROR_MSG, 
				R.string.TAPJOY_POSITIVE＿BUTTON);
		DLog.e(TAPJOY_TAG, Utilities.appendStrings("Tapjoy request failure.  errorStr:",
				error.message, ", errorCode:", String.valueOf(error.code)));
	}

	// Tapjoy 広告データ取得完了
	@Override
	public void onContentReady(TJPlacement placement) {
		// 表示準備ができているかチェック
		if (placement.isContentReady()) {
			DLog.d(TAPJOY_TAG, "Tapjoy content ready.");
			// Content is shown first and the spinner is closed through the Handler afterwards; the
			// not-ready branch closes it through SHOW_ALERTDIALOG instead.
			placement.showContent();
			handler.sendEmptyMessage(PROGRESS_DISMISS);
		} else {
      		showAlertDialog(R.string.TAPJOY_ERROR_MSG, 
      				R.string.TAPJOY_POSITIVE＿BUTTON);
			DLog.e(TAPJOY_TAG, Utilities.appendStrings("Tapjoy show content fail. isReady:", 
					String.valueOf(placement.isContentReady())));
		}
	}

	// Tapjoy 表示完了
	@Override
	public void onContentShow(TJPlacement placement) {
		DLog.d(TAPJOY_TAG, "Tapjoy content show.");
		// 再表示用にクリア
		mAlertDialog = null;
	}
	
	@Override
	public void onContentDismiss(TJPlacement placement) {
		// Cleared like onContentShow so that a later placement does not reuse this builder.
		mAlertDialog = null;
	}
	
	@Override
	public void onPurchaseRequest(TJPlacement tjPlacement,
			TJActionRequest tjActionRequest, String productId) {
		//NOP
	}
	
	@Override
	public void onRewardRequest(TJPlacement tjPlacement,
			TJActionRequest tjActionRequest, String name, int amount) {
		//NOP
	}

	@Override
	public void onClick(TJPlacement placement) {
		//NOP
	}

	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	private String getTapjoyKey(Context context) {
		return context.getResources().getString(R.string.TAPJOY_SDK_KEY);
	}

	private Hashtable<String, Object> getConnectFlags() {
		// The options are passed to Tapjoy.connect as string values "true" or "false".
		Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
		connectFlags.put("TJC_OPTION_DISABLE_PERSISTENT_IDS", "true"); // 全てのALTIDを無効にする

		String enableLogging = "false";
		// In debug builds both the logging option and the SDK's debug mode are enabled; otherwise
		// logging is explicitly "false".
		if (Consts.isDebugable()) {
			enableLogging = "true";
			Tapjoy.setDebugEnabled(true); // TapjoyDebug ログ出力をする
		}
		connectFlags.put("TJC_OPTION_ENABLE_LOGGING", enableLogging);
		
		return connectFlags;
	}
	
	private void runTapjoy(Activity activity, Map<String, String> messageData) {
		// A null or empty map sets nothing and requests no placement.
		if( messageData == null){
			return;
		}
		if (messageData.isEmpty()) {
			return;
		}
		
		// レベル設定
		if (messageData.containsKey(USER_LEVEL)) {
			// A non-numeric level throws NumberFormatException and stops before any placement
			// starts.
			int userLevel = Integer.parseInt(messageData.get(USER_LEVEL));
			Tapjoy.setUserLevel(userLevel);
		}

		// 設定内容
		// 1: コホートNo
		// 2: コホート設定内容
		if (messageData.containsKey(CUSTOM_COHORT)
			&& messageData.containsKey(COHORT_VALUE)) {
			int cohortNo = Integer.parseInt(messageData.get(CUSTOM_COHORT));
			String cohortValue = messageData.get(COHORT_VALUE);

			// 範囲チェック(1〜5)
			if (cohortNo >= 1 
				&& cohortNo <= 5) {
				// Only numbers 1 to 5 are applied; for example, a cohort_no of "6" is silently
				// skipped while the level and placement still proceed.
				Tapjoy.setUserCohortVariable(cohortNo, cohortValue);
			}
		}
		
		// プレースメント生成
		if (messageData.containsKey(PLACEMENT)) {
			// The spinner is shown, the lookup is started, and then the builder is created.
			// onPostExecute runs after this method returns, so the builder exists before any
			// listener callback writes into it.
			showProgressDialog(activity);
			startPlacement(activity, messageData.get(PLACEMENT));
			// Progressを表示しているので、AlertDialogを生成
			mAlertDialog = new AlertDialog.Builder(activity);
		}
	}

	private void startPlacement(final Activity activity, String placement) {
		// While a lookup is RUNNING, the new placement name is dropped rather than queued.
		if (mAsyncTask != null && mAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        
        mAsyncTask = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
            	try {
    	            // getAdvertisingIdInfo blocks, which is why it runs in doInBackground. Any
    	            // exception is caught and leaves the flag unchanged.
    	            AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
    	            mIsLimitAdTracking = idInfo.isLimitAdTrackingEnabled();
                } catch (Exception e) {
                    DLog.e(TAPJOY_TAG, "Fail Google setting info.");
                }
            	// The placement name is passed through unchanged so that onPostExecute receives
            	// it.
            	return params[0];
            }
            @Override
            protected void onPostExecute(String placementName) {
        		// onPostExecute runs on the main thread, and registering TapjoyHandler.this routes
        		// the request results to the callbacks above.
        		TJPlacement tjPlacement = new TJPlacement(activity, placementName, TapjoyHandler.this);
        		tjPlacement.requestContent();
            }
        };
        mAsyncTask.execute(placement);
	}
	
    private void showProgressDialog(Activity activity) {
        // Only one spinner exists at a time; later calls do nothing until the Handler resets the
        // field to null.
        if (mProgressDialog != null) {
            return;
        }
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setMessage(activity.getResources().getString(R.string.TAPJOY_PROGRES_MSG));

        // With outside touches ignored and the back and search keys consumed, the spinner can only
        // be closed by the Handler messages.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_BACK)) {
                    return true;
                }
                return false;
            }
        });

        mProgressDialog.show();
    }


    private void showAlertDialog(int message, int buttonString) {
    	// The builder is filled here, and showing it is posted to the Handler, which also closes
    	// the spinner first.
    	mAlertDialog.setMessage(message);
        mAlertDialog.setPositiveButton(buttonString, null);
        // 表示用Handlerにエラーメッセージ表示を依頼
        handler.sendEmptyMessage(SHOW_ALERTDIALOG);
    }
    
    private void showAlertDialog(int title, int message, int buttonString) {
    	// Only the opt-out path sets a title; the message and button are then filled by the
    	// two-argument overload.
    	mAlertDialog.setTitle(title);
    	showAlertDialog(message, buttonString);
    }
}
