package com.fenvotia.sync;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The web service's stand-in (stubs/server/OrdsServer.java) as the tests see it: brought up
 * when it is not running, taken down for the case without it, and asked for what it holds.
 */
public final class OrdsStandIn {
    private static final String SA = "http://saivi-ws.example:8080/ords/apex_ws/tsa/sa";

    public static boolean isUp() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 8080), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void up() throws Exception {
        if (isUp())
            return;
        Process standIn = new ProcessBuilder("java", "stubs/server/OrdsServer.java")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/ords-standin.log"))).start();
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
        for (int i = 0; i < 300 && !isUp(); i++)
            Thread.sleep(100);
    }

    public static void down() throws Exception {
        ProcessHandle.allProcesses()
                .filter(p -> p.info().commandLine().orElse("").contains("OrdsServer"))
                .forEach(ProcessHandle::destroy);
        for (int i = 0; i < 100 && isUp(); i++)
            Thread.sleep(100);
    }

    /**
     * Stores a record as the app's upload does.
     */
    static void send(String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SA).openConnection();
        authorize(connection);
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        connection.getResponseCode();
    }

    private static void authorize(HttpURLConnection connection) {
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("BASIC_AUTH_USER:BASIC_AUTH_PASSWORD".getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The stored record as JSON text, or null when the stand-in does not hold it.
     */
    static String record(int id, String user) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SA + "?p_1=" + id + "&p_2=" + user).openConnection();
        authorize(connection);
        if (connection.getResponseCode() != 200)
            return null;
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
