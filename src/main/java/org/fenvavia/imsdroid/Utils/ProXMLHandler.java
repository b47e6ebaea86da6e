/*
 * Copies account settings and options from a parsed XML DOM Document into string fields, which the
 * getters then return. The constructor calls getvalue once for each tag constant. The six
 * mandatory tags come first; if any of them is missing or empty, construction aborts with an
 * exception. The optional tags follow; if one of them fails, the failure is only logged and its
 * field stays null. After construction the getters just return the stored text, except getImpu,
 * which builds a URI, and getThemeName, which checks the name against the known themes.
 */
package org.fenvavia.imsdroid.Utils;

import android.util.Log;

import org.fenvavia.ngn.utils.PreferencesUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProXMLHandler {
	private  static final String TAG = ProXMLHandler.class.getCanonicalName();
	
	/**
	 * These are the element names looked up in the document. getvalue compares tags by reference,
	 * so callers must pass these constants themselves and not equal strings built elsewhere.
	 */
	public static final String TAG_DISPLAY_NAME= "displayName";
	public static final String TAG_SIP_NUMBER  = "sipNumber";
	public static final String TAG_DOMAINE     = "domaine";
	public static final String TAG_PROXY       = "proxy";
	public static final String TAG_PORT        = "port";
	public static final String TAG_SU          = "superUtilisateur";
	public static final String TAG_PWD         = "password";
	public static final String TAG_THEME_NAME  = "THEME_NAME";
	public static final String TAG_AEC         = "GENERAL_AEC";
	public static final String TAG_NETWORK_TRANSPORT = "NETWORK_TRANSPORT";
	public static final String TAG_OUTGOINGCALL = "outgoingCall";
	public static final String TAG_SENDTEXT = "sendText";
	public static final String TAG_HASHTEMP = "hashTemp";
	public static final String TAG_MAIL = "mail";
	public static final String TAG_EMERGENCY_NUM = "EMERGENCY_NUM";
	public static final String TAG_SIP_SECURE = "SIP_SECURE";
	public static final String TAG_NETWORK_QUALITY = "NETWORK_QUALITY";
	public static final String TAG_CALL_MONITORING = "callMonitoring";
	public static final String TAG_HARDWARE_ENCODING = "HARDWARE_ENCODING";
	public static final String TAG_SERVICE_API = "serviceApi";
	public static final String TAG_PREPAID = "PREPAID";
	public static final String TAG_TTA = "tta_prefix";
	public static final String TAG_UID = "uid";
	public static final String TAG_API_REST = "apiRest";
	
	/**
	 * Each field holds the text of its element. It stays null until read, and stays null for good
	 * when its optional element is absent or empty.
	 */
	String displayName = null;
	String sipNumber = null;
	String pwd   = null;
	String domaine = null;
	String proxy = null;
	String port = null;
	String su     = null;
	String themeName = null;
	String sendText = null;
	String networkTransport = null;
	String outgoingCall = null;
	String hashTemp = null;
	String email = null;
	String emergencyNum = null;
	String sipsecure = null;
	String networkQuality = null;
	String callMonitoring = null;
	String hardwareEncoding = null;
	String serviceAPI = null;
	String prepaid = null;
	String ttaPrefix = null;
	String uid = null;
	String restAPI = null;
	
	/**
	 * A null p_dom also ends up here: getvalue catches the NullPointerException and returns false,
	 * so the constructor throws "Invalid fields displayName".
	 */
	public ProXMLHandler(Document p_dom) throws Exception
	{
		// The mandatory tags are checked in this order, and the first failure stops the rest. For
		// example, a document without a port element throws "Invalid fields port", and uid is
		// never read.
		try {
			if (getvalue(p_dom, TAG_DISPLAY_NAME) == false)
				throw new Exception("Invalid fields " + TAG_DISPLAY_NAME);
			if (getvalue(p_dom, TAG_SIP_NUMBER) == false)
				throw new Exception("Invalid fields " + TAG_SIP_NUMBER);
			if (getvalue(p_dom, TAG_DOMAINE) == false)
				throw new Exception("Invalid fields " + TAG_DOMAINE);
			if (getvalue(p_dom, TAG_PROXY) == false)
				throw new Exception("Invalid fields " + TAG_PROXY);
			if (getvalue(p_dom, TAG_PORT) == false)
				throw new Exception("Invalid fields " + TAG_PORT);
			if (getvalue(p_dom, TAG_UID) == false)
				throw new Exception("Invalid fields " + TAG_UID);
		}
		catch (Exception ex)
		{
			// Logging and then rethrowing hands the same exception to the caller, so no
			// half-filled handler is returned.
			Log.e(TAG,"ProXMLHandler  failed " + ex.getMessage());
			throw ex;
		}
 				
		// Not mandatory
		getvalue(p_dom, TAG_THEME_NAME);
		getvalue(p_dom, TAG_AEC);
		getvalue(p_dom, TAG_NETWORK_TRANSPORT);
		getvalue(p_dom, TAG_OUTGOINGCALL);
		getvalue(p_dom, TAG_SENDTEXT);
		getvalue(p_dom, TAG_HASHTEMP);
		getvalue(p_dom, TAG_MAIL);
		getvalue(p_dom, TAG_EMERGENCY_NUM);
		getvalue(p_dom, TAG_SIP_SECURE);
		getvalue(p_dom, TAG_NETWORK_QUALITY);
		getvalue(p_dom, TAG_CALL_MONITORING);
		getvalue(p_dom, TAG_HARDWARE_ENCODING);
		getvalue(p_dom, TAG_SU);
		getvalue(p_dom, TAG_SERVICE_API);
		getvalue(p_dom, TAG_PWD);
		getvalue(p_dom, TAG_PREPAID);
		getvalue(p_dom, TAG_TTA);
		getvalue(p_dom, TAG_API_REST);
				
		// The password is left out of this summary.
		Log.d(TAG,"Parse result displayName[" + displayName + "] sipNumber[" + sipNumber + "] domaine["+ domaine +"] proxy["+ proxy +":"+port+"]");
	}
	
	/**
	 * Returns false only when a mandatory tag can't be read, or when a non-optional tag matches
	 * none of the six mandatory fields. Results are written into the instance fields as side
	 * effects.
	 */
	private boolean getvalue(Document p_dom ,String p_tag)
	{ Boolean result = true;
	  Log.d(TAG,"getvalue [" + p_tag + "]");
		
		// Any tag missing from this list is treated as mandatory, including a string that equals a
		// constant but is a different object.
		boolean optional = (p_tag == TAG_THEME_NAME || p_tag == TAG_AEC || p_tag == TAG_NETWORK_TRANSPORT || p_tag == TAG_OUTGOINGCALL ||
			p_tag == TAG_SENDTEXT || p_tag == TAG_HASHTEMP || p_tag == TAG_MAIL || p_tag == TAG_EMERGENCY_NUM ||
			p_tag == TAG_SIP_SECURE || p_tag == TAG_NETWORK_QUALITY || 
			p_tag == TAG_CALL_MONITORING || p_tag == TAG_HARDWARE_ENCODING || 
			p_tag == TAG_SU || p_tag == TAG_SERVICE_API || p_tag == TAG_PWD || 
			p_tag == TAG_PREPAID || p_tag == TAG_TTA || p_tag == TAG_API_REST
				);
		
		if (!optional)
		{
		try  {
			// item(0) is null when the tag is absent, and getFirstChild is null when the element
			// is empty. Either case throws a NullPointerException, which the catch turns into
			// false. Only the first element with the tag is used, even if the tag repeats. If the
			// first child is itself an element, DOM gives a null node value, and null is stored as
			// a success.
			Element eltag = (Element)p_dom.getElementsByTagName(p_tag).item(0);
			String valuetag=eltag.getFirstChild().getNodeValue();
			Log.d(TAG,"entry[" + p_tag + "] value[" + valuetag + "]");
			
			if (p_tag == TAG_DISPLAY_NAME)
				displayName = valuetag;	
			else if (p_tag == TAG_SIP_NUMBER)
				sipNumber = valuetag;
			else if (p_tag == TAG_DOMAINE)
				domaine = valuetag;
			else if (p_tag == TAG_PROXY)
				proxy = valuetag;
			else if (p_tag == TAG_PORT)
				port = valuetag;
			else if (p_tag == TAG_UID)
				uid = valuetag;
			else 
				{
				Log.e(TAG,"getvalue  failed unknown fields[" + p_tag + "] ");
				result = false;
				}
		}
		catch (Exception ex)
		{
		  Log.e(TAG,"ProXMLHandler Mandatory fields [" + p_tag + "] failed :" + ex.getMessage());
		  result = false;
		}
		}
		else
		{
		 try  {
				Element eltag = (Element)p_dom.getElementsByTagName(p_tag).item(0);
				String valuetag=eltag.getFirstChild().getNodeValue();
				// The password value is masked so it never reaches the log.
				Log.d(TAG,"entry[" + p_tag + "] value[" + (p_tag == TAG_PWD ? "****" : valuetag) + "]");
				if (p_tag == TAG_THEME_NAME)
					themeName   = valuetag;
				else if (p_tag == TAG_NETWORK_TRANSPORT)
					networkTransport  = valuetag;
				else if (p_tag == TAG_OUTGOINGCALL)
					outgoingCall  = valuetag;
				else if (p_tag == TAG_SENDTEXT)
					sendText  = valuetag;
				else if (p_tag == TAG_HASHTEMP)
					hashTemp  = valuetag;
				else if (p_tag == TAG_MAIL)
					email  = valuetag;
				else if (p_tag == TAG_EMERGENCY_NUM)
					emergencyNum  = valuetag;
				else if (p_tag == TAG_SIP_SECURE)
					sipsecure = valuetag;
				else if (p_tag == TAG_NETWORK_QUALITY)
					networkQuality = valuetag;
				else if (p_tag == TAG_CALL_MONITORING)
					callMonitoring = valuetag;
				else if (p_tag == TAG_HARDWARE_ENCODING)
					hardwareEncoding = valuetag;
				else if (p_tag == TAG_SU)
					su = valuetag;
				else if (p_tag == TAG_SERVICE_API)
					serviceAPI = valuetag;
				else if (p_tag == TAG_PREPAID)
					prepaid = valuetag;
				else if (p_tag == TAG_TTA)
					ttaPrefix = valuetag;
				else if (p_tag == TAG_PWD)
					pwd = valuetag;
				else if (p_tag == TAG_API_REST)
					restAPI = valuetag;			
			}
			catch (Exception ex)
			{
			  Log.e(TAG,"ProXMLHandler Not mandatory fields[" + p_tag + "] failed :" + ex.getMessage());
			}
		// An optional tag never fails the constructor, whether it was read or not.
		result = true;
		}
		return result;
	}
		
	public String getDisplayName(){
		return displayName;
	}
	public String getImpi(){
		return sipNumber;
	}
	public String getSu(){
		return su;
	}
	/**
	 * Builds the URI from two stored values: sipNumber "1001" and domaine "d" give "sip:1001@d".
	 * If either value is unset, the word "null" is concatenated into the result.
	 */
	public String getImpu(){
		return "sip:" + sipNumber + "@" + domaine;
	}
	public String getPassword(){
		return pwd;
	}
	public String getDomaine(){
		return domaine;
	}
	public String getProxy(){
		return proxy;
	}
	public String getPort() {
		return port;
	}
	public String getNetworkTransport() {
		return networkTransport;
	}
	public String getOutgoingCall() {
		return outgoingCall;
	}
	public String getThemeName() {
		// Returns the stored name only when it exactly matches, case-sensitively, one of the names
		// from PreferencesUtils.getThemesNames(). Otherwise it returns null, so an unknown theme
		// is treated like a missing one.
		if (themeName != null) { 
			String[] themes = PreferencesUtils.getThemesNames();
			for (String theme : themes) {
				if (themeName.equals(theme)) { 
					return themeName; 
				}
			}
		}
		return null;
	}
	public String getSendText() {
		return sendText;
	}
	public String getHashTemp() {
		return hashTemp;
	}
	public String getEmail() {
		return email;
	}
	public String getEmergencyNum() {
		return emergencyNum;
	}
	public String getSipSecure() {
		return sipsecure;
	}
	public String getNetworkQuality() {
		return networkQuality;
	}
	public String getCallMonitoring() {
		return callMonitoring;
	}
	public String getHardwareEncoding() {
		return hardwareEncoding;
	}
	public String getServiceAPI() {
		return serviceAPI;
	}
	public String getPrepaid() {
		return prepaid;
	}
	public String getTTAPrexix() {
		return ttaPrefix;
	}
	public String getUID() {
		return uid;
	}
	public String getRestAPI() {
		return restAPI;
	}
}
