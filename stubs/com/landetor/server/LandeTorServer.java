// Stand-in for the LandeTor server, started in-process at the manifest's landetor_server address.
// It prints and records each event it gets, answers serverTime from its clock, every receipt with
// state "rejected" (it verifies no purchase), the offers of its config whose finishedAt is ahead,
// and the first ad of its config. The config file is read anew for each request.
package com.landetor.server;

import android.content.Context;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LandeTorServer {
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Milliseconds that this server's clock runs ahead of the machine's. */
    public volatile long clockAhead;
    private final String url;
    private final File config;
    private final HttpServer http;

    public static LandeTorServer start(Context context, File config) throws Exception {
        String url = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("landetor_server");
        return new LandeTorServer(url, config);
    }

    private LandeTorServer(String url, File config) throws IOException {
        this.url = url;
        this.config = config;
        URL address = new URL(url);
        http = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        try {
            JSONObject settings = new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
            if (path.endsWith("/events")) {
                String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = events(new JSONObject(request), settings).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/ad")) {
                JSONArray ads = settings.optJSONArray("ads");
                if (ads != null && ads.length() > 0) {
                    JSONObject ad = ads.getJSONObject(0);
                    body = new JSONObject().put("camp", ad.getString("camp"))
                            .put("image", url + "files/" + ad.getString("image")).toString().getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.contains("/files/")) {
                File file = new File(config.getAbsoluteFile().getParentFile(), new File(path).getName());
                if (file.isFile())
                    body = Files.readAllBytes(file.toPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    private JSONObject events(JSONObject request, JSONObject settings) throws Exception {
        long now = System.currentTimeMillis() + clockAhead;
        JSONArray receipts = new JSONArray();
        JSONArray got = request.getJSONArray("events");
        for (int i = 0; i < got.length(); i++) {
            JSONObject event = got.getJSONObject(i);
            System.out.println("server <- " + request.getString("game") + " " + event);
            events.add(event);
            if (event.getString("event").equals("receipt"))
                receipts.put(new JSONObject().put("transactionId", event.getString("transactionId")).put("state", "rejected"));
        }
        JSONArray offers = new JSONArray();
        JSONArray listed = settings.optJSONArray("offers");
        for (int i = 0; listed != null && i < listed.length(); i++) {
            if (listed.getJSONObject(i).getLong("finishedAt") > now)
                offers.put(listed.getJSONObject(i));
        }
        return new JSONObject().put("serverTime", now).put("receipts", receipts).put("offers", offers);
    }
}
