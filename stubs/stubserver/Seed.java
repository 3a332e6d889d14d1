package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Reads the seed file: system property stubserver.seed (a path), else stubs/seed.json relative to
 * the working directory, else seed.json on the class path. A text value "now", "now-30d" or
 * "now+2h" becomes that time ("yyyy-MM-dd HH:mm:ss"), so dates stay relative to the start.
 */
final class Seed {

	private static final Pattern RELATIVE = Pattern.compile("now(?:([+-]\\d+)([dhm]))?");

	static JsonObject load() throws IOException {
		String text;
		File f = new File(System.getProperty("stubserver.seed", "stubs/seed.json"));
		if (f.isFile()) {
			text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} else {
			InputStream in = Seed.class.getResourceAsStream("/seed.json");
			if (in == null) {
				in = Seed.class.getResourceAsStream("/stubs/seed.json");
			}
			if (in == null) {
				throw new IOException("seed file not found: " + f.getAbsolutePath());
			}
			text = new String(StubServer.readAll(in), StandardCharsets.UTF_8);
		}
		JsonElement root = JsonParser.parseString(text);
		return resolve(root).getAsJsonObject();
	}

	/** Folder of the placeholder files served at /files/ (system property stubserver.files). */
	static File filesDir() {
		return new File(System.getProperty("stubserver.files", "stubs/files"));
	}

	private static JsonElement resolve(JsonElement e) {
		if (e.isJsonObject()) {
			JsonObject o = e.getAsJsonObject();
			for (Map.Entry<String, JsonElement> en : o.entrySet()) {
				en.setValue(resolve(en.getValue()));
			}
		} else if (e.isJsonArray()) {
			JsonArray a = e.getAsJsonArray();
			for (int i = 0; i < a.size(); i++) {
				a.set(i, resolve(a.get(i)));
			}
		} else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
			Matcher m = RELATIVE.matcher(e.getAsString());
			if (m.matches()) {
				LocalDateTime t = LocalDateTime.now().withNano(0);
				if (m.group(1) != null) {
					long n = Long.parseLong(m.group(1));
					t = "d".equals(m.group(2)) ? t.plusDays(n) : "h".equals(m.group(2)) ? t.plusHours(n) : t.plusMinutes(n);
				}
				return new JsonPrimitive(Store.format(t));
			}
		}
		return e;
	}
}
