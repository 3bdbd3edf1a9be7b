package com.alletro.antivpn.provider;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Requests go through the JVM's default proxy selector and SSL context. The JSON readers take the
 * first value for a key anywhere in the body, without parsing its structure.
 */
public final class HttpJsonUtil {

    private static final Pattern ASN = Pattern.compile("^\\s*(?:AS)?(\\d+)", Pattern.CASE_INSENSITIVE);

    private HttpJsonUtil() {
    }

    /** A status outside 2xx completes the future exceptionally with that status. */
    public static CompletableFuture<String> get(String url, int timeoutSeconds) {
        Duration timeout = Duration.ofSeconds(timeoutSeconds);
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(timeout).GET().build();
        return HttpClient.newBuilder().connectTimeout(timeout).build()
            .sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> {
                if (response.statusCode() / 100 != 2) {
                    throw new IllegalStateException("HTTP status " + response.statusCode());
                }
                return response.body();
            });
    }

    /** A quoted value unescaped, a bare number or boolean as its text, "" when the key is absent. */
    public static String jsonString(String body, String key) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\]\\s]+))")
            .matcher(body);
        if (!matcher.find()) return "";
        return matcher.group(1) != null ? unescape(matcher.group(1)) : matcher.group(2);
    }

    /** true, "true" and "yes" (proxycheck answers "yes" or "no") count as true. */
    public static boolean jsonBoolean(String body, String key) {
        String value = jsonString(body, key);
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
    }

    public static int jsonInt(String body, String key, int defaultValue) {
        try {
            return Integer.parseInt(jsonString(body, key));
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public static String normalizeCountry(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    /** "AS15169 Google LLC", "AS15169" and "15169" all give "AS15169"; "" when there is no number. */
    public static String normalizeAsn(String value) {
        Matcher matcher = ASN.matcher(value == null ? "" : value);
        return matcher.find() ? "AS" + matcher.group(1) : "";
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\' || i + 1 == text.length()) {
                out.append(c);
                continue;
            }
            char next = text.charAt(++i);
            switch (next) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'u' -> {
                    out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                    i += 4;
                }
                default -> out.append(next);
            }
        }
        return out.toString();
    }
}
