package com.welroza.b;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The Class HttpFetcher.
 */
public class HttpFetcher{
	
	/** The Constant TAG. */
	public static final String TAG = "HttpFetcher";
	
	/**
	 * Fetch.
	 * 
	 * @param url
	 *            the url
	 * @return the fetch result
	 */
	public static FetchResult fetch(String url){
		// Any error text is dropped here; a non-200 status or a failure before the body is read
		// returns null.
		return fetch(url, null);
	}

	/**
	 * Fetch.
	 * 
	 * @param url
	 *            the url
	 * @param errorSB
	 *            receives the error message, if any
	 * @return the fetch result
	 */
	public static FetchResult fetch(String url, StringBuilder errorSB){
		Log.i(TAG, "get> " + url);

		// Set only once the status is 200 and the whole body has been read, so every earlier
		// failure returns null.
		FetchResult fetchResult = null;
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		// Empty means no error so far; each failure path sets a non-empty text, which the finally
		// block checks before touching errorSB.
		String defError = "";
		// ClientProtocolException extends IOException, so its catch must come first or it would
		// never be reached.
		try{
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(new HttpGet(url));
			StatusLine statusLine = response.getStatusLine();

			// Only 200 counts as success; any other code, even another 2xx, is reported as "HTTP:
			// <code>", e.g. "HTTP: 404".
			if(statusLine.getStatusCode() == HttpStatus.SC_OK){

				HttpEntity entity = response.getEntity();
				is = entity.getContent();
				baos = new ByteArrayOutputStream();

				byte[] buffer = new byte[256];
				int n = 0;
				// read returns -1 at end of stream; the whole body is buffered in memory, 256
				// bytes at a time.
				while((n = is.read(buffer)) >= 0){
					// process okay block
					baos.write(buffer, 0, n);
				}

				fetchResult = new FetchResult();
				fetchResult.contentInfo = ContentInfo.fromEntity(entity);
				fetchResult.rawBody = baos.toByteArray();
				// A body without a Content-Type header has no content info and is kept raw only.
				if(fetchResult.contentInfo != null && fetchResult.contentInfo.isText()){
					Charset charset = fetchResult.contentInfo.getCharset();
					// Text with no declared or no recognised charset is decoded as UTF-8.
					if(charset == null)
						charset = Charset.forName("UTF-8");
					fetchResult.text = new String(baos.toByteArray(), charset);
					Log.i(TAG, "content> " + fetchResult.text);
				}

			} else{
				defError = "HTTP: " + statusLine.getStatusCode();
			}
		}catch(ClientProtocolException e){
			defError = "ClientProtocolException";
		}catch(IllegalStateException e){
			defError = "IllegalStateException";
		}catch(IOException e){
			defError = "IOException";
		}catch(Exception e){
			defError = "Exception";
		}finally{
			try{
				if(is != null)
					is.close();
				if(baos != null)
					baos.close();
				// errorSB stays untouched on success, so callers can test its length to tell
				// failure apart.
				if(!defError.isEmpty() && errorSB != null){
					errorSB.append(defError);
					Log.e(TAG, errorSB.toString());
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return fetchResult;
	}

	/**
	 * Fetch async.
	 * 
	 * @param url
	 *            the url
	 * @param callback
	 *            the callback
	 */
	public static void fetchAsync(final String url, final FetchCallback callback){
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run(){
				StringBuilder sb = new StringBuilder();
				FetchResult fetchResult = fetch(url, sb);
				// A non-empty builder means failure; onResult can still get a result whose text is
				// null when the body is not text.
				if(sb.length() > 0){
					callback.onError(sb.toString());
				} else{
					callback.onResult(fetchResult);
				}
			}
		});
		thread.start();
	}

	/**
	 * The Class FetchResult.
	 */
	public static class FetchResult{
		
		/** The content info. */
		public ContentInfo contentInfo = null;
		
		/** The raw body. */
		public byte[] rawBody = null;
		
		/** The text. */
		public String text = null;

		/**
		 * Checks for text.
		 * 
		 * @return true, if the text is set
		 */
		public boolean hasText(){
			// Text is set only for text content types; rawBody plays no part here.
			return text != null;
		}
	}

	/**
	 * The Interface FetchCallback.
	 */
	public interface FetchCallback{
		
		/**
		 * On result.
		 * 
		 * @param result
		 *            the result
		 */
		public void onResult(FetchResult result);

		/**
		 * On error.
		 * 
		 * @param errorMsg
		 *            the error msg
		 */
		public void onError(String errorMsg);
	}

	/**
	 * The Class ContentInfo.
	 */
	public static class ContentInfo{
		
		/** The mime type. */
		protected String mimeType;
		
		/** The charset. */
		protected Charset charset;

		/**
		 * Instantiates a new content info.
		 * 
		 * @param mimeType
		 *            the mime type
		 * @param charset
		 *            the charset
		 */
		protected ContentInfo(String mimeType, Charset charset){
			this.mimeType = mimeType;
			this.charset = charset;
		}

		/**
		 * From entity.
		 * 
		 * @param entity
		 *            the entity
		 * @return the content info
		 */
		public static ContentInfo fromEntity(HttpEntity entity){
			// Returns null when there is no Content-Type header, its value is empty, or neither
			// part can be parsed.
			Header contentType = entity.getContentType();
			if(contentType == null)
				return null;
			String contentTypeValue = contentType.getValue();
			if(contentTypeValue == null || contentTypeValue.isEmpty())
				return null;

			Pattern p;
			Matcher m;

			String mimeType = "";
			// Takes the shortest "type/subtype" run ending at a word boundary, e.g. "text/html;
			// charset=UTF-8" gives "text/html".
			p = Pattern.compile("\\b.+?/.+?\\b");
			m = p.matcher(contentTypeValue);
			if(m.find())
				mimeType = m.group();

			Charset charset = null;
			// Takes everything after "charset=" up to the last word boundary, e.g. "UTF-8"; an
			// unknown name leaves charset null.
			p = Pattern.compile("(?<=charset=).+\\b");
			m = p.matcher(contentTypeValue);
			if(m.find()){
				try{
					charset = Charset.forName(m.group());
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			if(mimeType.isEmpty() && charset == null)
				return null;

			return new ContentInfo(mimeType, charset);
		}

		/**
		 * Checks if is text type.
		 * 
		 * @param mimeType
		 *            the mime type
		 * @return the boolean
		 */
		public static boolean isTextType(String mimeType){
			// Matches any type containing "text/", so "text/plain" counts and "application/json"
			// does not.
			return mimeType == null ? null : mimeType.toLowerCase().contains("text/");
		}

		/**
		 * Gets the charset.
		 * 
		 * @return the charset
		 */
		public Charset getCharset(){
			return charset;
		}

		/**
		 * Checks if is text.
		 * 
		 * @return true, if is text
		 */
		public boolean isText(){
			return isTextType(mimeType);
		}
	}
}
