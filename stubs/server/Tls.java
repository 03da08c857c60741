// Part of the backend stand-in: its HTTPS side. A release build of the app sends its API requests to
// https://<api_server>/ once the SMS check has named the API server, so the stand-in answers the same routes on
// port 443 as well. Its certificate (tls.p12 beside this file, self-signed, for localhost and every name in the
// hosts file) was made with:
//   keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 36500 -storetype PKCS12
//     -dname "CN=localhost, O=Backend stand-in" -ext "SAN=dns:localhost,...,ip:127.0.0.1"
//     -keystore stubs/server/tls.p12 -storepass standin -keypass standin
// The device running the app trusts it through trustOnThisDevice(), as a certificate installed on a phone.
package server;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Tls {
    public static final int PORT = 443;
    private static final String KEY_STORE = "stubs/server/tls.p12";
    private static final char[] PASSWORD = "standin".toCharArray();

    static void listen(HttpHandler handler) throws IOException {
        try {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore(), PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            https.setExecutor(Executors.newFixedThreadPool(4));
            https.createContext("/", handler);
            https.start();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Makes HTTPS connections of this JVM trust the stand-in's certificate. */
    public static void trustOnThisDevice() {
        try {
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("the stand-in's certificate could not be read from " + KEY_STORE, e);
        }
    }

    private static KeyStore keyStore() throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            store.load(in, PASSWORD);
        }
        return store;
    }
}
