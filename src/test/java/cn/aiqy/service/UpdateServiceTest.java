/*
 * Runs UpdateService end to end against a JDK HTTP server on localhost. A 200 response must land
 * byte for byte in update.apk and open the installer, and a path the server does not serve must
 * start no activity. Host.run waits until the service stops itself, so the assertions run after
 * its thread has finished.
 */
package cn.aiqy.service;

import static org.junit.Assert.*;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import example.Host;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    @Test
    public void downloadsTheUpdateAndOpensTheInstaller() throws Exception {
        // Six bytes beginning with the ZIP signature. The service copies them without inspecting
        // the content.
        byte[] apk = {'P', 'K', 3, 4, 0, 42};
        // Port 0 lets the OS pick a free port, which is read back from getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowService service = Host.run(new Intent().putExtra("downloadUrl", url + "/app.apk"));
        assertTrue(service.isStoppedBySelf());
        Intent installer = service.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The authority uses the test app's package, cn.aiqy.nmsafety.
        assertEquals("content://cn.aiqy.nmsafety.fileprovider/update/update.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags());
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "update.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

        // No context is registered for /missing.apk, so the server answers 404. download then
        // throws, the error is logged, and nothing is started.
        assertNull(Host.run(new Intent().putExtra("downloadUrl", url + "/missing.apk")).getNextStartedActivity());
        server.stop(0);
    }
}
