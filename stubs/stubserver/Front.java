package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;

/**
 * The public port. A request target with characters not legal there (raw Chinese text, spaces,
 * a bare '%') is rejected by the JDK HttpServer with 400; this front reads each request head,
 * percent-encodes what is not legal in a request target, asks for Connection: close, and passes
 * the bytes on to the HttpServer listening on an internal port.
 */
final class Front {

	private final ServerSocket socket;
	private final int backPort;
	private final ExecutorService pool;

	Front(String host, int port, int backPort, ExecutorService pool) throws IOException {
		this.socket = new ServerSocket(port, 50, InetAddress.getByName(host));
		this.backPort = backPort;
		this.pool = pool;
		pool.execute(this::acceptLoop);
	}

	int port() {
		return socket.getLocalPort();
	}

	void close() {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}

	private void acceptLoop() {
		while (!socket.isClosed()) {
			try {
				Socket client = socket.accept();
				pool.execute(() -> serve(client));
			} catch (IOException e) {
				if (!socket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private void serve(Socket client) {
		try (Socket c = client; Socket back = new Socket(InetAddress.getLoopbackAddress(), backPort)) {
			// a client that opens a connection and sends nothing does not hold a thread for ever
			c.setSoTimeout(120000);
			InputStream in = new BufferedInputStream(c.getInputStream());
			byte[] head = readHead(in);
			if (head == null) {
				return;
			}
			OutputStream toBack = back.getOutputStream();
			toBack.write(fixHead(head));
			toBack.flush();
			// the request body (if any) goes on as it comes; the reply comes back until the server closes
			pool.execute(() -> pump(in, toBack));
			InputStream fromBack = back.getInputStream();
			OutputStream toClient = c.getOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = fromBack.read(buf)) > 0) {
				toClient.write(buf, 0, n);
				toClient.flush();
			}
		} catch (IOException ignored) {
			// the client or the server went away
		}
	}

	private static void pump(InputStream in, OutputStream out) {
		byte[] buf = new byte[8192];
		int n;
		try {
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (SocketException ignored) {
		} catch (IOException ignored) {
		}
	}

	/** The request line and headers up to the blank line, or null when the client closed first. */
	private static byte[] readHead(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		int prev1 = -1;
		int prev2 = -1;
		int prev3 = -1;
		while ((b = in.read()) >= 0) {
			out.write(b);
			if (b == '\n' && (prev1 == '\n' || (prev1 == '\r' && prev2 == '\n') || (prev1 == '\r' && prev2 == '\n' && prev3 == '\r'))) {
				return out.toByteArray();
			}
			prev3 = prev2;
			prev2 = prev1;
			prev1 = b;
			if (out.size() > 256 * 1024) {
				throw new IOException("request head too long");
			}
		}
		return out.size() == 0 ? null : out.toByteArray();
	}

	/** Encodes the request target of the first line; replaces any Connection header with close. */
	static byte[] fixHead(byte[] head) {
		String text = new String(head, StandardCharsets.ISO_8859_1);
		int eol = text.indexOf('\n');
		String line = (eol < 0 ? text : text.substring(0, eol)).replace("\r", "");
		String rest = eol < 0 ? "" : text.substring(eol + 1);
		int first = line.indexOf(' ');
		int last = line.lastIndexOf(' ');
		if (first > 0 && last > first && line.substring(last + 1).startsWith("HTTP/")) {
			line = line.substring(0, first + 1) + encodeTarget(line.substring(first + 1, last)) + line.substring(last);
		}
		StringBuilder out = new StringBuilder(line).append("\r\n");
		for (String h : rest.split("\r?\n", -1)) {
			if (h.isEmpty()) {
				continue;
			}
			String lower = h.toLowerCase();
			if (!lower.startsWith("connection:") && !lower.startsWith("keep-alive:")) {
				out.append(h).append("\r\n");
			}
		}
		out.append("Connection: close\r\n\r\n");
		return out.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String encodeTarget(String target) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < target.length(); i++) {
			char c = target.charAt(i);
			boolean escape = c == '%' && i + 2 < target.length() && isHex(target.charAt(i + 1)) && isHex(target.charAt(i + 2));
			if (c > 0x20 && c < 0x7f && " \"#<>\\^`{|}".indexOf(c) < 0 && (c != '%' || escape)) {
				sb.append(c);
			} else {
				sb.append('%').append(Character.toUpperCase(Character.forDigit((c >> 4) & 0xf, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
			}
		}
		return sb.toString();
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}
}
