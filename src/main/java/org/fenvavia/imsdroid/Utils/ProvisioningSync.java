/*
 * Builds a provisioning URL from the device MAC address and one of two credential sets, then
 * fetches it and applies the answer. The first constructor uses the external-command hash, plus an
 * optional number, conference and media type. The second uses a login and password. get() waits
 * for the network, sends an HTTP GET and, on a 200 whose XML body parses, copies the values into
 * the configuration service, commits them and starts SIP registration. Each failure is broadcast
 * to this application as a registration event. mStringUrl is only set by a constructor, so get()
 * relies on a completed construction.
 */
package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import fr.drasatra.djanah.djanah;
import fr.drasatra.engine.Engine;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnExtCmdService;
import org.fenvavia.ngn.services.INgnNetworkService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.PreferencesUtils;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ProvisioningSync {
	private final static String TAG = ProvisioningSync.class.getCanonicalName();
	private final INgnConfigurationService mConfigurationService;
	private final INgnSipService mSipService;
	private final INgnExtCmdService mExtCmdService;
	/**
	 * Set by either constructor and read by get(). Once a constructor returns it is never null,
	 * because a failure during construction is rethrown.
	 */
	protected String mStringUrl = null;
	public static final String REGISTRATION_CANCELLED_BY_USER = "registration_cancelled_by_user";
	/**
	 * Passed to the SIP service when registration starts after a valid answer.
	 */
	private Context mCtx = null;
	
	public ProvisioningSync(Context p_ctx) throws Exception
	{
		String l_Index = "";
		// Runs before the try, so a failure while reading the MAC address propagates without the
		// "creation failed" log. The MAC value is sent wrapped in double quotes (%22).
		mCtx = p_ctx;
		l_Index = "%22" + Engine.getInstance().getNetworkService().getMacAdress();
		l_Index += "%22";
		try
		{
			mConfigurationService = Engine.getInstance().getConfigurationService();
			mSipService = Engine.getInstance().getSipService();
			mExtCmdService = Engine.getInstance().getExtCmdService();
			String l_Hash;
			// URLEncoder throws NullPointerException on null, so every ext-cmd value used here
			// must be non-null.
			l_Hash = URLEncoder.encode(mExtCmdService.getExtCmdOutCallHash(), "UTF-8");
			String l_Num = "";
			String l_conf = "";
			String l_mediaType = "";
			
			
			// Each optional parameter is added only when the ext-cmd value is non-empty. For
			// example, a number of "123" yields "&num=123".
			if (!mExtCmdService.getExtCmdOutCallNum().equals(""))
				l_Num  = "&num=" + URLEncoder.encode(mExtCmdService.getExtCmdOutCallNum(), "UTF-8");
			if (!mExtCmdService.getExtCmdOutCallConf().equals(""))
				l_conf = "&conf=" + URLEncoder.encode(mExtCmdService.getExtCmdOutCallConf(), "UTF-8");
			if (!mExtCmdService.getExtCmdCallMediaType().toString().equals(""))
				l_mediaType = "&mediaType=" + URLEncoder.encode(mExtCmdService.getExtCmdCallMediaType().toString(), "UTF-8");
			
			Log.v(TAG,"Provisioning requested hash["+l_Hash+"] conf["+l_conf+"] num["+l_Num+"]");
			
			// Result shape: domain + "ident.php?type=android&mac=%22<mac>%22&hash=<hash>",
			// followed by conf, then num, then mediaType, each present only if non-empty.
			mStringUrl = Engine.getProvisioningDomain()+"ident.php?type=android&mac=" + l_Index + "&hash="+l_Hash;
			
			if ((l_conf != null) && (!l_conf.equals("")))
				mStringUrl += l_conf;
			
			if ((l_Num != null) && (!l_Num.equals("")))
				mStringUrl += l_Num;
			
			if ((l_mediaType != null) && (!l_mediaType.equals("")))
				mStringUrl += l_mediaType;
			
			Log.v(TAG,"Provisioning requested with:"+mStringUrl);
		}
		catch (Exception e)
		{
			Log.e(TAG,"Provisioning creation failed " + e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Login variant. It sends no hash or call parameters, so the server identifies the device by
	 * its login, password and MAC.
	 */
	public ProvisioningSync(Context p_ctx,String p_login,String p_password) throws Exception
	{
		
		String l_Index = "";
	
		mCtx = p_ctx;
		l_Index = "%22" + Engine.getInstance().getNetworkService().getMacAdress();
		l_Index += "%22";
		
		try
		{
			String l_Login;
			String l_Password;
			
			// Encoding turns any '&' in the password into %26. The password value therefore can
			// never contain a literal "&mac=" that would cut the masking short.
			l_Login = URLEncoder.encode(p_login, "UTF-8");
			l_Password = URLEncoder.encode(p_password, "UTF-8");
			
			mConfigurationService = Engine.getInstance().getConfigurationService();
			mSipService = Engine.getInstance().getSipService();
			mExtCmdService = Engine.getInstance().getExtCmdService();
			
			// "&mac=" must stay directly after the password, because maskPassword only hides the
			// text between "&password=" and the first "&mac=".
			mStringUrl = Engine.getProvisioningDomain()+"ident.php?type=android&login=" + l_Login
						+ "&password=" + l_Password + "&mac=" + l_Index;
			Log.v(TAG,"Provisioning requested with:"+maskPassword(mStringUrl));
		}
		catch (Exception e)
		{
			Log.e(TAG,"Provisioning creation failed " + e.getMessage());
			throw e;
		}

	}
	/**
	 * Replaces " < > & ' with HTML entities, e.g. "a&b" becomes "a&amp;b". Characters above 127
	 * reach the switch but fall to the default branch and are appended unchanged.
	 */
	public static String htmlEncode(String s){

		StringBuilder out = new StringBuilder();
		// A null argument throws NullPointerException on s.length().
		for(int i=0; i<s.length(); i++)
		{
			char c = s.charAt(i);
			if(c > 127 || c=='"' || c=='<' || c=='>' || c=='&' || c=='\'')
			{    			
				switch(c) {
			    case '"':{out.append("&quot;");break;}		
			    case '<':{out.append("&lt;");break;}					
			    case '>':{out.append("&gt;");break;}
			    case '&':{out.append("&amp;");break;}
			    case '\'':{out.append("&#39;");break;}
				default:{out.append(c);}
			}
			}
			else out.append(c);
		}
		return out.toString();
	}

	// hides the password parameter of a provisioning URL before it is logged
	private static String maskPassword(String url)
	{
		if (url == null)
			return null;
		// The reluctant ".*?" stops at the first "&mac=". For example,
		// "...&password=s3cr&mac=%22..." logs as "...&password=***&mac=%22...". URLs without a
		// password, such as those built by the hash constructor, pass through unchanged.
		return url.replaceAll("&password=.*?&mac=", "&password=***&mac=");
	}

	/**
	 * Returns true only when the network came up, the server answered 200, and the body parsed and
	 * was applied. Every other outcome returns false, and each one except an interrupt during the
	 * wait also broadcasts an event.
	 */
	public   boolean get()
	{	
		final INgnNetworkService networkService;
		
		boolean result = false;
		networkService = NgnEngine.getInstance().getNetworkService();

		Log.d(TAG, "ProvisioningSync : Start http request :"+maskPassword(mStringUrl));
		
		try
		{
			// attendre que l'on ait du réseau
			
			for (int i = 0; (i < 20)  && (networkService.IsConnected() == false)  ; i++){
				try {
					Thread.sleep(500);
					Log.d(TAG, "doInBackground wait network!");
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Restores the interrupt flag so the caller can still see it. It returns
					// without broadcasting any registration event.
					Thread.currentThread().interrupt();
					return false;
				}
			}

			// Checked again after the loop because the loop may have ended by running out of
			// attempts rather than by connecting.
			if  (networkService.IsConnected() == false)
			{
				result = false;
				Log.w(TAG,"Provisioning network failed");
				sendRegistrationEvent(NgnRegistrationEventTypes.REGISTRATION_NOK);
			}else
				result = true;

			if (result)
			{

				Log.v(TAG,"Provisioning requested with:"+maskPassword(mStringUrl));

				// la phase de provisioning
				HttpClient client = new DefaultHttpClient();

				HttpGet get = new HttpGet(mStringUrl);

				// A connection or I/O failure throws here and is handled by the catch below, which
				// broadcasts REGISTRATION_NOK instead of REGISTRATION_IDENT_NOK.
				HttpResponse response = client.execute(get);
				HttpEntity entity = response.getEntity();

				int l_res = response.getStatusLine().getStatusCode();

				Log.d(TAG,"Provisioning requested respons ["+l_res+"] "+response.getStatusLine().toString());

				// Any status other than 200, such as 403 or 500, counts as an identification
				// failure, not a network failure.
				if (l_res != 200)
				{
					result = false;
					Log.w(TAG,"Provisioning identification failed");
					sendRegistrationEvent(NgnRegistrationEventTypes.REGISTRATION_IDENT_NOK);
				}else
				{
					// A 200 with no body is no valid document either.
					result = applyAnswer(entity != null ? entity.getContent() : null);
				}
				// Releases the client's connections after both the 200 and the non-200 paths.
				client.getConnectionManager().shutdown();
			}
		}
		catch (Exception e)
		{
			// The server could not be reached or the answer not read.
			result = false;
			Log.e(TAG,"Provisioning creation failed " + e.getMessage());
			sendRegistrationEvent(NgnRegistrationEventTypes.REGISTRATION_NOK);
		}
		
		
		return result;

	}

	/**
	 * Applies a 200 answer: the configuration is updated from the document and SIP registration
	 * starts; without a valid document REGISTRATION_IDENT_NOK is broadcast. Blocks on I/O, so it
	 * must run off the UI thread.
	 */
	protected boolean applyAnswer(InputStream instream) throws Exception
	{
		// The short-circuit skips ParseDoc when there is no body, so a null stream is treated
		// exactly like an unparsable document.
		boolean result = instream != null && ParseDoc(instream);
		if (!result)
		{
			Log.w(TAG,"Provisioning identification failed");
			sendRegistrationEvent(NgnRegistrationEventTypes.REGISTRATION_IDENT_NOK);
		}else
			mSipService.register(mCtx,true);
		// The stream is closed on both the success and failure paths, after registration has been
		// started.
		if (instream != null)
			instream.close();
		return result;
	}

	/**
	 * Reports a failed provisioning to this application as a registration event with code 503.
	 */
	protected void sendRegistrationEvent(NgnRegistrationEventTypes type)
	{
		Intent intent = new Intent(UtilsNetworkBroadcast.ACTION_REGISTRATION_CHANGED);
		// The event carries id 0, the given type, code 503 and an empty text. setPackage limits
		// delivery to receivers in this application's package.
		intent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED, new NgnRegistrationEventArgs(0, type, (short)503, ""));
		intent.setPackage(NgnApplication.getContext().getPackageName());
		NgnApplication.getContext().sendBroadcast(intent);
	}

	/**
	 * Writes each value the answer carries and leaves the stored value unchanged when a getter
	 * returns null. SU mode, prepaid status, run mode and the first-launch flag are written on
	 * every call, whether or not the answer has them.
	 */
	private void UpdateConfig(ProXMLHandler xmlHandler)
	{
		boolean l_SUMode;
		
		// SU mode is true only for the exact text "1". A missing value or anything else, such as
		// "true", stores false.
		if (xmlHandler.getSu() != null)
			l_SUMode = xmlHandler.getSu().equals("1");
		else
			l_SUMode = false;
		
		mConfigurationService.putBoolean(
				"SU_MODE.", l_SUMode);
		
		if (xmlHandler.getDisplayName() != null)
			mConfigurationService.putString(
					"IDENTITY_DISPLAY_NAME.", 
					xmlHandler.getDisplayName());
		
		if (xmlHandler.getImpi() != null)
			mConfigurationService.putString(
					"IDENTITY_IMPI.", 
					xmlHandler.getImpi());
		
		if (xmlHandler.getImpu() != null)
			mConfigurationService.putString(
					"IDENTITY_IMPU.", 
					xmlHandler.getImpu());
		
		if (xmlHandler.getPassword() != null)
			mConfigurationService.putString(
					"IDENTITY_PASSWORD.", 
					xmlHandler.getPassword());
		
		if (xmlHandler.getDomaine() != null)
			mConfigurationService.putString(
					"NETWORK_REALM.", 
					xmlHandler.getDomaine());
		
		if (xmlHandler.getProxy() != null)
			mConfigurationService.putString(
					"NETWORK_PCSCF_HOST.", 
					xmlHandler.getProxy());
		
		// A non-numeric port such as "50x" makes parseInt throw. ParseDoc catches it, so
		// SaveConfig is never reached, nothing from this answer is committed, and get() reports an
		// identification failure.
		if (xmlHandler.getPort() != null)
			mConfigurationService.putInt(
					"NETWORK_PCSCF_PORT.", 
					Integer.parseInt(xmlHandler.getPort()));
		
		// The theme is taken from the answer only in SU mode. Otherwise the stored theme is kept.
		if (l_SUMode && (xmlHandler.getThemeName()!=null))
			mConfigurationService.putString(
					"GENERAL_THEME_NAME.", 
					xmlHandler.getThemeName());
		
		// Case-insensitive mapping: "tcp" becomes TCP, "Tls" becomes TLS, and any other value,
		// such as "udp", becomes AUTO.
		if (xmlHandler.getNetworkTransport() != null)
			mConfigurationService.putString(
					"NETWORK_TRANSPORT.", 
					xmlHandler.getNetworkTransport().toUpperCase().equals("TCP")?"TCP":
							    	  xmlHandler.getNetworkTransport().toUpperCase().equals("TLS")?"TLS":
							    			  "AUTO"); 
		
		// The send text goes to the ext-cmd service, not to the stored configuration.
		if (xmlHandler.getSendText() != null)
			mExtCmdService.setExtCmdSendText(xmlHandler.getSendText());
		
		if (xmlHandler.getEmergencyNum() != null)
			mConfigurationService.putString(
					"IVES_EMERGENCY_NUM.", 
					xmlHandler.getEmergencyNum());

		// Read by the portal pages, the REST clients, the history, the prepaid balance, the
		// settings and the login screen (run mode the account was provisioned in; once an account
		// is provisioned, the login screen opens on its form, no longer on the welcome page).
		if (xmlHandler.getHashTemp() != null)
			mConfigurationService.putString("IVES_HASHTEMP.", xmlHandler.getHashTemp());
		if (xmlHandler.getServiceAPI() != null)
			mConfigurationService.putString("IVES_SERVICE_API.", xmlHandler.getServiceAPI());
		if (xmlHandler.getRestAPI() != null)
			mConfigurationService.putString("IVES_REST_API.", xmlHandler.getRestAPI());
		if (xmlHandler.getTTAPrexix() != null)
			mConfigurationService.putString("IVES_TTA_PREXIX.", xmlHandler.getTTAPrexix());
		if (xmlHandler.getEmail() != null)
			mConfigurationService.putString("IVES_EMAIL.", xmlHandler.getEmail());
		// "1".equals also copes with a null value, so a missing prepaid flag stores false.
		mConfigurationService.putBoolean("IVES_PREPAID_BALANCE_STATUS.", "1".equals(xmlHandler.getPrepaid()));
		mConfigurationService.putString("IVES_RUN_MODE.", Engine.getRunMode().name());
		mConfigurationService.putBoolean("IVES_IS_FIRST_LAUNCH.", false);
		
		// Committed before UpdateEngine runs. UpdateEngine only changes the ext-cmd service and
		// needs no further commit.
		SaveConfig();
		UpdateEngine(xmlHandler);
	}
	
	/**
	 * Replaces the outgoing number with the one in the answer only while an ext-cmd hash is set
	 * and the answer has a number. It returns true in every case.
	 */
	private boolean UpdateEngine(ProXMLHandler xmlHandler)
	{
		
		if (!mExtCmdService.getExtCmdOutCallHash().equals(""))
		{
			if (xmlHandler.getOutgoingCall() != null)
				mExtCmdService.setExtCmdOutCallNum(xmlHandler.getOutgoingCall());
		}
		return true;
	}
	
	/**
	 * On a successful commit it records the app version and applies the default preference values.
	 * It returns true even when the commit fails, so callers cannot detect that case from the
	 * result.
	 */
	private boolean SaveConfig()
	{
		if(mConfigurationService.commit()){
			PreferencesUtils.setVersions(djanah.getVersionName());
			PreferencesUtils.setAppDefaultValues();
		}
		else Log.e(TAG, "Failed to commit() configuration");

		return true;
	}
	
	/**
	 * Parses the stream as XML and applies it through UpdateConfig. It returns true only if both
	 * finish. Any exception from parsing or applying is logged and turned into false.
	 */
	private boolean ParseDoc(InputStream instream)
	{
		boolean retval;
		
		DocumentBuilderFactory dbf;
		DocumentBuilder db;
        Document doc;
		ProXMLHandler xmlHandler;
	
		retval = false;
		
		try {
			
			dbf = DocumentBuilderFactory.newInstance();
			db = dbf.newDocumentBuilder();
			// never resolve external entities of the received document
			db.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Returning an empty source makes every DTD or external entity read as empty
					// text instead of being fetched.
					return new InputSource(new StringReader(""));
				}
			});
			Log.v(TAG, "input text to parse:"+instream);
			
			doc = db.parse(instream);
			xmlHandler = new ProXMLHandler(doc);
			
			UpdateConfig(xmlHandler);
			
			retval = true;
		}
		catch (Exception ex)
		{

            Log.e(TAG,"ParseDoc  failed ", ex);
            
		}
		
		return retval;
	}

}
