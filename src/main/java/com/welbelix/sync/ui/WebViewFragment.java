/*
 * Shows one URL in a WebView that the retained fragment creates once and reuses when its view is
 * recreated, so the page is not loaded again on configuration changes. Links with http or https
 * schemes are handed to another app through ACTION_VIEW, and other links load inside the WebView.
 * The host activity must implement WebViewHost.
 */
package com.welbelix.sync.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welbelix.sync.ui.base.BaseFragment;

public class WebViewFragment extends BaseFragment {

	private WebView webView;
	private String url;
	private WebViewHost host;
	
	public interface WebViewHost {
	}
	
	/**
	 * The URL is stored under "key" and read back in onCreateView.
	 */
	public static WebViewFragment newInstance(String url, boolean delet) {
		WebViewFragment fragment = new WebViewFragment();
		Bundle data = new Bundle();
		data.putString("key", url);
		data.putBoolean("delet", delet);
		fragment.setArguments(data);
		return fragment;
	}
	
	public void configureWebView(WebView webView) {
		webView.setWebViewClient(new MyWebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
		WebSettings settings = webView.getSettings();
		// File access is allowed, so file URLs can load in this WebView.
		settings.setAllowFileAccess(true);
	}
	
	/**
	 * Loads only a non-null URL that differs from the last one loaded through this method.
	 */
	public void loadUrl(String url) {
		
		if(url != null && !url.equals(this.url)){
			this.url = url;
			webView.loadUrl(url);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		setHasOptionsMenu(true);
		// Retaining the instance keeps the webView field across activity recreation, which
		// onCreateView and onDestroyView rely on.
		setRetainInstance(true);
		host = (WebViewHost)activity;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The WebView is created and loaded only once; later calls return the same instance.
		if (webView == null) {
			webView = new WebView(getActivity());
			configureWebView(webView);
			loadUrl(getArguments().getString("key"));
		}
		return webView;
	}
	
	@Override
	public void onDestroyView() {

		// The retained WebView is removed from its old parent so the next onCreateView can attach
		// it to a new container.
		ViewGroup parent = (ViewGroup)webView.getParent();
		parent.removeView(webView);
		
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		host = null;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onLoadResource(WebView view, String url) {
			Log.v("MyWebViewClient", "onLoadResource url: " + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.v("MyWebViewClient", "onPageFinished url: " + url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.v("MyWebViewClient", "onPageStarted url: " + url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.v("MyWebViewClient", "onReceivedError url: " + failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Log.v("MyWebViewClient", "shouldOverrideUrlLoading : " + url);
			
			boolean override = false;
			// Returning true stops the WebView from loading the http or https link itself; any
			// other scheme, or null, returns false and loads in place.
			if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {

				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				override = true;
			}
			return override;
		}
	}
}
