/*
 * Runs one web-server upload off the calling thread and reports the outcome through a callback.
 */
package velvonor.main;

public class http_sender extends Thread {

    public interface SenderCallback {
        public void done(boolean Success, String ErrorMessage);
    }
    private final SenderCallback m_callback;
    public http_sender(SenderCallback callback) {
        m_callback = callback;
    }
    /**
     * Stores the arguments, then starts the thread; a Thread can be started only once, so each
     * send needs a new instance.
     */
    public void doSend(String XML, String URI, String Resource, String User, String Password, boolean overwrite) {
        m_xml = XML;
        m_uri = URI;
        m_resource = Resource;
        m_user = User;
        m_password = Password;
        m_overwrite = overwrite;
        start();
    }
    private String m_xml;
    private String m_uri;
    private String m_resource;
    private String m_user;
    private String m_password;
    private boolean m_overwrite;

    @Override
    public void run() {
        // done runs on this worker thread, and on failure it passes the shared static error
        // message.
        if (!http_functions.SendToWebServer(m_uri, m_resource, m_user, m_password, m_xml, m_overwrite)) {
            m_callback.done(false, http_functions.m_LastErrorMessage);
        } else {
            m_callback.done(true, "");
        }
    }
}
