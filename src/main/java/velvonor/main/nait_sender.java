/*
 * Builds NAIT SOAP requests that either register animals or upload animal movements, and posts
 * them on a background thread. The caller passes a type and a callback to the constructor, sets
 * credentials and animal fields through the setters, then calls one of the doSend methods, which
 * store the batch and start the thread. run fills string templates with each tag's escaped values,
 * joins the per-animal fragments into an envelope, posts it through http_functions.SendToNAIT and
 * reports the result through the callback.
 */
package velvonor.main;

import java.util.ArrayList;

public class nait_sender extends Thread
{
	private String m_animalType;
	private String m_species;
	private String m_productionType;
	private String m_userName;
	private String m_password;
	
	/**
	 * One entry per animal; in a register send the birth date at the same index in m_dobs belongs
	 * to this tag, so m_dobs must be at least as long.
	 */
	private ArrayList<String> m_tags;
	private ArrayList<String> m_dobs;
	
	/**
	 * Filled into {SPECIES_TYPE} only when the animal type is D.
	 */
	private String SpeciesTypeSoap="<d2p1:SpeciesType>{TYPE}</d2p1:SpeciesType>";
	/**
	 * run overwrites this field itself when it fills the three type placeholders, so after the
	 * first animal only the per-tag placeholders are left to replace.
	 */
	private String RegisterAnimalSoap="<d2p1:Animal>"+
          "          <d2p1:AnimalType>{ANIMAL_TYPE}</d2p1:AnimalType>"+
          "          {SPECIES_TYPE}"+
		  "          <d2p1:ProductionType>{PRODUCTION_TYPE}</d2p1:ProductionType>"+
          "          <d2p1:DateOfBirth>{DATE_OF_BIRTH}</d2p1:DateOfBirth>"+
          "          <d2p1:NAITNumberAtBirth>unknown</d2p1:NAITNumberAtBirth>"+
          "          <d2p1:NAITNumberAtFirstRegistration>{NAIT_NUMBER}</d2p1:NAITNumberAtFirstRegistration>"+
          "          <d2p1:NAITRFID>{ANIMAL_EID}</d2p1:NAITRFID>"+
        "        </d2p1:Animal>";
	private String RegisterSoap=
	"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
		"  <soapenv:Header xmlns:nait=\"http://AnimalTraceCSI.nait.co.nz/Schema/2011/11/Common\" xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">" +
			"    <nait:UserName>{USER_NAME}</nait:UserName>" +
			"    <nait:Password>{PASSWORD}</nait:Password>" +
			"    <nait:ExternalBatchReference></nait:ExternalBatchReference>" +
			"    <wsa:Action>RegisterAnimals</wsa:Action>" +
		"  </soapenv:Header>" +
		"  <soapenv:Body>" +
			"    <RegisterAnimalsRequest xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://AnimalTraceCSI.nait.co.nz/Schema/2011/11/\">" +
				"      <Animals xmlns:d2p1=\"http://AnimalTraceCSI.nait.co.nz/Schema/2011/11/Common\">" +
				"      {ANIMALS}" +
				"      </Animals>" +
			"    </RegisterAnimalsRequest>" +
		"  </soapenv:Body>"+
	"</soapenv:Envelope>";

	private String SendDateNode="<a:DateSent>{DATE_SENT}</a:DateSent>";
	private String ReceiveDateNode="<a:DateReceived>{DATE_SENT}</a:DateReceived>";
	/**
	 * {ANIMAL_EID} appears twice here, and String.replace fills both, so the tag is both the
	 * record reference and the RFID.
	 */
	private String TransferAnimalSoap=
    "    <a:Movement>"+
    	"\t\t<a:ExternalRecordReference>{ANIMAL_EID}</a:ExternalRecordReference>"+
    	"\t\t<a:NAITRFID>{ANIMAL_EID}</a:NAITRFID>"+
    	"\t\t<a:NAITVisualTagID i:nil=\"true\"></a:NAITVisualTagID>"+
    	"\t\t<a:SendingNAITNumber>{SEND_NUM}</a:SendingNAITNumber>"+
    	"\t\t<a:ReceivingNAITNumber>{RECEIVE_NUM}</a:ReceivingNAITNumber>"+
		"\t\t{SEND_OR_RECEIVE_DATE}"+
		"\t</a:Movement>";
	
	private String TransferSoap=
	"<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
		"  <soapenv:Header xmlns:nait=\"http://AnimalTraceCSI.nait.co.nz/Schema/2011/11/Common\" xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">" +
			"    <nait:UserName>{USER_NAME}</nait:UserName>" +
			"    <nait:Password>{PASSWORD}</nait:Password>" +
			"    <nait:ExternalBatchReference></nait:ExternalBatchReference>" +
			"    <wsa:Action>MovementUpload</wsa:Action>" +
		"  </soapenv:Header>" +
		"  <soapenv:Body>"+
		"  <MovementUploadRequest xmlns=\"http://AnimalTraceCSI.nait.co.nz/Schema/2011/11/\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">" +
			"    <Movements xmlns:a=\"http://AnimalTraceCSI.nait.co.nz/Schema/2011/11/Common\">" +
			"      {MOVEMENTS}" +
			"    </Movements>" +
		"  </MovementUploadRequest>" +
		"  </soapenv:Body>"+
	"</soapenv:Envelope>";

	/**
	 * Exactly "Register" selects the register path in run; any other value sends a movement
	 * upload.
	 */
	private String m_type="";
	private String m_firstReg="";
	private String m_sendingNumber="";
	private String m_receivingNumber="";
	private String m_sent="";
	private boolean m_isSend=true; //true adds a DateSent node, false a DateReceived node
	private boolean m_usetest=false;

	/**
	 * Called from the worker thread, not the caller's: with true and an empty message on success,
	 * or with false and http_functions.m_LastErrorMessage on failure.
	 */
	public interface SenderCallback
	{
		public void done(boolean Result,String ErrorMessage);
	}
	private final SenderCallback m_callback;

	public nait_sender(String eType, SenderCallback callback, boolean testMode)
	{
		m_type=eType;
		m_callback=callback;
		m_usetest=testMode;
	}

	/**
	 * Swaps the five XML special characters for entity references so values can sit in element
	 * text, e.g. "A&B<1" becomes "A&amp;B&lt;1". Null comes back as null, and String.replace
	 * throws NullPointerException on a null replacement, so every value used in a template must be
	 * set before sending.
	 */
	private static String xmlText(String value)
	{
		if (value==null) return null;
		StringBuilder sb=new StringBuilder(value.length());
		for (int i=0;i<value.length();i++)
		{
			char c=value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public void SetUserName(String user)
	{
		m_userName=user;
	}
	public void SetPassword(String pass)
	{
		m_password=pass;
	}
	public void SetAnimalType(String type)
	{
		m_animalType=type;
	}
	public void SetSpecies(String type)
	{
		m_species=type;
	}
	public void SetProductionType(String type)
	{
		m_productionType=type;
	}
	
	/**
	 * Stores the batch and starts the thread; a Thread can be started only once, so each instance
	 * sends one batch and a second doSend call throws IllegalThreadStateException.
	 */
	public void doSendRegister(ArrayList<String> tags,ArrayList<String> dobs,String firstReg)
	{
		m_tags=tags;
		m_dobs=dobs;
		m_firstReg=firstReg;
		start();
	}
	/**
	 * Same one-shot rule as doSendRegister; sent goes into DateSent or DateReceived depending on
	 * isSend.
	 */
	public void doSendTransfer(ArrayList<String> tags,String from,String to,String sent,boolean isSend)
	{
		m_tags=tags;
		m_sendingNumber=from;
		m_receivingNumber=to;
		m_sent=sent;
		m_isSend=isSend;
		start();
	}

	@Override
	public void run()
	{
		if (m_type.equals("Register")) //register animals
		{
			// m_animalType must be set before a register send, since compareTo is called on it for
			// each tag; an empty tag list still sends an envelope with an empty Animals element.
			String animalConcat="";
			for (int a=0;a<m_tags.size();a++)
			{
				//Add animal type
				if (m_animalType.compareTo("C")==0)
				{
					RegisterAnimalSoap=RegisterAnimalSoap.replace("{ANIMAL_TYPE}","C");
					RegisterAnimalSoap=RegisterAnimalSoap.replace("{SPECIES_TYPE}","<d2p1:SpeciesType i:nil=\"true\"/>");
					RegisterAnimalSoap=RegisterAnimalSoap.replace("{PRODUCTION_TYPE}",xmlText(m_productionType));
				}
				else if (m_animalType.compareTo("D")==0)
				{
					RegisterAnimalSoap=RegisterAnimalSoap.replace("{ANIMAL_TYPE}","D");
					RegisterAnimalSoap=RegisterAnimalSoap.replace("{SPECIES_TYPE}",SpeciesTypeSoap.replace("{TYPE}",xmlText(m_species)));
					RegisterAnimalSoap=RegisterAnimalSoap.replace("{PRODUCTION_TYPE}",xmlText(m_productionType));
				}
				else 
				{
					// Any type other than C or D leaves AnimalType empty and drops the species
					// element altogether.
					RegisterAnimalSoap=RegisterAnimalSoap.replace("{ANIMAL_TYPE}","");
					RegisterAnimalSoap=RegisterAnimalSoap.replace("{SPECIES_TYPE}","");
					RegisterAnimalSoap=RegisterAnimalSoap.replace("{PRODUCTION_TYPE}",xmlText(m_productionType));
				}
				//Add animal tag
				String animalInfo=RegisterAnimalSoap.replace("{ANIMAL_EID}",xmlText(m_tags.get(a)));
				//Add first reg number
				animalInfo=animalInfo.replace("{NAIT_NUMBER}",xmlText(m_firstReg));
				//Add DOB
				animalInfo=animalInfo.replace("{DATE_OF_BIRTH}",xmlText(m_dobs.get(a)));
				animalConcat+=animalInfo;
			}
			String registerAnimal=RegisterSoap.replace("{USER_NAME}",xmlText(m_userName));
			registerAnimal=registerAnimal.replace("{PASSWORD}",xmlText(m_password));
			registerAnimal=registerAnimal.replace("{ANIMALS}",animalConcat);
			// The action name passed here matches the wsa:Action in the envelope header.
			if (!http_functions.SendToNAIT(registerAnimal,"RegisterAnimals",m_usetest))
			{
				m_callback.done(false,http_functions.m_LastErrorMessage);
				return;
			}
			m_callback.done(true,"");
		}
		else
		{
			String movementConcat="";
			for (int m=0;m<m_tags.size();m++)
			{
				// Depends only on m_sent and m_isSend, so every movement in the batch carries the
				// same date.
				String sendOrReceiveNode=m_isSend?SendDateNode.replace("{DATE_SENT}",xmlText(m_sent)):ReceiveDateNode.replace("{DATE_SENT}",xmlText(m_sent));
				String movementNode=TransferAnimalSoap.replace("{ANIMAL_EID}",xmlText(m_tags.get(m)));
				// The sending number is the caller's from and the receiving number is its to.
				movementNode=movementNode.replace("{SEND_NUM}",xmlText(m_sendingNumber));
				movementNode=movementNode.replace("{RECEIVE_NUM}",xmlText(m_receivingNumber));
				movementNode=movementNode.replace("{SEND_OR_RECEIVE_DATE}",sendOrReceiveNode);
				movementConcat+=movementNode;
			}
			String moveAnimal=TransferSoap.replace("{USER_NAME}",xmlText(m_userName));
			moveAnimal=moveAnimal.replace("{PASSWORD}",xmlText(m_password));
			moveAnimal=moveAnimal.replace("{MOVEMENTS}",movementConcat);
			if (!http_functions.SendToNAIT(moveAnimal,"MovementUpload",m_usetest))
			{
				m_callback.done(false,http_functions.m_LastErrorMessage);
				return;
			}
			m_callback.done(true,"");
		}
	}
}
