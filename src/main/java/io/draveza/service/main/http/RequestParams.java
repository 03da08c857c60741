package io.draveza.service.main.http;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Text and file fields of a form, sent as one multipart/form-data body.
 */
public class RequestParams {

    private final LinkedHashMap<String, String> texts = new LinkedHashMap<>();
    private final LinkedHashMap<String, File> files = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> fileContentTypes = new LinkedHashMap<>();

    public void put(String key, String value) {
        texts.put(key, value);
    }

    public void put(String key, File file) {
        put(key, file, "application/octet-stream");
    }

    public void put(String key, File file, String contentType) {
        files.put(key, file);
        fileContentTypes.put(key, contentType);
    }

    public File getFile(String key) {
        return files.get(key);
    }

    /**
     * Reads the files now, so they must still exist.
     */
    public HttpEntity getEntity() throws IOException {
        String boundary = UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();

        for (Map.Entry<String, String> text : texts.entrySet()) {
            writeAscii(body, "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + text.getKey() + "\"\r\n"
                    + "Content-Type: text/plain; charset=UTF-8\r\n\r\n");
            body.write(text.getValue().getBytes("UTF-8"));
            writeAscii(body, "\r\n");
        }

        for (Map.Entry<String, File> file : files.entrySet()) {
            writeAscii(body, "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\"" + file.getValue().getName() + "\"\r\n"
                    + "Content-Type: " + fileContentTypes.get(file.getKey()) + "\r\n\r\n");
            InputStream in = new FileInputStream(file.getValue());
            try {
                byte[] buffer = new byte[4096];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    body.write(buffer, 0, length);
                }
            } finally {
                in.close();
            }
            writeAscii(body, "\r\n");
        }
        writeAscii(body, "--" + boundary + "--\r\n");

        ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
        entity.setContentType("multipart/form-data; boundary=" + boundary);
        return entity;
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes("US-ASCII"));
    }
}
