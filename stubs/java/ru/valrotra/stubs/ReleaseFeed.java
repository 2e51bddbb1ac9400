/*
 * Stand-in for the release feed, not the real one: serves a folder over plain HTTP on
 * 127.0.0.1:8789 under /iris-chat/, a plain GET with 200 and "Range: bytes=a-b" with 206 and
 * "Content-Range: bytes a-b/size". ReleaseTool writes what it serves.
 * Run: ReleaseFeed <folder>
 */
package ru.valrotra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReleaseFeed {
    public static final int PORT = 8789;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d+)");

    /** One line a request: path, range and bytes sent; also printed. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final File folder;
    private final HttpServer http;

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "target/feed"));
    }

    public static ReleaseFeed start(File folder) throws IOException {
        return new ReleaseFeed(folder);
    }

    private ReleaseFeed(File folder) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/iris-chat/", this::serve);
        http.start();
        System.out.println("[feed] serving " + folder + " at http://127.0.0.1:" + PORT + "/iris-chat/");
    }

    public void stop() {
        http.stop(0);
    }

    /** Bytes of file bodies sent so far, manifests left out. */
    public long served() {
        long total = 0;
        for (String line : log) if (line.contains(".apk")) total += Long.parseLong(line.substring(line.lastIndexOf(' ') + 1));
        return total;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/iris-chat/".length());
        File file = new File(folder, new File(name).getName());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long size = file.length(), from = 0, to = size - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        int status = 200;
        if (matcher != null && matcher.matches()) {
            from = Long.parseLong(matcher.group(1));
            to = Math.min(size - 1, Long.parseLong(matcher.group(2)));
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        long length = to - from + 1;
        exchange.sendResponseHeaders(status, length);
        try (RandomAccessFile input = new RandomAccessFile(file, "r"); OutputStream output = exchange.getResponseBody()) {
            input.seek(from);
            byte[] buffer = new byte[16384];
            for (long left = length; left > 0; ) {
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, left));
                output.write(buffer, 0, read);
                left -= read;
            }
        }
        String line = "GET " + name + (status == 206 ? " bytes " + from + "-" + to : "") + " " + status + " " + length;
        log.add(line);
        System.out.println("[feed] " + line);
    }
}
