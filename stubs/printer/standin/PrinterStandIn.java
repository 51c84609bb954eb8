/*
 * Stand-in of a LAN ESC/POS receipt printer, for local runs and tests: a TCP listener on a
 * loopback address (on Linux every 127.x.y.z is loopback, so several can run side by side).
 * Each connection that sends bytes is one print job: the bytes are saved as job-<n>.bin in the
 * output folder and the ticket's text lines are printed to stdout. A connection that closes
 * without sending anything (the app's network scan) is not a job.
 *
 * Start by hand (Java 17, single-file source launch, JDK only):
 *     java stubs/printer/standin/PrinterStandIn.java [host] [port] [outDir]
 * Defaults: 127.0.0.2, 9100, target/printer-jobs. Runs until killed.
 * Tests call PrinterStandIn.start(host, port, outDir) and stop() in-process.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PrinterStandIn {
    /** Received jobs (non-empty connections), in arrival order. */
    public final List<byte[]> jobs = new CopyOnWriteArrayList<>();

    private static final Charset GBK = Charset.forName("GBK");
    private final ServerSocket server;
    private final Path outDir;
    private final List<Socket> open = new CopyOnWriteArrayList<>();
    private volatile boolean stopped;
    private Thread acceptor;

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.2";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9100;
        Path out = Path.of(args.length > 2 ? args[2] : "target/printer-jobs");
        start(host, port, out);
        System.out.println("PrinterStandIn listening on " + host + ":" + port + " (jobs -> " + out + ")");
        Thread.currentThread().join();
    }

    private PrinterStandIn(String host, int port, Path outDir) throws IOException {
        this.outDir = outDir;
        Files.createDirectories(outDir);
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
    }

    public static PrinterStandIn start(String host, int port, Path outDir) {
        try {
            PrinterStandIn p = new PrinterStandIn(host, port, outDir);
            p.acceptor = daemon(p::acceptLoop, "printer-accept-" + host + ":" + port);
            return p;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        stopped = true;
        try { server.close(); } catch (IOException ignored) { }
        for (Socket s : open) try { s.close(); } catch (IOException ignored) { }
        // The socket is only really released once the blocked accept() has returned, so wait a
        // little for it: a test may bind the same address again right after stop().
        try { acceptor.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** Waits until at least count jobs have arrived; false on timeout. */
    public boolean awaitJobs(int count, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (jobs) {
            for (long left = timeoutMs; jobs.size() < count; left = end - System.currentTimeMillis()) {
                if (left <= 0) return false;
                try {
                    jobs.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return true;
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket s = server.accept();
                daemon(() -> receive(s), "printer-job");
            } catch (IOException e) {
                if (!stopped) System.out.println("accept failed: " + e);
            }
        }
    }

    private void receive(Socket s) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        open.add(s);
        try (s; InputStream in = s.getInputStream()) {
            s.setSoTimeout(10_000);
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; ) buf.write(chunk, 0, n);
        } catch (SocketTimeoutException e) {
            // an idle peer ends the job
        } catch (IOException e) {
            if (!stopped) System.out.println("read failed: " + e);
        } finally {
            open.remove(s);
        }
        if (buf.size() == 0 || stopped) return;
        byte[] job = buf.toByteArray();
        synchronized (jobs) {
            int n = jobs.size() + 1;
            try {
                Files.write(outDir.resolve("job-" + n + ".bin"), job);
            } catch (IOException e) {
                System.out.println("could not save job " + n + ": " + e);
            }
            jobs.add(job);
            System.out.println("=== job " + n + " (" + job.length + " bytes) ===\n" + text(job) + "\n=== end of job " + n + " ===");
            jobs.notifyAll();
        }
    }

    /** The ticket's text lines (GBK), commands skipped, with cut and raster marker lines. */
    public static String text(byte[] b) {
        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int rows = 0;
        for (int i = 0; i < b.length; ) {
            int c = b[i] & 0xFF, cmd = i + 1 < b.length ? b[i + 1] & 0xFF : -1;
            if (c == 0x1D && cmd == 0x76) { // GS v 0 m xL xH yL yH, then xBytes * yRows of raster data
                if (i + 7 >= b.length) break;
                int xBytes = (b[i + 4] & 0xFF) + 256 * (b[i + 5] & 0xFF);
                int yRows = (b[i + 6] & 0xFF) + 256 * (b[i + 7] & 0xFF);
                i += 8 + xBytes * yRows;
                rows += yRows;
                continue;
            }
            if (rows > 0 && (c == 0x0A || (c == 0x1D && cmd == 0x56) || (c >= 0x20 && c != 0x7F))) {
                lines.add("[raster image: " + rows + " rows]");
                rows = 0;
            }
            if (c == 0x1B) { // ESC @ takes no argument; ESC t/a/E (and unknown ones) are taken as one argument byte
                i += cmd == 0x40 ? 2 : 3;
            } else if (c == 0x1D) { // GS ! n, GS V m (GS V 65/66 carry one more byte)
                if (cmd == 0x56) {
                    flush(line, lines, false);
                    lines.add("--- cut ---");
                    int m = i + 2 < b.length ? b[i + 2] & 0xFF : 0;
                    i += m == 65 || m == 66 ? 4 : 3;
                } else {
                    i += 3;
                }
            } else if (c == 0x1C) { // FS & / FS . (Chinese mode on/off)
                i += 2;
            } else if (c == 0x0A) {
                flush(line, lines, true);
                i++;
            } else {
                if (c >= 0x20 || c == 0x09) line.write(c);
                i++;
            }
        }
        if (rows > 0) lines.add("[raster image: " + rows + " rows]");
        flush(line, lines, false);
        return String.join("\n", lines);
    }

    private static void flush(ByteArrayOutputStream line, List<String> lines, boolean evenIfEmpty) {
        if (line.size() > 0 || evenIfEmpty) lines.add(new String(line.toByteArray(), GBK));
        line.reset();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }
}
