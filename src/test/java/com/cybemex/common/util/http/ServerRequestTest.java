package com.cybemex.common.util.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.cybemex.R;
import com.solnobex.AppTestRunner;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welrinia.gpslog.service.ImageDownloadServerRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** A request's attempts, against a server that answers every request whole with 200 and ignores Range. */
@RunWith(AppTestRunner.class)
public class ServerRequestTest {
	private static final byte[] PHOTO = "a photo's bytes, all of them".getBytes(StandardCharsets.UTF_8);

	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new instance for every test, so each test gets its own server; the port is
	 * known only once it has bound.
	 */
	private final HttpServer mServer = serve();
	private final String mBase = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";

	private static HttpServer serve() {
		try {
			// Port 0 lets the OS pick a free port, and backlog 0 takes the system default.
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/photo.jpg", ex -> reply(ex, "image/jpeg", PHOTO));
			server.createContext("/page", ex -> reply(ex, "text/html", "<p>Storage 100% used</p>".getBytes(StandardCharsets.UTF_8)));
			server.start();
			return server;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// Giving the length up front makes the reply carry a Content-Length rather than chunked
		// encoding.
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		// Closing ends the exchange; without it the client would keep waiting for more of the
		// body.
		ex.close();
	}

	@After
	public void stop() {
		// Delay 0 stops the server at once, freeing its port and threads before the next test
		// starts its own.
		mServer.stop(0);
	}

	@Test
	public void aResumedDownloadThatComesWholeReplacesThePartialFile() throws Exception {
		File file = new File(mContext.getCacheDir(), "photo.jpg");
		// An earlier download of it stopped after 4 bytes.
		Files.write(new File(file.getPath() + ".part").toPath(), Arrays.copyOf(PHOTO, 4));
		// The partial file holds 4 bytes and the reply brings all 28. If they were appended the
		// file would be 32 bytes long, so it must equal PHOTO exactly.
		ServerRequest request = new ImageDownloadServerRequest(mContext, mBase + "photo.jpg", file);
		// No retries, so a single attempt decides the result.
		request.retryTimes = 0;
		// The file is read right after this call, so the test relies on execute having finished
		// its attempt by the time it returns.
		request.execute(null);
		assertArrayEquals(PHOTO, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void aPageWithAPercentSignFailsTheRequestAsAServerError() {
		// A one-slot array lets the lambda store the exception. If the listener never fires the
		// slot stays null, and the assertion then fails with a NullPointerException.
		ServerConnectionException[] failure = new ServerConnectionException[1];
		ServerRequest request = new ServerRequest(mContext, ServerReplyJson.class);
		// The reply is HTML containing a percent sign, and the listener must get an exception
		// carrying the server-reply error string resource.
		request.url = mBase + "page";
		request.setOnRequestFailedListener((r, reply, ex) -> failure[0] = ex);
		request.execute(null);
		assertEquals(R.string.error_server_replyError, failure[0].errorCode);
	}

	@Test
	public void retriesWithTheSslCheckOffStayOnHttps() throws Exception {
		// commit writes synchronously, so the setting is in place before the request starts.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("pref_enable_ssl", false).commit();
		int closedPort;
		// Binding port 0 and closing the socket at once leaves a port with nothing listening, so
		// every connection attempt to it fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		ServerRequest request = new ServerRequest(mContext, ServerReplyJson.class);
		request.url = "https://127.0.0.1:" + closedPort + "/";
		request.execute(null);
		// However many attempts the default retry count allows, the URL must come out still https
		// and otherwise unchanged.
		assertEquals("https://127.0.0.1:" + closedPort + "/", request.url);
	}
}
