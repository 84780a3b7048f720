package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The plumbing the stand-in servers share (WebServerStandIn, NaitStandIn, NlisStandIn): the JDK's
 * HTTP server bound to 127.0.0.1 on an ephemeral port, the login they were started with, and XML
 * reading with the JDK's DOM. It serves nothing itself.
 */
abstract class StandInServer
{
    protected final String user;
    protected final String password;
    private final HttpServer server;

    StandInServer(String user, String password)
    {
        this.user = user;
        this.password = password;
        try
        {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", exchange -> {
            try
            {
                handle(exchange, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            catch (Exception e)
            {
                reply(exchange, 500, String.valueOf(e));
            }
        });
        server.start();
    }

    /** Reads one request and answers it with reply. */
    abstract void handle(HttpExchange exchange, String body) throws Exception;

    /** http://127.0.0.1:port */
    protected String root()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void reply(HttpExchange exchange, int status, String text) throws IOException
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    static Document parse(String xml) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
    }

    /** The elements with this local name inside root (a Document or an Element), any namespace. */
    static List<Element> all(Object root, String localName)
    {
        NodeList nodes = root instanceof Document ? ((Document) root).getElementsByTagNameNS("*", localName)
                : ((Element) root).getElementsByTagNameNS("*", localName);
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++)
            elements.add((Element) nodes.item(i));
        return elements;
    }

    /** The trimmed text of the first element with this local name inside root; "" when there is none. */
    static String text(Object root, String localName)
    {
        List<Element> found = all(root, localName);
        return found.isEmpty() ? "" : found.get(0).getTextContent().trim();
    }

    static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
