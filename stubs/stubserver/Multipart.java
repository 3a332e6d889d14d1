/*
 * Splits a multipart/form-data body on the boundary named in the Content-Type and accepts either
 * CRLF or bare LF line ends. Each part keeps only its name, filename and raw bytes, parts without
 * a name are dropped, and a missing boundary yields an empty list.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A minimal multipart/form-data reader. */
final class Multipart {

	static final class Part {
		String name;
		String filename;
		byte[] data;
	}

	private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"?)([^\";]+)\\1");
	private static final Pattern NAME = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

	static List<Part> parse(String contentType, byte[] body) {
		List<Part> parts = new ArrayList<Part>();
		Matcher m = BOUNDARY.matcher(contentType);
		if (!m.find()) {
			return parts;
		}
		byte[] delim = ("--" + m.group(2).trim()).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int headersStart = skipLineEnd(body, start);
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			int sepLen = 4;
			if (headersEnd < 0) {
				headersEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
				sepLen = 2;
			}
			if (headersEnd < 0) {
				break;
			}
			int next = indexOf(body, delim, headersEnd + sepLen);
			if (next < 0) {
				next = body.length;
			}
			int dataEnd = next;
			if (dataEnd >= 2 && body[dataEnd - 2] == '\r' && body[dataEnd - 1] == '\n') {
				dataEnd -= 2;
			} else if (dataEnd >= 1 && body[dataEnd - 1] == '\n') {
				dataEnd -= 1;
			}
			String head = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			Part part = new Part();
			for (String line : head.split("\r?\n")) {
				String lower = line.toLowerCase();
				if (lower.startsWith("content-disposition:")) {
					Matcher n = NAME.matcher(line);
					if (n.find()) {
						part.name = n.group(1);
					}
					Matcher f = FILENAME.matcher(line);
					if (f.find()) {
						part.filename = f.group(1);
					}
				}
			}
			part.data = Arrays.copyOfRange(body, Math.min(headersEnd + sepLen, dataEnd), dataEnd);
			if (part.name != null) {
				parts.add(part);
			}
			pos = next < body.length ? next : -1;
		}
		return parts;
	}

	private static int skipLineEnd(byte[] b, int i) {
		if (i < b.length && b[i] == '\r') {
			i++;
		}
		if (i < b.length && b[i] == '\n') {
			i++;
		}
		return i;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
