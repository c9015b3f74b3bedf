/*
 * Stand-in for the host platform: the temp-file cache. It keeps a file's bytes for the given
 * seconds under a relative url holding "configKey"; reading it after that fails.
 */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TempFileCache {

    private static final Pattern ID = Pattern.compile("[?&]id=([0-9a-f]+)");
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            String id = UUID.randomUUID().toString().replace("-", "");
            files.put(id, new Object[]{bytes.toByteArray(), System.currentTimeMillis() + timeoutSeconds * 1000L});
            return "tempfile/download.do?configKey=tempfile&id=" + id + "&name=" + URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String url) {
        Matcher id = ID.matcher(url);
        Object[] file = id.find() ? files.get(id.group(1)) : null;
        if (file == null || System.currentTimeMillis() >= (Long) file[1]) {
            throw new IllegalStateException("temp file expired: " + url);
        }
        return new ByteArrayInputStream((byte[]) file[0]);
    }
}
