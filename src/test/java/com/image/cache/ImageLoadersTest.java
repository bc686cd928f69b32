/*
 * Checks under Robolectric that ImageLoaders.Builder puts a decoded bitmap into an ImageView,
 * first for an HTTP URL and then for a local file path. A 7 by 5 PNG is encoded in memory, served
 * by a JDK HttpServer on a loopback port, and then written to a temp file. Each load is started
 * with execute(), and assertLoaded waits for the bitmap and checks its size.
 */
package com.image.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.image.cache.request.ImageLoaders;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * An ImageView gets a picture served over HTTP, through the dispatcher and the request queue, and
 * one from a local file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImageLoadersTest {
    @Test
    public void loadsServedPngIntoImageView() throws Exception {
        // The 7 by 5 size is what assertLoaded checks, to show that these served bytes were the
        // ones decoded.
        BufferedImage picture = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(3, 2, 0xff0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        final byte[] body = png.toByteArray();

        // Port 0 lets the system pick a free port, which is read back below through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                // The exact body length goes out as Content-Length, so the client reads exactly
                // these bytes.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png";
            ImageView imageView = new ImageView(RuntimeEnvironment.getApplication());

            new ImageLoaders.Builder().url(url).target(imageView).setCacheEnabled(true).execute();
            assertLoaded(imageView);

            // A local file goes to the disk handler.
            File file = File.createTempFile("icon", ".png");
            file.deleteOnExit();
            Files.write(file.toPath(), body);
            ImageView fromFile = new ImageView(RuntimeEnvironment.getApplication());
            new ImageLoaders.Builder().url(file.getPath()).target(fromFile).execute();
            assertLoaded(fromFile);
        } finally {
            // stop(0) closes the server without waiting, and it runs even when an assertion above
            // failed.
            server.stop(0);
        }
    }

    /**
     * Polls for up to 10 seconds, idling the main looper every 20 ms so that work posted to the
     * main thread can reach the view. If no BitmapDrawable appears in time, the first assertTrue
     * fails.
     */
    private static void assertLoaded(ImageView imageView) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!(imageView.getDrawable() instanceof BitmapDrawable)
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertTrue(imageView.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        assertEquals(7, bitmap.getWidth());
        assertEquals(5, bitmap.getHeight());
    }
}
