package com.mivavan.about.feed;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the recommended-apps feed server (the host the string our_apps_url names; the real
 * one is outside code). It serves, over plain HTTP on loopback, the feed file it is given: a
 * request whose path names another file in the feed file's folder (an icon or banner) gets that
 * file, every other request (GET or the app's empty PUT) gets the feed.
 * Run: java com.mivavan.about.feed.FeedServer FEED_FILE [PORT]
 */
public class FeedServer {
	private final File mFeed;
	private final ServerSocket mSocket;
	private Thread mThread;

	public FeedServer(File feed, int port) throws IOException {
		mFeed = feed;
		mSocket = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return mSocket.getLocalPort();
	}

	public void start() {
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!mSocket.isClosed()) {
					try (Socket s = mSocket.accept()) {
						handle(s);
					} catch (Exception e) {
						// closed, or the client went away or sent no usable request
					}
				}
			}
		}, "FeedServer");
		mThread.setDaemon(true);
		mThread.start();
	}

	public void stop() throws IOException {
		mSocket.close();
	}

	void handle(Socket s) throws IOException {
		InputStream in = new BufferedInputStream(s.getInputStream());
		String requestLine = readLine(in);
		if (requestLine == null) {
			return;
		}
		int contentLength = 0;
		String line;
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
				contentLength = Integer.parseInt(line.substring(colon + 1).trim());
			}
		}
		for (int i = 0; i < contentLength && in.read() != -1; i++) {
			// the body of the PUT is not used
		}
		String[] parts = requestLine.split(" ");
		String path = parts.length > 1 ? parts[1] : "/";
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		File file = mFeed;
		File other = new File(mFeed.getParentFile(), name);
		if (!name.isEmpty() && other.isFile()) {
			file = other;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		String type = file == mFeed ? "application/json" : "application/octet-stream";
		OutputStream out = s.getOutputStream();
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				break;
			}
			if (c != '\r') {
				buf.write(c);
			}
		}
		if (c == -1 && buf.size() == 0) {
			return null;
		}
		return buf.toString("US-ASCII");
	}

	public static void main(String[] args) throws Exception {
		FeedServer server = new FeedServer(new File(args[0]),
				args.length > 1 ? Integer.parseInt(args[1]) : 18765);
		System.out.println("Serving " + args[0] + " on http://127.0.0.1:" + server.getPort() + "/");
		server.start();
		server.mThread.join();
	}
}
