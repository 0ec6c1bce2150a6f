/*
 * Builds TLS client sockets that trust the certificates in a BKS trust store bundled as a raw app
 * resource. loadTrustStore creates the SSLContext on first use and caches it in a static field.
 * getSocket takes that context, connects with a timeout and performs the handshake before
 * returning. If building the context fails, the error is printed and the field stays null, so the
 * next call tries again. In that case getSocket returns null instead of throwing.
 */
package com.tordavik.bombcatcher.comm.tcpssl;

import android.content.Context;
import android.util.Log;

import com.tordavik.bombcatcher.comm.SocketConnectionInterface;
import com.tordavik.bombcatcherlite.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SslTools {
	
	private static final String LOG_TAG = "SslTools";
	/**
	 * Null until a load fully succeeds, then reused by every later call.
	 */
	private static SSLContext context;
	
	
	public static SSLContext loadTrustStore(Context activity) {
		if (context == null) {

			char[] ksPass = "TRUSTSTORE_PASSWORD".toCharArray();

			try {
				// Get a KeyStore containing the trusted certificates
				KeyStore trustStore = KeyStore.getInstance("BKS");
				// The store's password must match the one the resource was created with, or load
				// fails and no context is cached.
				InputStream trustStoreStream = activity.getResources().openRawResource(R.raw.coinche_client);

				trustStore.load(trustStoreStream, ksPass);

				// Get the TrustManagerFactory that will produce the TrustManagers
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(trustStore);

				// Get ready-to-use managers
				TrustManager[] trustmanagers = tmf.getTrustManagers();

				context = SSLContext.getInstance("TLS");
				// Null key managers mean the client presents no certificate; a null random source
				// lets the provider pick its own.
				context.init(null, trustmanagers, null);

			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			}
		}

		return context;
	}

	public static SSLSocket getSocket(Context applContext, String ip, int port) throws IOException {

		SSLContext context = SslTools.loadTrustStore(applContext);
		
		SSLSocket socket = null;

		if (context != null) {
			SSLSocketFactory f = context.getSocketFactory();
			
			SocketAddress socketAddress = new InetSocketAddress(ip, port);
			Log.i(LOG_TAG, "try to connect to socket://" + ip + ":" + port);

			// Created unconnected so that connect can take CONNECTION_TIME_OUT.
			socket = (SSLSocket) f.createSocket();
			socket.connect(socketAddress, SocketConnectionInterface.CONNECTION_TIME_OUT);

			Log.i(LOG_TAG, "run : client connected");
			// Handshaking here makes certificate and protocol errors surface as an IOException
			// from getSocket, not on the first read or write.
			socket.startHandshake();
		}
		
		return socket;
	}
}
