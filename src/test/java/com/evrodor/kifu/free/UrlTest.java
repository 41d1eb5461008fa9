/*
 * Runs a local HTTP server and drives the app's web-load dialog against it, checking that a record
 * loads, that a page without a record or an unreachable address leaves the loaded record in place
 * with a toast, and that only the address that loaded a record is kept in a history that outlives
 * a restart. The server binds port 0, so the system picks a free port, which is read back to build
 * the base URL.
 */
package com.evrodor.kifu.free;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class UrlTest extends AppTestBase {

    static HttpServer serve() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Only paths ending in .kif get the sample record, encoded as Shift_JIS; any other
            // path gets an HTML page, which the app answers with its no-record toast.
            byte[] body = ex.getRequestURI().getPath().endsWith(".kif")
                    ? SAMPLE.getBytes("Shift_JIS") : "<html>no record</html>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        return server;
    }

    ListView history() {
        menu(R.string.menu_web);
        return (ListView) dialog().findViewById(R.id.url_list_view);
    }

    @Test
    public void recordLoadsFromAUrlAndTheHistoryIsKept() throws Exception {
        HttpServer server = serve();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            start(null);
            history();
            type(R.id.url_edit, base + "/a.kif");
            ok();
            waitFor(() -> "Alice".equals(a.kifu.sente_name));

            history();
            type(R.id.url_edit, base + "/page.html");
            ok();
            waitFor(() -> "No record found.".equals(ShadowToast.getTextOfLatestToast()));
            history();
            // Nothing listens on port 1 here, so the read fails and the record loaded earlier must
            // stay.
            type(R.id.url_edit, "http://127.0.0.1:1/b.kif");
            ok();
            waitFor(() -> "Can not read the URL.".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("Alice", a.kifu.sente_name);

            start(null);                                // the history survives a restart
            // Overwriting the name lets the wait below see the reload from the history entry, not
            // the state left from before the restart.
            a.kifu.sente_name = "nobody";
            ListView list = history();
            assertEquals(1, list.getCount());
            assertEquals(base + "/a.kif", list.getItemAtPosition(0));
            listClick(list, 0);
            waitFor(() -> "Alice".equals(a.kifu.sente_name));
            list = history();
            assertEquals(1, list.getCount());
            // The long click asks for confirmation, and ok removes the entry, which the same list
            // object then shows as a count of zero.
            listLongClick(list, 0);
            ok();
            assertEquals(0, list.getCount());
        } finally {
            server.stop(0);
        }
    }
}
