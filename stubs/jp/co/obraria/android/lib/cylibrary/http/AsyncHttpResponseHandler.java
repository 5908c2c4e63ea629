/*
 * Stand-in for the maker's base library (cylibrary): its HTTP response handler, handed on to the
 * served com.loopj.android:android-async-http handler, whose onSuccess and onFailure it keeps.
 */
package jp.co.obraria.android.lib.cylibrary.http;

public abstract class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
}
