package standins;

/**
 * Starts the stand-in servers once for the test run (they live as long as it) and points the app
 * at them: NAIT and NLIS through the system properties that http_functions reads when it loads,
 * the web server through Settings (WEB.uri()). All three take the login USER / PASSWORD.
 */
public final class Servers
{
    public static final String USER = "farmer";
    public static final String PASSWORD = "s3cret";
    public static final WebServerStandIn WEB = new WebServerStandIn(USER, PASSWORD);
    public static final NaitStandIn NAIT = new NaitStandIn(USER, PASSWORD);
    public static final NlisStandIn NLIS = new NlisStandIn(USER, PASSWORD);

    static
    {
        System.setProperty("velvonor.nait.url", NAIT.url());
        System.setProperty("velvonor.nait.test.url", NAIT.url());
        System.setProperty("velvonor.nlis.url", NLIS.url());
        System.setProperty("velvonor.nlis.test.url", NLIS.url());
    }

    /** Forgets what the servers have received. */
    public static void clear()
    {
        WEB.requests.clear();
        WEB.animals.clear();
        WEB.sessions.clear();
        NAIT.movements.clear();
        NAIT.registered.clear();
        NLIS.accepted.clear();
    }
}
