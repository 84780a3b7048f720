/*
 * Builds NLIS SOAP messages for livestock transfers and sends them on a background thread,
 * reporting the outcome through SenderCallback. A caller sets the user name and password, then
 * calls doSendTransfer or doSend3rdPartyTransfer. Those methods store the transfer details in
 * fields and start the thread. run stamps the current date and time and picks the plain or
 * third-party path from the type given to the constructor. Each path fills one of the four
 * templates through doReplace, which reads every stored field, and hands the XML to
 * http_functions.SendToNLIS. Cattle get only the tag transfer. Other species get a mob movement
 * message, preceded by the tag transfer when any tag is non-blank.
 */
package velvonor.main;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Extends Thread, so each instance can send only once: a second doSend call on the same object
 * calls start again, which Thread rejects with IllegalThreadStateException.
 */
public class nlis_sender extends Thread {

    // SOAP templates
    private static final String TRANSFER_XML = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"    xmlns:nlis=\"http://www.nlis.com.au/soap/ver2.0/nlis-soap.xsd\">   <SOAP-ENV:Header>     <nlis:originator-grp>        <nlis:user>{USER_NAME}</nlis:user>        <nlis:password>{PASSWORD}</nlis:password>        <nlis:email>{EMAIL}</nlis:email>     </nlis:originator-grp>     <nlis:create-date>{CREATE_DATE}</nlis:create-date>     <nlis:create-time>{CREATE_TIME}</nlis:create-time>   </SOAP-ENV:Header>   <SOAP-ENV:Body>     <nlis:P2PTransfer>       <nlis:transaction-name>{TRANS_NAME}</nlis:transaction-name>       <nlis:transfer-date>{TRANSFER_DATE}</nlis:transfer-date>       <nlis:buyer-pic>{TO_NUMBER}</nlis:buyer-pic>       <nlis:free-text>{FREE_TEXT}</nlis:free-text>       <nlis:nvd-grp>         <nlis:nvd-serial-no>{NVD_SERIAL}</nlis:nvd-serial-no>         <nlis:pic>{FROM_NUMBER}</nlis:pic>         <nlis:tag-list-grp>           {ANIMALS}         </nlis:tag-list-grp>       </nlis:nvd-grp>     </nlis:P2PTransfer>   </SOAP-ENV:Body></SOAP-ENV:Envelope>";

    /**
     * Same transfer under TPartyP2PTransfer, plus the authoriser level and names and a disclaimer
     * flag fixed at 1.
     */
    private static final String TRANSFER_3RD_PARTY_XML = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"\txmlns:nlis=\"http://www.nlis.com.au/soap/ver2.0/nlis-soap.xsd\">\t<SOAP-ENV:Header>\t\t<nlis:originator-grp>\t\t\t<nlis:user>{USER_NAME}</nlis:user>\t\t\t<nlis:password>{PASSWORD}</nlis:password>\t\t\t<nlis:email>{EMAIL}</nlis:email>\t\t</nlis:originator-grp>\t\t<nlis:create-date>{CREATE_DATE}</nlis:create-date>\t\t<nlis:create-time>{CREATE_TIME}</nlis:create-time>\t</SOAP-ENV:Header>\t<SOAP-ENV:Body>\t\t<nlis:TPartyP2PTransfer>\t\t\t<nlis:transaction-name>{TRANS_NAME}</nlis:transaction-name>\t\t\t<nlis:transfer-date>{TRANSFER_DATE}</nlis:transfer-date>\t\t\t<nlis:buyer-pic>{TO_NUMBER}</nlis:buyer-pic>\t\t\t<nlis:free-text>{FREE_TEXT}</nlis:free-text>\t\t\t<nlis:nvd-grp>\t\t\t\t<nlis:nvd-serial-no>{NVD_SERIAL}</nlis:nvd-serial-no>\t\t\t\t<nlis:pic>{FROM_NUMBER}</nlis:pic>\t\t\t\t<nlis:tag-list-grp>           \t\t{ANIMALS}\t\t\t\t</nlis:tag-list-grp>\t\t\t\t<nlis:authorisation-level>{AUTH_LEVEL}</nlis:authorisation-level>\t\t\t\t<nlis:authoriser-firstname>{AUTH_FIRST}</nlis:authoriser-firstname>\t\t\t\t<nlis:authoriser-lastname>{AUTH_LAST}</nlis:authoriser-lastname>\t\t\t\t<nlis:disclaimer-accepted>1</nlis:disclaimer-accepted>\t\t\t</nlis:nvd-grp>\t\t</nlis:TPartyP2PTransfer>\t</SOAP-ENV:Body></SOAP-ENV:Envelope>";

    /**
     * Mob movement without tags. It carries species, head count, the eight-character
     * {MOB_TRANSFER_DATE} and the bred-on-vendor answer with an optional time-since-purchase code.
     */
    private static final String MOB_TRANSFER_IN = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:nlis=\"http://www.nlis.com.au/soap/ver2.0/nlis-soap.xsd\">  <SOAP-ENV:Header>    <nlis:originator-grp>      <nlis:user>{USER_NAME}</nlis:user>      <nlis:password>{PASSWORD}</nlis:password>      <nlis:email>{EMAIL}</nlis:email>    </nlis:originator-grp>    <nlis:create-date>{CREATE_DATE}</nlis:create-date>    <nlis:create-time>{CREATE_TIME}</nlis:create-time>  </SOAP-ENV:Header>  <SOAP-ENV:Body>    <nlis:MobBasedMovementOntoPIC>      <nlis:MobBasedMovementOntoPIC-upload-grp>        <nlis:species>{SPECIES}</nlis:species>        <nlis:transfer-date>{MOB_TRANSFER_DATE}</nlis:transfer-date>        <nlis:from-pic>{FROM_NUMBER}</nlis:from-pic>        <nlis:num-head>{TOTAL_HEAD}</nlis:num-head>        <nlis:to-pic>{TO_NUMBER}</nlis:to-pic>        <nlis:nvd>{NVD_SERIAL}</nlis:nvd>        <nlis:bred-on-vendor-pic>          <nlis:answer>{BRED_ON_VENDOR}</nlis:answer>          <nlis:time-since-purchase>{TIME_SINCE_PURCHASE}</nlis:time-since-purchase>        </nlis:bred-on-vendor-pic>      </nlis:MobBasedMovementOntoPIC-upload-grp>    </nlis:MobBasedMovementOntoPIC>  </SOAP-ENV:Body></SOAP-ENV:Envelope>";

    /**
     * Mob movement for the third-party path. It puts the same movement fields in Movement-Info and
     * adds an Authority-Info block holding the authoriser details.
     */
    private static final String MOB_TRANSFER_NON_WRITTEN_AUTH = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"\txmlns:nlis=\"http://www.nlis.com.au/soap/ver2.0/nlis-soap.xsd\">\t<SOAP-ENV:Header>\t\t<nlis:originator-grp>\t\t\t<nlis:user>{USER_NAME}</nlis:user>\t\t\t<nlis:password>{PASSWORD}</nlis:password>\t\t\t<nlis:email>{EMAIL}</nlis:email>\t\t</nlis:originator-grp>\t\t<nlis:create-date>{CREATE_DATE}</nlis:create-date>\t\t<nlis:create-time>{CREATE_TIME}</nlis:create-time>\t</SOAP-ENV:Header>\t<SOAP-ENV:Body><nlis:MobBasedMovementNonWrittenAuthority><nlis:MobBasedMovementNonWrittenAuthority-upload-grp><nlis:Movement-Info><nlis:species>{SPECIES}</nlis:species><nlis:transfer-date>{MOB_TRANSFER_DATE}</nlis:transfer-date><nlis:from-pic>{FROM_NUMBER}</nlis:from-pic><nlis:num-head>{TOTAL_HEAD}</nlis:num-head><nlis:to-pic>{TO_NUMBER}</nlis:to-pic><nlis:nvd>{NVD_SERIAL}</nlis:nvd><nlis:bred-on-vendor-pic><nlis:answer>{BRED_ON_VENDOR}</nlis:answer><nlis:time-since-purchase>{TIME_SINCE_PURCHASE}</nlis:time-since-purchase></nlis:bred-on-vendor-pic></nlis:Movement-Info><nlis:Authority-Info><nlis:authorisation-level>{AUTH_LEVEL}</nlis:authorisation-level><nlis:authoriser-firstname>{AUTH_FIRST}</nlis:authoriser-firstname><nlis:authoriser-lastname>{AUTH_LAST}</nlis:authoriser-lastname><nlis:disclaimer-accepted>1</nlis:disclaimer-accepted></nlis:Authority-Info></nlis:MobBasedMovementNonWrittenAuthority-upload-grp></nlis:MobBasedMovementNonWrittenAuthority></SOAP-ENV:Body></SOAP-ENV:Envelope>";

    /**
     * One rfid element per tag; getTags joins these with no separator between them.
     */
    private static final String TAGS = "<nlis:rfid>{TAG}</nlis:rfid>";

    // Transfer
    private String m_from = "";
    private String m_to = "";
    private String m_sent = "";
    /**
     * Set by the doSend methods to the first eight characters of m_sent.
     */
    private String m_mobTransferDate;
    private String m_nvdNumber;
    /**
     * Must be non-null before the thread runs, since getTags walks this list on every path, cattle
     * included.
     */
    private ArrayList<String> m_tags = null;
    /**
     * Authoriser details. These stay empty on the plain path, whose templates have no slots for
     * them.
     */
    private String m_level = "";
    private String m_first = "";
    private String m_last = "";
    /**
     * Chosen at construction; run acts only on "Transfer" and "3rdPartyTransfer".
     */
    private String m_type = "";
    private String m_species;
    /**
     * Holds "Y" or "N" for the bred-on-vendor answer.
     */
    private String m_bredOnVendor;
    /**
     * One of the codes A to D, or empty when the purchase label matched none of them.
     */
    private String m_timeSincePurchase;

    /**
     * Must be non-null: doReplace calls toString on it for every template, even those without a
     * {TOTAL_HEAD} slot.
     */
    private Integer m_totalHead;

    // Settings
    private String m_userName;
    /**
     * Like m_userName, this must be set before the thread starts. escapeXml returns null for null,
     * and String.replace rejects a null replacement with NullPointerException.
     */
    private String m_password;

    /**
     * Passed unchanged as the second argument of each SendToNLIS call.
     */
    private boolean m_usetest = false;

    /**
     * Invoked on the sender thread, not on the thread that called doSend.
     */
    private final SenderCallback m_callback;

    public interface SenderCallback {
        /**
         * Called once per run on either known path. On success the error is null for the cattle
         * path and empty for mob sends, so callers should test result rather than the error text.
         */
        void done(boolean result, String error);
    }

    /**
     * type selects the message path in run; nothing is sent until a doSend method is called.
     */
    public nlis_sender(String type, SenderCallback callback, boolean usetest) {
        m_type = type;
        m_callback = callback;
        m_usetest = usetest;
    }

    public void SetUserName(String userName) {
        m_userName = userName;
    }

    public void SetPassword(String password) {
        m_password = password;
    }

    /**
     * Both doSend methods overwrite this field with their own nvdNumber argument before starting
     * the thread.
     */
    public void SetNVDNumber(String nvdNumber) {
        m_nvdNumber = nvdNumber;
    }

    /**
     * Stores the transfer details and starts the thread, so it returns before anything is sent.
     * purchaseTime must be non-null because getTimeSincePurchase switches on it. species must be
     * non-null, and sent must hold at least eight characters for the substring below.
     */
    public void doSendTransfer(ArrayList<String> tags, String to, String from, String sent, String nvdNumber, Integer totalHead, boolean bredOnVendor, String purchaseTime, String species) {
        m_tags = tags;
        m_to = to;
        m_from = from;
        m_sent = sent;
        m_nvdNumber = nvdNumber;
        m_totalHead = totalHead;

        m_timeSincePurchase = getTimeSincePurchase(purchaseTime);

        // Uppercased here, so the cattle test in the run paths uses toLowerCase and matches input
        // in any case.
        m_species = species.toUpperCase();

        // getTimeSincePurchase returns null for unknown labels. Turning that into an empty string
        // lets doReplace drop the empty time-since-purchase element instead of failing on a null
        // replacement.
        if (m_timeSincePurchase == null || m_timeSincePurchase.equals("-- Select --"))
            m_timeSincePurchase = "";

        if (bredOnVendor) {
            m_bredOnVendor = "Y";
        }
        else {
            m_bredOnVendor = "N";

        }
        // The mob templates take only the first eight characters of sent, while the tag transfers
        // use the full string.
        m_mobTransferDate = m_sent.substring(0, 8);

        // Must come last, because the new thread reads every field assigned above.
        start();
    }

    /**
     * Same steps as doSendTransfer, but also stores the authoriser level and names used by the
     * third-party templates.
     */
    public void doSend3rdPartyTransfer(ArrayList<String> tags, String to, String from, String sent, String nvdNumber, String level, String first, String last, Integer totalHead, boolean bredOnVendor, String purchaseTime, String species) {
        m_tags = tags;

        m_to = to;
        m_from = from;
        m_sent = sent;
        m_nvdNumber = nvdNumber;
        m_level = level;
        m_first = first;
        m_last = last;

        m_totalHead = totalHead;

        m_timeSincePurchase = getTimeSincePurchase(purchaseTime);

        m_species = species.toUpperCase();

        if (m_timeSincePurchase == null || m_timeSincePurchase.equals("-- Select --"))
            m_timeSincePurchase = "";

        if (bredOnVendor)
            m_bredOnVendor = "Y";
        else
            m_bredOnVendor = "N";

        m_mobTransferDate = m_sent.substring(0, 8);

        start();
    }

    @Override
    public void run() {

        // One Date feeds both formatters, so the create date and create time describe the same
        // instant even across midnight.
        Date date = new Date();
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        // "HH" counts hours 0-23, so five past midnight is written as "000500".
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
        SimpleDateFormat formatTime = new SimpleDateFormat("HHmmss", Locale.ENGLISH);

        String create_date = formatDate.format(date);
        String create_time = formatTime.format(date);

        // Any other type string sends nothing.
        if (m_type.equals("Transfer"))
            runP2PTransfer(create_date, create_time);
        else if (m_type.equals("3rdPartyTransfer"))
            run3RDPartyTransfer(create_date, create_time);

    }

    /**
     * Reports through the callback exactly once: after the single cattle send, after the mob send,
     * or after a failed tag transfer. In the failure case no mob message is sent.
     */
    private void runP2PTransfer(String create_date, String create_time) {

        // Cattle only need the P2P transfer, no mob transfer
        if (m_species.toLowerCase().equals("cattle")) {
            String xml = doReplace(TRANSFER_XML, create_date, create_time);
            boolean success = http_functions.SendToNLIS(xml, m_usetest);
            m_callback.done(success, success ? null : http_functions.m_LastErrorMessage);
        }
        else {

            // No tags: only the mob transfer is sent
            if (getTags().trim().equals("")) {
                runMobTransferIn(create_date, create_time);
            }
            else {
                // Tags go first, and the mob movement follows only if they were accepted, so a
                // failure stops after one request.
                String xml = doReplace(TRANSFER_XML, create_date, create_time);
                boolean success = http_functions.SendToNLIS(xml, m_usetest);

                if (success)
                    runMobTransferIn(create_date, create_time);
                else
                    m_callback.done(false, http_functions.m_LastErrorMessage);
            }
        }
    }

    /**
     * Mirrors runP2PTransfer with the third-party templates; the mob message on this path is the
     * non-written-authority form.
     */
    private void run3RDPartyTransfer(String create_date, String create_time) {

        // Cattle only need the P2P transfer, no mob transfer
        if (m_species.toLowerCase().equals("cattle")) {
            String xml = doReplace(TRANSFER_3RD_PARTY_XML, create_date, create_time);
            boolean success = http_functions.SendToNLIS(xml, m_usetest);
            m_callback.done(success, success ? null : http_functions.m_LastErrorMessage);
        }
        else {

            if (getTags().trim().equals("")) {
                runMobTransferNonWrittenAuthority(create_date, create_time);
            }
            else {
                String xml = doReplace(TRANSFER_3RD_PARTY_XML, create_date, create_time);
                boolean success = http_functions.SendToNLIS(xml, m_usetest);
                Log.d("velvonor", "NLIS_Sender: Send success: " + Boolean.toString(success));
                if (success)
                    runMobTransferNonWrittenAuthority(create_date, create_time);
                else
                    m_callback.done( false, http_functions.m_LastErrorMessage);
            }
        }
    }

    // MobBasedMovementOntoPIC
    private void runMobTransferIn(String create_date, String create_time) {

        String xml = doReplace(MOB_TRANSFER_IN, create_date, create_time);
        // doSendToNlis makes the final callback for this path.
        doSendToNlis(xml);
    }

    // MobBasedMovementNonWrittenAuthority
    private void runMobTransferNonWrittenAuthority(String create_date, String create_time) {
        String xml = doReplace(MOB_TRANSFER_NON_WRITTEN_AUTH, create_date, create_time);
        Log.d("velvonor", "NLIS_Sender: Sending Non Written Authority");
        doSendToNlis(xml);
    }

    /**
     * Fills every placeholder whether or not msg contains it, so each field read here must be
     * non-null for any template. User-supplied strings go through escapeXml. Tags arrive already
     * escaped from getTags, and the dates, head count, species and codes are inserted as they are.
     */
    private String doReplace(String msg, String create_date, String create_time) {

        String tags = getTags();

        msg = msg.replace("{USER_NAME}", escapeXml(m_userName));
        msg = msg.replace("{PASSWORD}", escapeXml(m_password));
        msg = msg.replace("{EMAIL}", "");
        msg = msg.replace("{TO_NUMBER}", escapeXml(m_to));
        msg = msg.replace("{FROM_NUMBER}", escapeXml(m_from));
        msg = msg.replace("{CREATE_DATE}", create_date);
        msg = msg.replace("{CREATE_TIME}", create_time);
        msg = msg.replace("{TRANS_NAME}", "");
        msg = msg.replace("{TRANSFER_DATE}", m_sent);
        msg = msg.replace("{MOB_TRANSFER_DATE}", m_mobTransferDate);
        // The NVD serial is uppercased and stripped of spaces before escaping; for example "ab 12
        // 3" becomes "AB123".
        msg = msg.replace("{NVD_SERIAL}", escapeXml(m_nvdNumber.toUpperCase().replace(" ", "")));
        msg = msg.replace("{FREE_TEXT}", "");

        msg = msg.replace("{TOTAL_HEAD}", m_totalHead.toString());
        msg = msg.replace("{BRED_ON_VENDOR}", m_bredOnVendor);
        msg = msg.replace("{TIME_SINCE_PURCHASE}", m_timeSincePurchase);
        msg = msg.replace("{AUTH_LEVEL}", escapeXml(m_level));
        msg = msg.replace("{AUTH_FIRST}", escapeXml(m_first));
        msg = msg.replace("{AUTH_LAST}", escapeXml(m_last));
        // Not escaped again: getTags already escaped each tag, and escaping here would turn the
        // rfid markup itself into text.
        msg = msg.replace("{ANIMALS}", tags);
        msg = msg.replace("{SPECIES}", m_species.toUpperCase());

        // When the time-since-purchase code is empty, the element is removed, so a mob message
        // without a purchase period carries only the answer inside bred-on-vendor-pic.
        if (msg.contains("<nlis:time-since-purchase></nlis:time-since-purchase>"))
            msg = msg.replace("<nlis:time-since-purchase></nlis:time-since-purchase>", "");
        else if (msg.contains("<nlis:time-sincepurchase></nlis:time-sincepurchase>"))
            msg = msg.replace("<nlis:time-sincepurchase></nlis:time-sincepurchase>", "");

        return msg;
    }

    // Escapes text placed into the SOAP body so it cannot alter the XML structure
    private static String escapeXml(String value) {
        if (value == null)
            return null;
        // Ampersands must be escaped first; otherwise the "&lt;" produced for "<" would be turned
        // into "&amp;lt;". Example: "a<b&c" becomes "a&lt;b&amp;c".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Maps the four purchase-period labels to the codes A to D; any other label returns null. A
     * null purchaseTime throws NullPointerException from the string switch.
     */
    private String getTimeSincePurchase(String purchaseTime) {
        switch (purchaseTime) {
            case "Less than 2 Months":
                return "A";
            case "2-6 Months":
                return "B";
            case "6-12 Months":
                return "C";
            case "More than 12 Months":
                return "D";
        }

        return null;
    }

    /**
     * Builds the {ANIMALS} block from m_tags, skipping blank entries. A 15-character tag gets a
     * space after its third character, so "123456789012345" becomes "123 456789012345"; tags of
     * other lengths are kept as they are. The length test uses the untrimmed tag. Returns an empty
     * string when no tag is non-blank, which the run paths use to send only the mob message.
     */
    private String getTags() {

        String tagsOut = "";
        String currentTag;
        for (int i = 0; i < m_tags.size(); i++) {
            currentTag = m_tags.get(i);

            if (!currentTag.trim().equals("")) {

                if (currentTag.length() == 15)
                    currentTag = currentTag.substring(0, 3) + " " + currentTag.substring(3);

                tagsOut += TAGS.replace("{TAG}", escapeXml(currentTag));
            }
        }

        return tagsOut;
    }

    /**
     * Final step of every mob path. It reports the SendToNLIS result, passing the last error
     * message on failure and an empty string on success.
     */
    private void doSendToNlis(String xml) {

        if (!http_functions.SendToNLIS(xml, m_usetest)) {
            m_callback.done(false, http_functions.m_LastErrorMessage);
        }
        else {
            m_callback.done(true, "");
        }
    }


}
