/*
 * Sends a timestamp request body to one server URL with an HTTP or HTTPS POST and returns the
 * reply body as bytes. The constructor checks the URL, and for https it also requires an
 * SSLContext. Each sendRequest call then opens a new connection and adds Basic credentials when
 * both username and password are set. For https it also sets the socket factory. It writes the
 * request with sendMessage and reads the reply with recvMessage. Requests and replies shorter than
 * five bytes are rejected, and a reply whose Content-Length is above 8192 is refused.
 */
package cfca.sadk.timestamp.client;

import cfca.sadk.timestamp.exception.TSAErrorCode;
import cfca.sadk.timestamp.exception.TSAException;
import cfca.sadk.timestamp.exception.TSAHttpStatusInfoException;
import cfca.sadk.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * 为timestamp定制的HTTP与HTTPS服务
 *
 */
final class HTTPRequester {

	/**
	 * TS_QUERY_MIME_TYPE
	 */
	private static final String TS_QUERY_MIME_TYPE = "application/timestamp-query";

	/**
	 * TS_REPLY_MIME_TYPE
	 */
	private static final String TS_REPLY_MIME_TYPE = "application/timestamp-reply";

	/**
	 * The maximum byte[] length of a timestamp response.
	 */
	private static final int maxPacketLength = 8 * 1024;

	/**
	 * The minimum byte[] length of a timestamp request or response.
	 */
	private static final int minPacketLength = 5;

	/**
	 * 合法的url
	 */
	private final java.net.URL serverUrl;

	/**
	 * Null for instances made through getHttpInstance. For https the constructor requires it to be
	 * non-null, and setHttpsURLConnection takes the socket factory from it on every request.
	 */
	private final javax.net.ssl.SSLContext sslContext;

	/**
	 * username credential.
	 */
	private String username;

	/**
	 * password credential.
	 */
	private String password;

	HTTPRequester(String serverUrl, javax.net.ssl.SSLContext sslContext) throws TSAException {
		try {
			this.serverUrl = new java.net.URL(serverUrl);
		} catch (MalformedURLException e) {
			throw new TSAException(TSAErrorCode.serverUrlInvalidMalformedURL,
					"invalid serverUrl other than start with http or https: " + serverUrl, e);
		}

		String protocol = this.serverUrl.getProtocol();
		if (!protocol.startsWith("http")) {
			throw new TSAException(TSAErrorCode.serverUrlNotSupportProtocol,
					"do not support other than http or https: " + serverUrl);
		}

		// An https URL needs a context here. For http a supplied context is stored but never used,
		// because setHttpsURLConnection only acts on https.
		if ("https".equals(protocol)) {
			if (sslContext == null) {
				throw new TSAException(TSAErrorCode.serverUrlHTTPSRequireSSLContext, "SSLContext missing: " + serverUrl);
			}
		}
		this.sslContext = sslContext;
	}

	/**
	 * Passes a null context, so giving an https URL here fails in the constructor with
	 * serverUrlHTTPSRequireSSLContext.
	 */
	static final HTTPRequester getHttpInstance(String serverUrl) throws TSAException {
		return new HTTPRequester(serverUrl, null);
	}

	static final HTTPRequester getHttpsInstance(String serverUrl, javax.net.ssl.SSLContext sslContext)
			throws TSAException {
		return new HTTPRequester(serverUrl, sslContext);
	}

	/**
	 * 发送HTTP/HTTPS请求.
	 *
	 * @param timestampRequestBytes Timestamp请求byte[]
	 * @param timeout The time out in milliseconds for the HTTP/HTTPS connection,
	 *                once it is established,This parameters works for both the
	 *                "connection timeout" and "read timeout" options of the
	 *                underlying HTTP/HTTPS connection, if the timeout elapses
	 *                before the operation completes,SocketTimeoutException will be
	 *                thrown
	 * @return Timestamp响应byte[]
	 */
	final byte[] sendRequest(byte[] timestampRequestBytes, int timeout, boolean hostnameChecker)
			throws TSAHttpStatusInfoException, TSAException {
		// Raises the timeout to at least 500 ms: 0 or 200 becomes 500, while 3000 stays 3000. A 0
		// therefore never reaches HttpURLConnection, which would read it as no limit.
		int thisTimeout = timeout < 500 ? 500 : timeout;
		HttpURLConnection connection = null;
		byte[] response = null;
		try {
			connection = (HttpURLConnection) serverUrl.openConnection();
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestProperty("Content-type", HTTPRequester.TS_QUERY_MIME_TYPE);
			// These setters and the header steps below must run before sendMessage. Opening the
			// output stream connects, and after that changing the method or the request properties
			// is refused.
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(thisTimeout);
			connection.setReadTimeout(thisTimeout);

			/* 设置用户凭证 */
			addBasicAuthToHTTPHeader(connection, username, password);

			/* 设置ssn且手动设置hostnameChecker为true, 则执行ssn域名校验 */
			setHttpsURLConnection(connection, serverUrl, hostnameChecker);

			sendMessage(connection, timestampRequestBytes);
			// getResponseCode reads the status line. Any code other than 200, including other 2xx
			// codes such as 204, becomes a TSAHttpStatusInfoException that carries the code.
			int resCode = connection.getResponseCode();
			if (resCode != 200) {
				throw new TSAHttpStatusInfoException(resCode);
			}
			/* recvMessage */
			response = recvMessage(connection);
		} catch (java.net.ProtocolException e) {
			// ProtocolException is a subclass of IOException, so it has to be caught first. Both
			// map to the same error code and differ only in their message.
			throw new TSAException(TSAErrorCode.serverUrlSendHTTPRequestFailure,
					"throws ProtocolException: " + serverUrl, e);
		} catch (IOException e) {
			throw new TSAException(TSAErrorCode.serverUrlSendHTTPRequestFailure, "throws IOException: " + serverUrl, e);
		} catch (Exception e) {
			throw new TSAException(TSAErrorCode.serverUrlSendHTTPRequestFailure, "throws Exception: " + serverUrl, e);
		} finally {
			// disconnect runs whether the exchange succeeded or threw, so no connection object
			// outlives the call.
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Catches the empty array that recvMessage returns for Content-Length 0, and any reply of
		// 1 to 4 bytes, as serverUrlRecvShortagePacket.
		if (response == null || response.length < minPacketLength) {
			throw new TSAException(TSAErrorCode.serverUrlRecvShortagePacket, "serverUrl: " + serverUrl);
		}
		return response;
	}

	/* 标准BasicAuth, 请参考RFC2617文档 */
	private final void addBasicAuthToHTTPHeader(HttpURLConnection connection, String username, String password)
			throws TSAException {
		// The header is added only when both values are non-blank according to
		// SSLContextManager.isEmpty. If either one is blank, no Authorization header is sent.
		if (!SSLContextManager.isEmpty(username) && !SSLContextManager.isEmpty(password)) {
			try {
				String userInfo = username + ":" + password;
				// Example: username "user" and password "pw" give "user:pw", which is sent as
				// "Basic dXNlcjpwdw==". The Java platform must support UTF-8, so the catch below
				// is not expected to run.
				String headerValue = "Basic " + Base64.toBase64String(userInfo.getBytes("UTF-8"));
				connection.setRequestProperty("Authorization", headerValue);
			} catch (UnsupportedEncodingException e) {
				throw new TSAException(TSAErrorCode.serverUrlHTTPAddBasicAuthFailure, e);
			}
		}
	}

	/**
	 * setHttpsURLConnection.
	 */
	private final void setHttpsURLConnection(HttpURLConnection connection, java.net.URL serverUrl, boolean hostnameChecker)
			throws TSAException {
		// Does nothing for http. For https the connection is an HttpsURLConnection, which the
		// casts below depend on. The sslContext check repeats the one in the constructor.
		if ("https".equals(serverUrl.getProtocol())) {
			if (sslContext == null) {
				throw new TSAException(TSAErrorCode.serverUrlHTTPSRequireSSLContext, "SSLContext missing: " + serverUrl);
			}
			/* hostnameChecker为false时, 不进行证书域名校验 */
			if (!hostnameChecker) {
				((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
					// When hostnameChecker is false, this verifier accepts every host name, so
					// only the trust managers in sslContext judge the server certificate.
					@Override
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				});
			}
			// The check uses the protocol the context was created with. Only a GMTLSv1.1 context
			// has its factory wrapped in PreferredCipherSuiteSSLSocketFactory; any other protocol
			// uses the factory unchanged.
			boolean isGMSSL = "GMTLSv1.1".equalsIgnoreCase(sslContext.getProtocol());
			SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
			if (isGMSSL) {
				/* 国密协议下使用PreferredCipherSuiteSSLSocketFactory封装一层 */
				sslSocketFactory = new PreferredCipherSuiteSSLSocketFactory(sslSocketFactory);
			}
			((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
		}
	}

	public String getUsername() {
		return username;
	}

	/**
	 * Credentials are mutable fields read on each sendRequest. Set them before sending; a change
	 * only affects later requests.
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	private final void sendMessage(HttpURLConnection connection, byte[] timestampRequestBytes) throws TSAException {
		// Rejects a null request, or one shorter than five bytes, before opening the stream, so
		// nothing is sent for it.
		if (timestampRequestBytes == null || timestampRequestBytes.length < minPacketLength) {
			throw new TSAException(TSAErrorCode.serverUrlSendShortagePacket, "serverUrl: " + serverUrl);
		}
		OutputStream out = null;
		try {
			out = connection.getOutputStream();
			out.write(timestampRequestBytes);
			out.flush();
		} catch (IOException e) {
			throw new TSAException(TSAErrorCode.serverUrlSendHTTPFailure, "write stream failure: " + serverUrl, e);
		} finally {
			if (out != null) {
				try {
					// Closing ends the request body. An IOException here is reported as
					// serverUrlSendHTTPFailure, the same code as a failed write.
					out.close();
				} catch (IOException e) {
					throw new TSAException(TSAErrorCode.serverUrlSendHTTPFailure, "close stream failure: " + serverUrl,
							e);
				}
			}
		}
	}

	private final byte[] recvMessage(HttpURLConnection connection) throws TSAException {
		byte[] tsaBytes = null;
		InputStream in = null;
		try {
			// The Content-Type must equal application/timestamp-reply, ignoring case. A missing
			// header (null) or a value with parameters appended fails this check.
			String contentType = connection.getContentType();
			/* 验证ContentType */
			if (!TS_REPLY_MIME_TYPE.equalsIgnoreCase(contentType)) {
				throw new TSAException(TSAErrorCode.serverUrlRecvInvalidPacket,
						"MIME Content-Type is not " + TS_REPLY_MIME_TYPE);
			}
			// getContentLength returns -1 when the header is absent or does not fit in an int, so
			// a reply without a declared length is rejected here.
			int contentLength = connection.getContentLength();
			/* 验证ContentLength */
			if (contentLength < 0) {
				throw new TSAException(TSAErrorCode.serverUrlRecvInvalidPacket,
						"MIME Content-Length is less than 0");
			} else if (contentLength == 0) {
				// An empty body is returned without reading the stream. sendRequest then rejects
				// it as too short.
				return new byte[0];
			} else if (contentLength > maxPacketLength) {
				throw new TSAException(TSAErrorCode.serverUrlRecvInvalidPacket,
						"MIME Content-Length is more than " + maxPacketLength);
			}
			// Sized from the header, which the checks above limit to between 1 and 8192 bytes.
			tsaBytes = new byte[contentLength];
			in = connection.getInputStream();
			/* 循环读取, 直到读满contentLength或流结束 */
			int recvLength = 0, length = 0;
			// read returns -1 at end of stream, which ends the loop. With Content-Length 100,
			// reads of 60 and then 40 reach 100 and break. Reads of 60 followed by end of stream
			// leave recvLength at 60.
			while ((length = in.read(tsaBytes, recvLength, (contentLength - recvLength))) > 0) {
				recvLength += length;
				if (recvLength >= contentLength) {
					break;
				}
			}

			// A stream that ended early, as in the 60-of-100 case, becomes
			// serverUrlRecvInvalidPacket.
			if (recvLength != contentLength) {
				throw new TSAException(TSAErrorCode.serverUrlRecvInvalidPacket,
						"MIME Content-Stream length not equals with contentLength=" + contentLength);
			}
		} catch (TSAException e) {
			// Rethrown unchanged so the validation failures above keep their own error codes.
			throw e;
		} catch (IOException e) {
			throw new TSAException(TSAErrorCode.serverUrlRecvHTTPFailure, "read stream failure: " + serverUrl, e);
		}
		return tsaBytes;
	}
}
