package standins;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the session web server that "Send to web" uploads to (Settings: web server URI, user
 * and password): a small working replacement on the JDK's HTTP server at uri(). POST
 * {uri}/merge/animals keeps the animals of the ADI XML body, POST {uri}/merge/sessions adds each
 * session's animals to the session of that name, PUT {uri}/sessions replaces that session. Basic
 * authorisation must carry the user and password it was started with. It answers in the ads: reply
 * that http_functions.ProcessResponse reads.
 */
public final class WebServerStandIn extends StandInServer
{
    private static final String ADS = "http://animaldatainterface.org/Schema/2014/ADI";

    /** The requests it accepted, as "METHOD path". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Animals received: eid to visual tag. */
    public final Map<String, String> animals = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Sessions received: name to the eids of its animals. */
    public final Map<String, List<String>> sessions = Collections.synchronizedMap(new LinkedHashMap<>());

    public WebServerStandIn(String user, String password)
    {
        super(user, password);
    }

    /** What Settings' web server URI is set to. */
    public String uri()
    {
        return root() + "/ads";
    }

    @Override
    void handle(HttpExchange exchange, String body) throws Exception
    {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        boolean merge = request.equals("POST /ads/merge/sessions");
        if (!merge && !request.equals("PUT /ads/sessions") && !request.equals("POST /ads/merge/animals"))
        {
            reply(exchange, 404, "");
            return;
        }
        String login = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (!login.equals(exchange.getRequestHeaders().getFirst("Authorization")))
        {
            answer(exchange, "401", "Wrong user name or password");
            return;
        }
        Document adi;
        try
        {
            adi = parse(body);
        }
        catch (Exception e)
        {
            answer(exchange, "400", "Cannot read the ADI XML: " + e.getMessage());
            return;
        }
        if (request.endsWith("/animals"))
        {
            for (Element animal : all(adi, "animal"))
                if (animal.getParentNode().getParentNode() == adi.getDocumentElement())
                    animals.put(text(animal, "eid"), text(animal, "tag"));
        }
        else
            for (Element session : all(adi, "session"))
            {
                List<String> eids = merge ? new ArrayList<>(sessions.getOrDefault(text(session, "name"), List.of())) : new ArrayList<>();
                for (Element id : all(session, "animalId"))
                    if (!eids.contains(text(id, "eid")))
                        eids.add(text(id, "eid"));
                sessions.put(text(session, "name"), eids);
            }
        requests.add(request);
        reply(exchange, 200, "<ads:response xmlns:ads=\"" + ADS + "\"><ads:success>true</ads:success></ads:response>");
    }

    private static void answer(HttpExchange exchange, String code, String message) throws Exception
    {
        reply(exchange, 200, "<ads:response xmlns:ads=\"" + ADS + "\"><ads:success>false</ads:success><ads:returnCode>" + code
                + "</ads:returnCode><ads:returnMessage>" + escape(message) + "</ads:returnMessage></ads:response>");
    }
}
