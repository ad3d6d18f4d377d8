/*
 * Stand-in for the update server: over a folder of its own that may hold VBMAppCore.zip and
 * VBMAppContent.zip, it offers a part when its zip holds a newer version.txt than the app has,
 * and serves the zips, over HTTPS.
 */
package de.sytalin.basicapp.standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdateServer extends StandInServer {

    private final File folder;

    public UpdateServer(File folder) throws IOException {
        super(true);
        this.folder = folder;
    }

    @Override
    protected void handle(HttpExchange exchange, String path) throws IOException {
        if (path.equals("/de/update")) {
            Map<String, String> query = parameters(exchange);
            String part = "core".equals(query.get("updatetype")) ? "VBMAppCore" : "VBMAppContent";
            File zip = new File(folder, part + ".zip");
            boolean newer = zip.exists()
                    && Integer.parseInt(version(zip, part)) > Integer.parseInt(query.get("actualversion").trim());
            JsonObject answer = new JsonObject();
            answer.addProperty("update", newer);
            answer.addProperty("url", newer ? "https://" + authority() + "/" + zip.getName() : "");
            send(exchange, answer.toString());
        } else {
            File file = new File(folder, path.substring(1));
            if (file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        }
    }

    private static String version(File zip, String part) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry entry = zipFile.getEntry(part + "/version.txt");
            return new String(zipFile.getInputStream(entry).readAllBytes(), "UTF-8").trim();
        }
    }
}
