package standins;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for NAIT's SOAP service (http_functions.SendToNAIT; system properties velvonor.nait.url
 * and velvonor.nait.test.url): a small working replacement on the JDK's HTTP server at url(). It
 * checks the envelope's UserName and Password against those it was started with, reads each Animal
 * (SoapAction RegisterAnimals) or each Movement (SoapAction MovementUpload), keeps the valid ones
 * and answers success, or an ErrorCode/ErrorDesc pair naming the first record it refused, or a SOAP
 * fault for a wrong login.
 */
public final class NaitStandIn extends StandInServer
{
    private static final String NAIT = "http://AnimalTraceCSI.nait.co.nz/Schema/2011/11/";

    /** Movements accepted: "rfid sending>receiving DateSent|DateReceived date". */
    public final List<String> movements = Collections.synchronizedList(new ArrayList<>());
    /** Animals registered: "rfid at naitNumber animalType/productionType born dateOfBirth". */
    public final List<String> registered = Collections.synchronizedList(new ArrayList<>());

    public NaitStandIn(String user, String password)
    {
        super(user, password);
    }

    public String url()
    {
        return root() + "/External.svc";
    }

    @Override
    void handle(HttpExchange exchange, String body) throws Exception
    {
        String action = exchange.getRequestHeaders().getFirst("SoapAction");
        Document envelope = parse(body);
        boolean register = "RegisterAnimals".equals(action);
        if (!register && !"MovementUpload".equals(action))
            fault(exchange, "Unknown SoapAction " + action);
        else if (!user.equals(text(envelope, "UserName")) || !password.equals(text(envelope, "Password")))
            fault(exchange, "The user name or password is not valid");
        else
        {
            String error = "";
            List<Element> records = all(envelope, register ? "Animal" : "Movement");
            for (int i = 0; i < records.size(); i++)
            {
                Element r = records.get(i);
                String date = all(r, "DateSent").isEmpty() ? "DateReceived" : "DateSent";
                List<String> needed = register ? List.of("NAITRFID", "NAITNumberAtFirstRegistration", "AnimalType", "DateOfBirth")
                        : List.of("NAITRFID", "SendingNAITNumber", "ReceivingNAITNumber", date);
                String missing = needed.stream().filter(field -> text(r, field).isEmpty()).findFirst().orElse(null);
                if (missing != null)
                {
                    if (error.isEmpty())
                        error = "<Errors><Error><ErrorCode>MissingValue</ErrorCode><ErrorDesc>" + (register ? "Animal " : "Movement ") + (i + 1)
                                + " has no " + missing + "</ErrorDesc></Error></Errors>";
                }
                else if (register)
                    registered.add(text(r, "NAITRFID") + " at " + text(r, "NAITNumberAtFirstRegistration") + " " + text(r, "AnimalType")
                            + "/" + text(r, "ProductionType") + " born " + text(r, "DateOfBirth"));
                else
                    movements.add(text(r, "NAITRFID") + " " + text(r, "SendingNAITNumber") + ">" + text(r, "ReceivingNAITNumber")
                            + " " + date + " " + text(r, date));
            }
            reply(exchange, 200, envelope("<" + action + "Response xmlns=\"" + NAIT + "\">" + error + "</" + action + "Response>"));
        }
    }

    private static void fault(HttpExchange exchange, String reason) throws Exception
    {
        reply(exchange, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring xml:lang=\"en\">" + escape(reason) + "</faultstring></s:Fault>"));
    }

    private static String envelope(String body)
    {
        return "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }
}
