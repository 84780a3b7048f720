package standins;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Stand-in for NLIS's upload service (http_functions.SendToNLIS; system properties velvonor.nlis.url
 * and velvonor.nlis.test.url): a small working replacement on the JDK's HTTP server at url(). It
 * takes the xml part of the multipart POST, checks the originator user and password against those it
 * was started with, reads the P2P or 3rd-party transfer (a PIC each side, rfids as "982 000123456789")
 * or the mob message (PICs, species, head count), keeps what it accepted and answers nlis:status
 * Success, or Failure with the message-no and text of the first fault.
 */
public final class NlisStandIn extends StandInServer
{
    /** What it accepted: "message rfid from>to" for each transferred rfid, "message head SPECIES from>to" for a mob. */
    public final List<String> accepted = Collections.synchronizedList(new ArrayList<>());

    public NlisStandIn(String user, String password)
    {
        super(user, password);
    }

    public String url()
    {
        return root() + "/soap/upload.aspx";
    }

    @Override
    void handle(HttpExchange exchange, String body) throws Exception
    {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String xml = "";
        // Each part: headers, a blank line, the content; the Content-Disposition may lack "; " before filename.
        for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9))))
            if (part.contains("name=\"xml\"") && part.contains("\r\n\r\n"))
                xml = part.substring(part.indexOf("\r\n\r\n") + 4).trim();
        Document envelope = parse(xml);
        String[] fault = null; // message-no, text
        if (!user.equals(text(envelope, "user")) || !password.equals(text(envelope, "password")))
            fault = new String[] {"1", "The user name or password is not valid"};
        Element message = (Element) all(envelope, "Body").get(0).getElementsByTagName("*").item(0);
        String name = message.getLocalName();
        boolean mob = name.startsWith("MobBasedMovement");
        String from = text(message, mob ? "from-pic" : "pic");
        String to = text(message, mob ? "to-pic" : "buyer-pic");
        if (fault == null && (from.isEmpty() || to.isEmpty()))
            fault = new String[] {"2", "The " + (from.isEmpty() ? "from" : "to") + " PIC is empty"};
        if (fault == null && mob)
        {
            String head = text(message, "num-head");
            if (!head.matches("[1-9][0-9]*") || text(message, "species").isEmpty())
                fault = new String[] {"4", "The mob needs a species and a head count above 0, not '" + head + "'"};
            else
                accepted.add(name + " " + head + " " + text(message, "species") + " " + from + ">" + to);
        }
        else if (fault == null)
            for (Element rfid : all(message, "rfid"))
                if (rfid.getTextContent().matches("[0-9]{3} [0-9]{12}"))
                    accepted.add(name + " " + rfid.getTextContent() + " " + from + ">" + to);
                else if (fault == null)
                    fault = new String[] {"3", "The rfid '" + rfid.getTextContent() + "' is malformed"};
        String status = fault == null ? "<nlis:status>Success</nlis:status>" : "<nlis:status>Failure</nlis:status><nlis:message-grp><nlis:message-no>"
                + fault[0] + "</nlis:message-no><nlis:text>" + escape(fault[1]) + "</nlis:text></nlis:message-grp>";
        reply(exchange, 200, "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:nlis=\"http://www.nlis.com.au/soap/ver2.0/nlis-soap.xsd\">"
                + "<SOAP-ENV:Body><nlis:response>" + status + "</nlis:response></SOAP-ENV:Body></SOAP-ENV:Envelope>");
    }
}
