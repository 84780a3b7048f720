/*
 * Holds SOAP envelope templates for livestock transfer uploads as string constants, each built by
 * concatenating fixed XML with the brace-wrapped marker strings declared first. Five of the six
 * templates share one header block carrying the user, password, email, create-date and create-time
 * markers, and they differ in the body element and its fields. The marker text sits verbatim
 * inside the finished strings, so code that fills a template has to match it exactly, braces
 * included. TransferAnimalSoap is a lone element with no envelope, unlike the rest.
 */
package velvonor.main;

/**
 * Only static final String fields, no methods or instances needed.
 */
public class NLISConstants {
    public final static String USER_NAME = "{USER_NAME}";
    /**
     * Sits with USER_NAME and EMAIL in the originator group of every envelope template, as plain
     * element text.
     */
    public final static String PASSWORD = "{PASSWORD}";
    public final static String EMAIL = "{EMAIL}";
    /**
     * CREATE_DATE and CREATE_TIME fill the header's create-date and create-time, separate from any
     * transfer date in the body.
     */
    public final static String CREATE_DATE = "{CREATE_DATE}";
    public final static String CREATE_TIME = "{CREATE_TIME}";
    public final static String TRANS_NAME = "{TRANS_NAME}";
    public final static String TRANSFER_DATE = "{TRANSFER_DATE}";
    /**
     * TO_NUMBER and FROM_NUMBER fill different elements per template: to-pic and from-pic in the
     * mob bodies, buyer-pic and the nvd group's pic in the two P2P bodies.
     */
    public final static String TO_NUMBER = "{TO_NUMBER}";
    public final static String FROM_NUMBER = "{FROM_NUMBER}";
    public final static String FREE_TEXT = "{FREE_TEXT}";
    public final static String NVD_SERIAL = "{NVD_SERIAL}";
    /**
     * ANIMALS sits alone inside tag-list-grp in the two P2P templates, between whitespace only, so
     * text put in its place forms that group's whole content.
     */
    public final static String ANIMALS = "{ANIMALS}";
    public final static String AUTH_LEVEL = "{AUTH_LEVEL}";
    public final static String AUTH_FIRST = "{AUTH_FIRST}";
    public final static String AUTH_LAST = "{AUTH_LAST}";
    /**
     * Used only by TransferAnimalSoap.
     */
    public final static String TAG = "{TAG}";

    /**
     * SPECIES and the markers after it appear only in the three mob-based templates.
     */
    public final static String SPECIES = "{SPECIES}";

    /**
     * The leading brace keeps markers apart: {TRANSFER_DATE} does not occur inside
     * {MOB_TRANSFER_DATE}, because there the name follows an underscore rather than a brace.
     */
    public final static String MOB_TRANSFER_DATE = "{MOB_TRANSFER_DATE}";
    /**
     * TOTAL_HEAD fills num-head; BRED_ON_VENDOR and TIME_SINCE_PURCHASE fill the answer and
     * time-since-purchase children of bred-on-vendor-pic.
     */
    public final static String TOTAL_HEAD = "{TOTAL_HEAD}";
    public final static String BRED_ON_VENDOR = "{BRED_ON_VENDOR}";
    public final static String TIME_SINCE_PURCHASE = "{TIME_SINCE_PURCHASE}";

    /**
     * Mob movement body wrapped in Movement-Info plus an Authority-Info group, with
     * disclaimer-accepted fixed at 1 rather than a marker. The tab opening the second literal
     * separates the two xmlns attributes: without it the first attribute's closing quote would run
     * straight into xmlns:nlis, which is not well-formed XML.
     */
    public final static String Transfer3rdPartyMobNonWrittenAuthority = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"" +
            "\txmlns:nlis=\"http://www.nlis.com.au/soap/ver2.0/nlis-soap.xsd\">" +
            "\t<SOAP-ENV:Header>" +
            "\t\t<nlis:originator-grp>" +
            "\t\t\t<nlis:user>" + USER_NAME + "</nlis:user>" +
            "\t\t\t<nlis:password>" + PASSWORD + "</nlis:password>" +
            "\t\t\t<nlis:email>" + EMAIL + "</nlis:email>" +
            "\t\t</nlis:originator-grp>" +
            "\t\t<nlis:create-date>" + CREATE_DATE + "</nlis:create-date>" +
            "\t\t<nlis:create-time>" + CREATE_TIME + "</nlis:create-time>" +
            "\t</SOAP-ENV:Header>" + "\t<SOAP-ENV:Body>" +

             "<nlis:MobBasedMovementNonWrittenAuthority>" +
                "<nlis:MobBasedMovementNonWrittenAuthority-upload-grp>" +
                    "<nlis:Movement-Info>" +
                        "<nlis:species>" + SPECIES + "</nlis:species>" +
                        "<nlis:transfer-date>" + MOB_TRANSFER_DATE + "</nlis:transfer-date>" +
                        "<nlis:from-pic>" + FROM_NUMBER + "</nlis:from-pic>" +
                        "<nlis:num-head>" + TOTAL_HEAD + "</nlis:num-head>" +
                        "<nlis:to-pic>" + TO_NUMBER + "</nlis:to-pic>" +
                        "<nlis:nvd>" + NVD_SERIAL + "</nlis:nvd>" +
                        "<nlis:bred-on-vendor-pic>" +
                            "<nlis:answer>" + BRED_ON_VENDOR + "</nlis:answer>" +
                            "<nlis:time-since-purchase>" + TIME_SINCE_PURCHASE + "</nlis:time-since-purchase>" +
                        "</nlis:bred-on-vendor-pic>" +
                    "</nlis:Movement-Info>" +
                    "<nlis:Authority-Info>" +
                        "<nlis:authorisation-level>" + AUTH_LEVEL + "</nlis:authorisation-level>" +
                        "<nlis:authoriser-firstname>" + AUTH_FIRST + "</nlis:authoriser-firstname>" +
                        "<nlis:authoriser-lastname>" + AUTH_LAST + "</nlis:authoriser-lastname>" +
                        "<nlis:disclaimer-accepted>1</nlis:disclaimer-accepted>" +
                    "</nlis:Authority-Info>" +
                "</nlis:MobBasedMovementNonWrittenAuthority-upload-grp>" +
             "</nlis:MobBasedMovementNonWrittenAuthority>" +

                "</SOAP-ENV:Body></SOAP-ENV:Envelope>";

    /**
     * Third-party P2P transfer: transaction name, transfer date, buyer, free text and an nvd group
     * holding the tag list followed by the authoriser fields, again with the disclaimer fixed at
     * 1. The tag-list-grp start literal carries trailing spaces, which like the tabs end up
     * between elements in the finished text.
     */
    public final static String Transfer3rdPartySoap = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"" +
            "\txmlns:nlis=\"http://www.nlis.com.au/soap/ver2.0/nlis-soap.xsd\">" +
            "\t<SOAP-ENV:Header>" +
            "\t\t<nlis:originator-grp>" +
            "\t\t\t<nlis:user>" + USER_NAME + "</nlis:user>" +
            "\t\t\t<nlis:password>" + PASSWORD + "</nlis:password>" +
            "\t\t\t<nlis:email>" + EMAIL + "</nlis:email>" +
            "\t\t</nlis:originator-grp>" +
            "\t\t<nlis:create-date>" + CREATE_DATE + "</nlis:create-date>" +
            "\t\t<nlis:create-time>" + CREATE_TIME + "</nlis:create-time>" +
            "\t</SOAP-ENV:Header>" +
            "\t<SOAP-ENV:Body>" +
            "\t\t<nlis:TPartyP2PTransfer>" +
            "\t\t\t<nlis:transaction-name>" + TRANS_NAME + "</nlis:transaction-name>" +
            "\t\t\t<nlis:transfer-date>" + TRANSFER_DATE + "</nlis:transfer-date>" +
            "\t\t\t<nlis:buyer-pic>" + TO_NUMBER + "</nlis:buyer-pic>" +
            "\t\t\t<nlis:free-text>" + FREE_TEXT + "</nlis:free-text>" +
            "\t\t\t<nlis:nvd-grp>" +
            "\t\t\t\t<nlis:nvd-serial-no>" + NVD_SERIAL + "</nlis:nvd-serial-no>" +
            "\t\t\t\t<nlis:pic>" + FROM_NUMBER + "</nlis:pic>" +
            "\t\t\t\t<nlis:tag-list-grp>           " +
            "\t\t" + ANIMALS + "" +
            "\t\t\t\t</nlis:tag-list-grp>" +
            "\t\t\t\t<nlis:authorisation-level>" + AUTH_LEVEL + "</nlis:authorisation-level>" +
            "\t\t\t\t<nlis:authoriser-firstname>" + AUTH_FIRST + "</nlis:authoriser-firstname>" +
            "\t\t\t\t<nlis:authoriser-lastname>" + AUTH_LAST + "</nlis:authoriser-lastname>" +
            "\t\t\t\t<nlis:disclaimer-accepted>1</nlis:disclaimer-accepted>" +
            "\t\t\t</nlis:nvd-grp>" +
            "\t\t</nlis:TPartyP2PTransfer>" +
            "\t</SOAP-ENV:Body>" +
            "</SOAP-ENV:Envelope>";
    /**
     * Same body fields and order as Transfer3rdPartySoap under a P2PTransfer element, but the nvd
     * group ends after the tag list, with no authorisation level, authoriser names or disclaimer.
     * Spaces instead of tabs separate the tags here, including the one needed before the second
     * xmlns attribute.
     */
    public final static String TransferP2PSoap = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"" +
            "    xmlns:nlis=\"http://www.nlis.com.au/soap/ver2.0/nlis-soap.xsd\">" +
            "   <SOAP-ENV:Header>" +
            "     <nlis:originator-grp>" +
            "        <nlis:user>" + USER_NAME + "</nlis:user>" +
            "        <nlis:password>" + PASSWORD + "</nlis:password>" +
            "        <nlis:email>" + EMAIL + "</nlis:email>" +
            "     </nlis:originator-grp>" +
            "     <nlis:create-date>" + CREATE_DATE + "</nlis:create-date>" +
            "     <nlis:create-time>" + CREATE_TIME + "</nlis:create-time>" +
            "   </SOAP-ENV:Header>" +
            "   <SOAP-ENV:Body>" +
            "     <nlis:P2PTransfer>" +
            "       <nlis:transaction-name>" + TRANS_NAME + "</nlis:transaction-name>" +
            "       <nlis:transfer-date>" + TRANSFER_DATE + "</nlis:transfer-date>" +
            "       <nlis:buyer-pic>" + TO_NUMBER + "</nlis:buyer-pic>" +
            "       <nlis:free-text>" + FREE_TEXT + "</nlis:free-text>" +
            "       <nlis:nvd-grp>" +
            "         <nlis:nvd-serial-no>" + NVD_SERIAL + "</nlis:nvd-serial-no>" +
            "         <nlis:pic>" + FROM_NUMBER + "</nlis:pic>" +
            "         <nlis:tag-list-grp>" +
            "           " + ANIMALS + "" +
            "         </nlis:tag-list-grp>" +
            "       </nlis:nvd-grp>" +
            "     </nlis:P2PTransfer>" +
            "   </SOAP-ENV:Body>" +
            "</SOAP-ENV:Envelope>";
    /**
     * A single rfid element around TAG with no namespace declaration of its own, so it is only
     * namespace-well-formed once placed inside an element that declares the nlis prefix, such as
     * the tag-list groups of the P2P envelopes.
     */
    public static final String TransferAnimalSoap = "<nlis:rfid>" + TAG + "</nlis:rfid>";

    /**
     * MobBasedMovementOntoPIC body with the same seven fields in the same order as the mob part of
     * Transfer3rdPartyMobNonWrittenAuthority, placed directly in the upload group with no
     * Movement-Info wrapper and no Authority-Info.
     */
    public static final String TransferMobInSoap = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:nlis=\"http://www.nlis.com.au/soap/ver2.0/nlis-soap.xsd\">"
            + "  <SOAP-ENV:Header>"
            + "    <nlis:originator-grp>"
            + "      <nlis:user>"+USER_NAME+"</nlis:user>"
            + "      <nlis:password>"+PASSWORD+"</nlis:password>"
            + "      <nlis:email>"+EMAIL+"</nlis:email>"
            + "    </nlis:originator-grp>"
            + "    <nlis:create-date>"+CREATE_DATE+"</nlis:create-date>"
            + "    <nlis:create-time>"+CREATE_TIME+"</nlis:create-time>"
            + "  </SOAP-ENV:Header>"
            + "  <SOAP-ENV:Body>"
            + "    <nlis:MobBasedMovementOntoPIC>"
            + "      <nlis:MobBasedMovementOntoPIC-upload-grp>"
            + "        <nlis:species>"+SPECIES+"</nlis:species>"
            + "        <nlis:transfer-date>"+MOB_TRANSFER_DATE+"</nlis:transfer-date>"
            + "        <nlis:from-pic>"+FROM_NUMBER+"</nlis:from-pic>"
            + "        <nlis:num-head>"+TOTAL_HEAD+"</nlis:num-head>"
            + "        <nlis:to-pic>"+TO_NUMBER+"</nlis:to-pic>"
            + "        <nlis:nvd>"+NVD_SERIAL+"</nlis:nvd>"
            + "        <nlis:bred-on-vendor-pic>"
            + "          <nlis:answer>"+BRED_ON_VENDOR+"</nlis:answer>"
            + "          <nlis:time-since-purchase>"+TIME_SINCE_PURCHASE+"</nlis:time-since-purchase>"
            + "        </nlis:bred-on-vendor-pic>"
            + "      </nlis:MobBasedMovementOntoPIC-upload-grp>"
            + "    </nlis:MobBasedMovementOntoPIC>"
            + "  </SOAP-ENV:Body>"
            + "</SOAP-ENV:Envelope>";

    /**
     * Mirrors TransferMobInSoap with MobBasedMovementOffPIC in place of MobBasedMovementOntoPIC;
     * no whitespace sits between tags, since the indentation lives only in the Java source, not in
     * the string.
     */
    public static final String TransferMobOutSoap = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:nlis=\"http://www.nlis.com.au/soap/ver2.0/nlis-soap.xsd\">"
        + "<SOAP-ENV:Header>"
            + "<nlis:originator-grp>"
            + "<nlis:user>" + USER_NAME + "</nlis:user>"
            + "<nlis:password>" + PASSWORD + "</nlis:password>"
            + "<nlis:email>"+ EMAIL + "</nlis:email>"
            + "</nlis:originator-grp>"
            + "<nlis:create-date>" + CREATE_DATE + "</nlis:create-date>"
            + "<nlis:create-time>" + CREATE_TIME + "</nlis:create-time>"
        + "</SOAP-ENV:Header>"
        + "<SOAP-ENV:Body>"
        + "<nlis:MobBasedMovementOffPIC>"
        + "<nlis:MobBasedMovementOffPIC-upload-grp>"
        + "<nlis:species>" + SPECIES + "</nlis:species>"
        + "<nlis:transfer-date>" + MOB_TRANSFER_DATE + "</nlis:transfer-date>"
        + "<nlis:from-pic>" + FROM_NUMBER + "</nlis:from-pic>"
        + "<nlis:num-head>" + TOTAL_HEAD + "</nlis:num-head>"
        + "<nlis:to-pic>" + TO_NUMBER + "</nlis:to-pic>"
        + "<nlis:nvd>" + NVD_SERIAL + "</nlis:nvd>"
        + "<nlis:bred-on-vendor-pic>"
        + "<nlis:answer>" + BRED_ON_VENDOR + "</nlis:answer>"
        + "<nlis:time-since-purchase>" + TIME_SINCE_PURCHASE + "</nlis:time-since-purchase>"
        + "</nlis:bred-on-vendor-pic>"
        + "</nlis:MobBasedMovementOffPIC-upload-grp>"
        + "</nlis:MobBasedMovementOffPIC>"
        + "</SOAP-ENV:Body>"
        + "</SOAP-ENV:Envelope>";
}
