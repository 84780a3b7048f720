/*
 * Posts XML to three kinds of HTTP endpoint and turns each reply into a boolean plus a readable
 * reason. SendToNAIT sends a SOAP request, SendToNLIS uploads the XML as a multipart file, and
 * SendToWebServer PUTs or POSTs it with Basic authentication and hands the reply to
 * ProcessResponse. Every send first clears the static m_LastErrorMessage. On failure it fills that
 * field from the first error element found by plain substring search, or from the exception text.
 * Because the message is one static field shared by all callers, it must be read after a send
 * returns and before the next send starts.
 */
package velvonor.main;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class http_functions
{
	/**
	 * Instance accessor over the static field, so every instance sees the message left by the most
	 * recent send.
	 */
	public String LastErrorMessage()
	{
		return m_LastErrorMessage;
	}
	static String m_LastErrorMessage = "";
	
	/**
	 * Each endpoint can be overridden through a JVM system property; the second argument is the
	 * fallback when the property is unset.
	 */
	private static final String NAIT_URL = System.getProperty("velvonor.nait.url", "https://animaltracecsi.nait.co.nz/External.svc");
	private static final String NAIT_URL_TEST = System.getProperty("velvonor.nait.test.url", "https://animaltracecsi-uat.nait.co.nz/External.svc");	
	
	private static final String NLIS_URL = System.getProperty("velvonor.nlis.url", "https://www.nlis.com.au/soap/upload.aspx");
	private static final String NLIS_URL_TEST = System.getProperty("velvonor.nlis.test.url", "https://uat.nlis.com.au/soap/upload.aspx");	
		
	/**
	 * Returns true only when the reply holds neither a faultstring nor both ErrorCode and
	 * ErrorDesc elements; Action is sent as the SoapAction header.
	 */
	public static boolean SendToNAIT(String XMLStr, String Action, boolean test)
	{
		m_LastErrorMessage = "";
		String url = test ? NAIT_URL_TEST : NAIT_URL;
		boolean success = false;

		java.net.URL urlobj = null;
		HttpURLConnection conn = null; DataOutputStream wr = null;
		
		try
		{
			urlobj = new URL(url);
		}
		catch (Exception ex)
		{
			// A malformed URL returns before any connection is opened.
			m_LastErrorMessage = "URL was not well formed";
	        return false;
		}

		try
		{
			conn = (HttpURLConnection)urlobj.openConnection();
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("SoapAction", Action);
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			java.lang.StringBuffer requestStr = new java.lang.StringBuffer();
			// Only whitespace lines are wrapped around XMLStr, so the caller supplies the complete
			// SOAP envelope.
			requestStr.append("\n");
			requestStr.append(" \n");
			requestStr.append(" \n");
			requestStr.append(XMLStr);
			requestStr.append(" \n");
			requestStr.append(" \n");

			Log.i("executing request",requestStr.toString());

			// Content-Length is the UTF-8 byte count, which differs from the character count once
			// the XML holds non-ASCII text, and it must match the bytes written below.
			conn.setRequestProperty("Content-Length",Integer.toString(requestStr.toString().getBytes("UTF-8").length));
			wr = new DataOutputStream (conn.getOutputStream ());
			wr.write (requestStr.toString().getBytes("UTF-8"));
			wr.flush ();
			wr.close ();
			int responseCode = conn.getResponseCode();
			Log.i("Response Code","ResponseCode:"+responseCode);
			InputStream response;
			// Status 200–399 reads the normal stream and anything else reads the error stream, so
			// a SOAP fault body sent with a 500 status still reaches the fault check below.
			if (responseCode>=200 && responseCode<400) {
				response = new BufferedInputStream(conn.getInputStream());
			} else {
				response = new BufferedInputStream(conn.getErrorStream());
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(response));
			StringBuilder input = new StringBuilder();
			String inputResponse;		
			while ((inputResponse = in.readLine()) != null) {
				input.append(inputResponse);
				input.append("\n");
			}
			in.close();
			String ResponseStr = input.toString();
			Log.i("Response", ResponseStr);
			if (ResponseStr.contains("<faultstring"))
			{
				try
				{
					int RespStart = ResponseStr.indexOf("<faultstring");
					// Searching for '>' after '<faultstring' allows attributes on the tag; if the
					// closing tag is absent, indexOf gives -1, substring throws and the generic
					// message is used.
					m_LastErrorMessage = "A fault occurred: " + ResponseStr.substring(ResponseStr.indexOf(">", RespStart) + 1, ResponseStr.indexOf("</faultstring>", RespStart));
				}
				catch (Exception ex)
				{
					m_LastErrorMessage = "A fault occurred";
				}
				success = false;
			}
			else 
			if (ResponseStr.contains ("<ErrorCode") && ResponseStr.contains("<ErrorDesc"))
			{
				try
				{
					m_LastErrorMessage = "At least one NAIT Error occurred, first error: (";
					// Each offset adds the opening tag's length, 11 for both '<ErrorCode>' and
					// '<ErrorDesc>', and only the first occurrence is read;
					// '<ErrorCode>42</ErrorCode><ErrorDesc>Bad tag</ErrorDesc>' yields 'At least
					// one NAIT Error occurred, first error: (42) Bad tag'.
					m_LastErrorMessage += ResponseStr.substring(ResponseStr.indexOf("<ErrorCode>")+ 11, ResponseStr.indexOf("</ErrorCode>")) + ") ";
					m_LastErrorMessage += ResponseStr.substring(ResponseStr.indexOf("<ErrorDesc>") + 11, ResponseStr.indexOf("</ErrorDesc>"));
				}
				catch (Exception ex)
				{
					m_LastErrorMessage = "NAIT Error";
				}
				success = false;
			}
			else
			{
				// Any other reply body, an empty one included, counts as success.
				success = true;
			}		
			response.close();
		}
		catch(Exception ex)
		{
			Log.i("Ex While Connecting","" + ex.getMessage());
			ex.printStackTrace();
			// success is still false here, so any exception during the exchange reports failure
			// with the exception text.
			m_LastErrorMessage = "NAIT Error" + ": " + ex.getMessage();
		}
		finally
		{
            Log.i("Complete", "SendToNAIT: HTTP Disconnected");
            conn.disconnect();
		}
		return success;
	}
	
	/**
	 * Returns true unless an IOException occurs or the reply contains a failure marker, checked in
	 * order: a Failure status, a parse-error or error element, then a namespaced or plain
	 * faultstring.
	 */
	public static boolean SendToNLIS(String XMLStr, boolean test)
	{
		m_LastErrorMessage = "";
		Log.d("velvonor", "SendToNLIS - Request: " + XMLStr);
	    String BOUNDARY = "092349234asdfasdf87234";
	    String url = test ? NLIS_URL_TEST : NLIS_URL;
		boolean success = false;

		java.net.URL urlobj = null;
		HttpURLConnection conn = null; DataOutputStream wr = null;
		
		try
		{
			urlobj = new URL(url);
		}
		catch (Exception ex)
		{
			m_LastErrorMessage = "URL was not well formed";
	        return false;
		}

		try
		{
			conn = (HttpURLConnection)urlobj.openConnection();
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
		    conn.setRequestProperty("Content-Type", "text/xml");
		    // setRequestProperty replaces an earlier value for the same key, so the multipart type
		    // with its boundary is the one sent.
		    conn.setRequestProperty("Content-Type" , "multipart/form-data; boundary="+BOUNDARY);
		    
		    java.lang.StringBuffer requestStr = new java.lang.StringBuffer();
			wr = new DataOutputStream (conn.getOutputStream());
			
			// Builds one form-data part named 'xml' with filename transfer.xml: boundary line,
			// part headers, a blank line, the XML, then the closing delimiter '--' + BOUNDARY +
			// '--'. The XML must not contain the boundary string, or the part would end early.
			requestStr.append("--");
			requestStr.append(BOUNDARY);
			requestStr.append("\r\n"); 
			requestStr.append("Content-Disposition: form-data; name=\"xml\"; filename=\"transfer.xml\"");
			requestStr.append("\r\n"); 
			requestStr.append("Content-Type: text/xml");
			requestStr.append("\r\n"); 
			requestStr.append("\r\n");
			requestStr.append(XMLStr);
			requestStr.append("\r\n");
			requestStr.append("--");
			requestStr.append(BOUNDARY);
			requestStr.append("--");

			Log.d("velvonor","SendToNLIS: " + requestStr.toString());
			wr.write(requestStr.toString().getBytes("UTF-8"));
			wr.flush();
			wr.close();

			// HttpURLConnection throws IOException here for an error status, so such replies land
			// in the catch block with the exception text rather than being parsed.
			InputStream response = new BufferedInputStream(conn.getInputStream());
			BufferedReader in = new BufferedReader(new InputStreamReader(response));
			StringBuilder input = new StringBuilder();
			String inputResponse;		
			while ((inputResponse = in.readLine()) != null) {
				input.append(inputResponse);
				input.append("\n");
			}
			in.close();
			String ResponseStr = input.toString();
			Log.d("velvonor","SendToNLIS: " + ResponseStr);
			// Success is assumed first; each failure branch below sets it back to false.
			success = true;
			if (ResponseStr.contains("<nlis:status>Failure</nlis:status>")) {
				try {
					Log.d("velvonor","SendToNLIS: Send failed");
					m_LastErrorMessage = "At least one NLIS Error occurred, first error: (";
					// Offsets skip the opening tags: '<nlis:message-no>' is 17 characters and
					// '<nlis:text>' is 11. A missing closing tag makes substring throw, which
					// falls back to 'NLIS Error'.
					m_LastErrorMessage += ResponseStr.substring(ResponseStr.indexOf("<nlis:message-no>") + 17, ResponseStr.indexOf("</nlis:message-no>")) + ") ";
					m_LastErrorMessage += ResponseStr.substring(ResponseStr.indexOf("<nlis:text>") + 11, ResponseStr.indexOf("</nlis:text>"));
				} catch (Exception ex) {
					Log.d("velvonor","SendToNLIS: Send Failed, with Exception");
					ex.printStackTrace();
					m_LastErrorMessage = "NLIS Error";
				}
				success = false;
			} else if (ResponseStr.contains("<nlis:parse-error>") |
					ResponseStr.contains("<nlis:error>")) {
				try {
					Log.d("velvonor","SendToNLIS: Send failed with Parse Error");
					m_LastErrorMessage = "At least one NLIS Error occurred, first error: ";
					// '<nlis:description>' is 18 characters long; this branch gives no
					// parenthesised code.
					m_LastErrorMessage += ResponseStr.substring(ResponseStr.indexOf("<nlis:description>") + 18, ResponseStr.indexOf("</nlis:description>"));
				} catch (Exception ex) {
					Log.d("velvonor","SendToNLIS: Send Failed, with Exception");
					ex.printStackTrace();
					m_LastErrorMessage = "NLIS Error";
				}
				success = false;
			} else if (ResponseStr.contains("<nlis:faultstring>")) {
				Log.d("velvonor","SendToNLIS: Send failed with FAULT STRING");
				// Both faultstring variants give the same fixed message; the fault text itself is
				// not extracted.
				m_LastErrorMessage = "NLIS System Error, please contact helpdesk.";
				success = false;
			} else if (ResponseStr.contains("<faultstring>")) {
				Log.d("velvonor","SendToNLIS: Send failed with FAULT STRING");
				m_LastErrorMessage = "NLIS System Error, please contact helpdesk.";
				success = false;
			} else {
				Log.d("velvonor","SendToNLIS: Send Succeeded");
			}

			response.close();
		}
		catch(IOException ex)
		{
			success = false;
			Log.i("Ex While Connecting", ex.getMessage());
			ex.printStackTrace();
			m_LastErrorMessage = "NLIS Error" + ": " + ex.getMessage();
		}
		finally
		{
            Log.d("velvonor","SendToNLIS: HTTP Disconnected");
            conn.disconnect();

		}
		Log.d("velvonor","SendToNLIS: Result - " + Boolean.toString(success));
		return success;
	}
	
	/**
	 * Returns ProcessResponse's verdict on the reply, or false when an IOException occurs.
	 */
	public static boolean SendToWebServer(String uri, String resource, String user, String password, String xml, boolean overwrite)
	{
		m_LastErrorMessage = "";
		boolean success;
		resource = overwrite ? uri + "/" + resource : uri + "/merge/" + resource;
		try
		{
			HttpURLConnection conn = (HttpURLConnection)new URL(resource).openConnection();
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			// Only the connect phase is bounded, at 10 seconds; reads keep the connection's
			// default timeout.
			conn.setConnectTimeout(10000);
			if (overwrite) {
				conn.setRequestMethod("PUT");
			} else {
				conn.setRequestMethod("POST");
			}
			conn.setRequestProperty("Content-Type", "application/xml" );
			// The XML declares UTF-8, so those bytes are sent and counted.
			byte[] body = xml.getBytes("UTF-8");
			conn.setRequestProperty("Content-Length", Integer.toString(body.length));
			// NO_WRAP keeps the Base64 text on one line, since a line break would end the header;
			// the credentials are encoded with the platform default charset.
			conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((user+":"+password).getBytes(), Base64.NO_WRAP));
			
			DataOutputStream wr = new DataOutputStream (conn.getOutputStream ());
			wr.write (body);
			wr.flush ();
			wr.close ();

			// As in SendToNLIS, an error status throws here and is reported through the catch
			// block.
			InputStream response = new BufferedInputStream(conn.getInputStream());
			BufferedReader in = new BufferedReader(new InputStreamReader(response));
			StringBuilder input = new StringBuilder();
			String inputResponse;		
			while ((inputResponse = in.readLine()) != null) {
				input.append(inputResponse);
				input.append("\n");
			}
			in.close();
			success = ProcessResponse(input.toString());
			response.close();
			conn.disconnect();
			return success;
		}
		catch(IOException ex)
		{
			StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            // The full stack trace goes to the log, while only the exception message goes into
            // m_LastErrorMessage.
            Log.i("Ex While Connecting", ex.getMessage() + exceptionAsString); 
			m_LastErrorMessage = "Send to Webserver Error: " + ex.getMessage();
		}
		return false;
	}
	
	// Returns false and sets m_LastErrorMessage if the server reports a failure
	private static boolean ProcessResponse(String ResponseStr)
	{
		// An explicit success=false is checked first; otherwise a numberFailed count above zero is
		// a failure, and any other reply, including one with neither tag, is success.
		String SuccessFalseTag = "<ads:success>false</ads:success>";
		String NumberFailedTag = "<ads:numberFailed>";
		int CodeStart;
		int CodeEnd;
		int MsgStart;
		if (ResponseStr.contains(SuccessFalseTag))
		{
			try
			{
				// returnCode and returnMessage are looked up only after the success tag. Offsets
				// add tag lengths, 16 for '<ads:returnCode>' and 19 for '<ads:returnMessage>', so
				// '<ads:returnCode>E7</ads:returnCode>' yields 'E7'.
				int RespStart = ResponseStr.indexOf(SuccessFalseTag)+ SuccessFalseTag.length(); 
				CodeStart = ResponseStr.indexOf("<ads:returnCode>", RespStart) + 16;
				CodeEnd = ResponseStr.indexOf("</ads:returnCode>", CodeStart);
				String ErrorCode = ResponseStr.substring(CodeStart,CodeEnd);
				MsgStart = ResponseStr.indexOf("<ads:returnMessage>", CodeEnd) + 19;
				String ErrorMessage = ResponseStr.substring(MsgStart,ResponseStr.indexOf("</ads:returnMessage>", MsgStart));
				m_LastErrorMessage = "At least one error occurred, first error: (";
				m_LastErrorMessage += ErrorCode + ") ";
				m_LastErrorMessage += ErrorMessage;
			}
			catch (Exception ex)
			{
				// A missing tag makes indexOf return -1 and substring throw; the method still
				// returns false, with the exception text.
				m_LastErrorMessage = "Send to Webserver Error: " + ex.getMessage();
			}
			return false;
		}
		else
		if (ResponseStr.contains(NumberFailedTag))
		{
			try
			{
				int RespStart = ResponseStr.indexOf(NumberFailedTag)+ NumberFailedTag.length(); 
				CodeEnd = ResponseStr.indexOf("</ads:numberFailed>");
				// The text between the numberFailed tags must parse as an integer: '0' falls
				// through to success, '3' reports the first returnCode after the count, and
				// non-numeric text throws NumberFormatException and returns false.
				if (Integer.parseInt(ResponseStr.substring(RespStart, CodeEnd)) > 0)
				{
					CodeStart = ResponseStr.indexOf("<ads:returnCode>", CodeEnd) + 16;
					CodeEnd = ResponseStr.indexOf("</ads:returnCode>", CodeStart);
					String ErrorCode = ResponseStr.substring(CodeStart,CodeEnd);
					MsgStart = ResponseStr.indexOf("<ads:returnMessage>", CodeEnd) + 19;
					String ErrorMessage = ResponseStr.substring(MsgStart,ResponseStr.indexOf("</ads:returnMessage>", MsgStart));
					m_LastErrorMessage = "At least one error occurred, first error: (";
					m_LastErrorMessage += ErrorCode + ") ";
					m_LastErrorMessage += ErrorMessage;
					return false;
				}
			}
			catch (Exception ex)
			{
				m_LastErrorMessage = "Send to Webserver Error: " + ex.getMessage();
				return false;
			}
		}
		return true;
	}
}
