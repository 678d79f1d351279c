/*
 * Sends one call to the app's server and reports its outcome. The caller fills url, arguments,
 * attachments or downloadFile, sets listeners, then calls execute. execute picks a
 * ServerRequestAtom subclass, runs it synchronously on the calling thread and passes the resulting
 * ServerReply to the success, failed or cancel listener. The atoms read this object's
 * package-visible fields (passSecurityCheck, isCancelled, mServerReplyClazz, retryTimes) and store
 * the in-flight HTTP request in mRunningRequest, so abort can cut it off from another thread. Two
 * static HTTP clients with gzip response decoding are built lazily, and passSecurityCheck chooses
 * between them.
 */
package com.cybemex.common.util.http;

import android.content.Context;
import android.preference.PreferenceManager;

import com.byarger.exchangeit.EasySSLSocketFactory;
import com.cybemex.R;
import com.cybemex.common.Configuration;
import com.cybemex.common.PrefKeys;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.NetworkHelper;
import com.cybemex.common.util.Utils;
import com.cybemex.common.view.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class ServerRequest {
	
	/**
	 * Timeouts are in milliseconds: 10 s to connect and 20 s waiting for data, and both clients
	 * share them.
	 */
	private static final int HTTP_CONNECTION_TIMEOUT = 1000 * 10;
	private static final int HTTP_SOCKET_TIMEOUT = 1000 * 20;
	/**
	 * Static, so every request shares these clients; both are created together on the first
	 * getHttpClient call.
	 */
	private static DefaultHttpClient sSafeHttpClient;
	private static DefaultHttpClient sUnsafeHttpClient;
	
	private OnRequestSuccessListener mRequestSuccessListener;
	private OnRequestFailedListener mRequestFailedListener;
	private OnRequestCancelListener mRequestCancelListener;
	private Map<String, Object> mCustomData;
	private Context mContext;
	protected ProgressMonitor mProgressMonitor;
	
	Object lock = new Object();
	
	public String url;
	public Map<String, String> arguments;
	public List<Attachment> attachments;
	public File downloadFile;
	public String httpMethod;
	/**
	 * A negative value means the configured server retry count is used;
	 * ServerRequestAtom.onErrorOrCancel reads it. For example, 0 allows one attempt and no
	 * retries.
	 */
	public int retryTimes = -1;
	
	public String currentTransactionId;
	public int currentTransactionAttachmentIndex;
	
	/**
	 * Holds the first atom's result as set by execute, and is what the listeners receive; it stays
	 * null when the atom returned null.
	 */
	public ServerReply reply;
	public boolean passSecurityCheck;
	/**
	 * Volatile because abort writes it from another thread while an atom reads it after its
	 * blocking send.
	 */
	volatile boolean isCancelled;
	/**
	 * Atoms create the reply through its no-argument constructor. It must be a ServerReplyBinary
	 * for downloads and a ServerReplyJson otherwise, or processResponse throws UDeliveryException.
	 */
	Class<? extends ServerReply> mServerReplyClazz;
	Configuration mConf;
	/**
	 * Volatile so that abort on another thread sees the request of the current attempt; each retry
	 * replaces it.
	 */
	volatile HttpUriRequest mRunningRequest;
		
	public ServerRequest(Context context, Class<? extends ServerReply> serverReplyClazz) {
		mCustomData = new HashMap<String, Object>();
		mContext = context;
		mConf = Configuration.getInstance();
		url = mConf.getServerUrl();
		httpMethod = null;
		mServerReplyClazz = serverReplyClazz;
		// The preference defaults to true, so with nothing stored passSecurityCheck is false and
		// the client with the platform's default https factory is used.
		passSecurityCheck = !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PrefKeys.PREF_ENABLE_SSL_CONNECTION, true);
	}
		
	public Context getContext() {
		return mContext;
	}
	
	public ProgressMonitor getProgressMonitor() {
		return mProgressMonitor;
	}
	
	/**
	 * The cast is unchecked, so a type mismatch shows up as a ClassCastException where the caller
	 * assigns the result; a missing key returns null.
	 */
	public <E> E getCustomData(String key) {
		return (E)mCustomData.get(key);
	}
	
	public <E> void putCustomData(String key, E value) {
		mCustomData.put(key, value);
	}
	
	public void setOnRequestSuccessListener(OnRequestSuccessListener listener) {
		mRequestSuccessListener = listener;
	}
	
	protected void onSuccess() {
		if (mRequestSuccessListener != null) {
			mRequestSuccessListener.onSuccess(reply);
		} else {
			Log.w("No defined Http command success listener!");
		}
	}
	
	public void setOnRequestCancelListener(OnRequestCancelListener listener) {
		mRequestCancelListener = listener;
	}
	
	protected void onCancel() {
		if (mRequestCancelListener != null) {
			mRequestCancelListener.onCancel(reply);
		} 
	}
	
	public void setOnRequestFailedListener(OnRequestFailedListener listener) {
		mRequestFailedListener = listener;
	}
	
	/**
	 * ex may be null when the server reply itself carried an error status, so failed listeners
	 * must handle a null exception.
	 */
	protected void onFailed(ServerConnectionException ex) {
		if (mRequestFailedListener != null) {
			mRequestFailedListener.onFailed(this, reply, ex);
		} else {
			Log.w("No defined Http command failed listener!");
		}
	}
	
	/**
	 * The clients are built together and share one HttpParams and one gzip interceptor; after
	 * that, the argument only selects which one is returned, and it shadows the field of the same
	 * name.
	 */
	public DefaultHttpClient getHttpClient(boolean passSecurityCheck) {
		if (sSafeHttpClient == null || sUnsafeHttpClient == null) {
			// create safe http client
			HttpParams params = new BasicHttpParams();
	
	        HttpConnectionParams.setConnectionTimeout(params, HTTP_CONNECTION_TIMEOUT);
	
	        // Set the default socket timeout (SO_TIMEOUT) 
	        // in milliseconds which is the timeout for waiting for data.
	        HttpConnectionParams.setSoTimeout(params, HTTP_SOCKET_TIMEOUT);
	        
	        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
	
		    SchemeRegistry schemeRegistry = new SchemeRegistry();
		    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	
		    ClientConnectionManager safeConnManager = new ThreadSafeClientConnManager(params, schemeRegistry);
		    sSafeHttpClient = new DefaultHttpClient(safeConnManager, params);
		    GZipResponseInterceptor gzipInterceptor = new GZipResponseInterceptor();
		    sSafeHttpClient.addResponseInterceptor(gzipInterceptor);
		    // create unsafe http client
		    SchemeRegistry unsafeSchemeRegistry = new SchemeRegistry();
		    unsafeSchemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		    // This registry differs from the first only in its https socket factory,
		    // EasySSLSocketFactory instead of SSLSocketFactory.getSocketFactory().
		    unsafeSchemeRegistry.register(new Scheme("https", new EasySSLSocketFactory(), 443));
	
		    ClientConnectionManager unsafeConnManager = new ThreadSafeClientConnManager(params, unsafeSchemeRegistry);
		    sUnsafeHttpClient = new DefaultHttpClient(unsafeConnManager, params);
		    sUnsafeHttpClient.addResponseInterceptor(gzipInterceptor);
		}
		
	    return passSecurityCheck? sUnsafeHttpClient : sSafeHttpClient;
	}
	
	public void addArgument(String key, String value) {
		// A new map replaces the field whenever it is null or empty, so the map is allocated on
		// the first argument.
		if (Utils.isEmptyMap(arguments)) {
			arguments = new HashMap<String, String>();
		}
		arguments.put(key, value);
	}
	
	public void addAttachment(Attachment attachment) {
		if (Utils.isEmptyCollection(attachments)) {
			attachments = new ArrayList<Attachment>();
		}
		attachments.add(attachment);
	}
	
	public void execute(ProgressMonitor progressMonitor) {
		// The network check is skipped when there is no context; with no network, the failed
		// listener is called, no request is sent and reply keeps its old value.
		if (mContext != null && !NetworkHelper.isNetworkAvailable(mContext)) {
			onFailed(new ServerConnectionException(R.string.error_network_notAvailable));
		} else {
			mProgressMonitor = progressMonitor;
			
			ServerRequestAtom firstRequest;
			
			// A downloadFile takes priority even when attachments exist. Otherwise no attachments
			// choose NoTx, exactly one chooses SingleTx and two or more choose TxStart.
			if (downloadFile != null) {
				firstRequest = new ServerRequestAtomBinary(this, downloadFile);
			} else {
				if (Utils.isEmptyCollection(attachments)) {
					firstRequest = new ServerRequestAtomNoTx(this);
				} else if (attachments.size() == 1) {
					firstRequest = new ServerRequestAtomSingleTx(this);
				} else {
					firstRequest = new ServerRequestAtomTxStart(this);
				}
			}
			
			try {
				reply = firstRequest.execute();
				
				// A null reply from the atom is reported as a cancellation.
				if (reply == null) {
					onCancel();
				} else {
					switch (reply.status) {
					// NOTSET and ERROR both report failure with a null exception; any status not
					// listed here notifies no listener.
					case ServerReply.STATUS_NOTSET:
					case ServerReply.STATUS_ERROR:
						onFailed(null);
						break;
					case ServerReply.STATUS_OK:
					case ServerReply.STATUS_WARN:
						onSuccess();
						break;
					case ServerReply.STATUS_CANCEL:
						onCancel();
						break;
					default:
						break;
					}
				}
			} catch (ServerConnectionException ex) {
				// Reached only when the atom has used up its retries or throws without retrying.
				onFailed(ex);
			}
		}
	}
	
	public void abort() {
		// The flag is set before the abort, so an attempt whose response arrives anyway still ends
		// as a cancellation. Called before execute or between attempts, only the flag takes
		// effect.
		isCancelled = true;
		if (mRunningRequest != null) {
			mRunningRequest.abort();
		}
	}
	
	public interface OnRequestSuccessListener {
		public void onSuccess(ServerReply serverReply);
	}
	
	public interface OnRequestCancelListener {
		public void onCancel(ServerReply serverReply);
	}

	public interface OnRequestFailedListener {
		public void onFailed(ServerRequest request, ServerReply serverReply, ServerConnectionException ex);
	}
	
	/**
	 * Replaces the response entity with a decompressing wrapper when any Content-Encoding element
	 * is gzip, compared without case; other encodings pass through unchanged.
	 */
	private static class GZipResponseInterceptor implements HttpResponseInterceptor {
		public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
			HttpEntity entity = response.getEntity();
			Header ceheader = entity.getContentEncoding();
			if (ceheader != null) {
				HeaderElement[] codecs = ceheader.getElements();
				for (HeaderElement codec : codecs) {
					if (codec.getName().equalsIgnoreCase("gzip")) {
						response.setEntity(new GzipDecompressingEntity(response.getEntity()));
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Wraps a gzip-encoded entity so that readers get the decompressed bytes.
	 */
	private static class GzipDecompressingEntity extends HttpEntityWrapper {					
		public GzipDecompressingEntity(final HttpEntity entity) {
			super(entity);
		}

		@Override
		public InputStream getContent() throws IOException, IllegalStateException {
			// the wrapped entity's getContent() decides about repeatability
			InputStream wrappedin = wrappedEntity.getContent();
			return new GZIPInputStream(wrappedin);
		}

		@Override
		public long getContentLength() {
			// length of ungzipped content is not known
			return -1;
		}
	}
}
