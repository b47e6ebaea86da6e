/*
 * Holds the state of one external command: a request whose parameters are filled in through
 * setters and which ends by opening a result URL or an error URL in a browser. Callers set the
 * command fields, may parse a remote-party URL into the url-info fields with extCmdExtractUrlInfo,
 * and finish with endOfExtCmd. endOfExtCmd opens the out URL on StatusTrue or the error URL on any
 * other status except StatusUnknown, then clears the command fields. resetExtCmdFields clears two
 * groups separately: command fields on every call, and url-info and call fields only on call
 * shutdown. getUrlInfo rebuilds a query string from the stored url-info fields.
 */
package org.fenvavia.ngn.services.impl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnExtCmdService;

public class NgnExtCmdService extends NgnBaseService implements INgnExtCmdService {

	private final static String TAG = NgnExtCmdService.class.getCanonicalName();
	/**
	 * Authority a remote-party URL must have for extCmdExtractUrlInfo to read its query; the four
	 * constants after it are the query keys read there and written back by getUrlInfo.
	 */
	private final static String URLINFO_IVES_AUTH = "www.vendor.example";
	private final static String QUERY_URLINFO_ACTION = "action";
	private final static String QUERY_URLINFO_CHARGING_VECTOR = "chargingVector";
	private final static String QUERY_URLINFO_CONF = "conf";
	private final static String QUERY_URLINFO_ETAT = "etat";

	// NgnExtCmd fields
	private String mExtCmdOutCallNum;
	/**
	 * Like the other command fields here, this is set to an empty string by each resetExtCmdFields
	 * call, whatever flags are given.
	 */
	private String mExtCmdOutCallHash;
	private String mExtCmdOutCallConf;
	private String mExtCmdOutUrl;
	private String mExtCmdErrorUrl;
	private String mExtCmdLogin;
	private String mExtCmdPwd;
	private String mExtCmdScreen;
	private String mExtCmdConfigValue;

	// NgnExtCmd internal
	private eExtCmdMode mExtCmdMode;
	private eExtCmdStatus mExtCmdStatus;
	/**
	 * These url-info and call fields are cleared only when resetExtCmdFields gets bCallShutdown
	 * true, so they outlive endOfExtCmd, which resets with false.
	 */
	private String mInfoRemotePartyUri;
	private String mUrlInfoAction;
	private String mUrlInfoChargingVector;
	private String mUrlInfoConf;
	private String mUrlInfoEtat;
	/**
	 * Starts empty in the constructor and is not cleared by any reset; its setter ignores null.
	 */
	private String mContentTitle;
	private String mRequestCall;
	/**
	 * Not touched by resetExtCmdFields, so it keeps its value across commands until set again, and
	 * it starts as null.
	 */
	private String mExtCmdSendText;
	private NgnMediaType mCallMediaType;
	/**
	 * Read and written only through the synchronized setter and getter below.
	 */
	private Boolean mWebViewExecuteExtCmd;
	/**
	 * Set only by extCmdExtractUrlInfo when etat and action form one of two recognised pairs;
	 * cleared on call shutdown.
	 */
	private boolean isRelayedCall;

	public NgnExtCmdService(){
		super();
		mExtCmdMode = eExtCmdMode.ModeUnknow;
		mExtCmdStatus = eExtCmdStatus.StatusUnknown;
		mWebViewExecuteExtCmd = false;
		isRelayedCall = false;
		mContentTitle ="";

		// Sets every command and url-info string to empty and the media type to None, so the
		// equals checks in getUrlInfo and extCmdExtractUrlInfo start from non-null values.
		resetExtCmdFields(true);
	}

	@Override
	protected void finalize() throws Throwable{
		Log.d(TAG, "Destroy external command service ...");
		super.finalize();
	}

	/* start / stop for ngn service */
	@Override
	public boolean start() {
		Log.d(TAG, "starting...");
		return true;
	}

	@Override
	public boolean stop() {
		Log.d(TAG, "stopping...");
		return true;
	}

	@Override
	public void resetExtCmdFields(boolean bCallShutdown) {
		// Shorthand for a reset that also sets the media type back to None.
		resetExtCmdFields(bCallShutdown, true);
	}

	@Override
	public void resetExtCmdFields(boolean bCallShutdown, boolean bResetMediaType){
		mExtCmdOutCallNum = "";
		mExtCmdOutCallHash = "";
		mExtCmdOutCallConf = "";
		
		mExtCmdOutUrl ="";
		mExtCmdErrorUrl="";
		mExtCmdLogin="";
		mExtCmdPwd="";
		mExtCmdScreen="";
		mExtCmdConfigValue="";
		mExtCmdMode =eExtCmdMode.ModeUnknow;
		
		// On call shutdown, also forget the status, parsed url info, remote party, call request
		// and relayed flag.
		if(bCallShutdown){
			mExtCmdStatus = eExtCmdStatus.StatusUnknown;
			mUrlInfoAction = "";
			mUrlInfoChargingVector = "";
			mUrlInfoConf = "";
			mUrlInfoEtat = "";
			mInfoRemotePartyUri="";
			mRequestCall="";
			isRelayedCall = false;
		}

		if(bResetMediaType){
			mCallMediaType = NgnMediaType.None;
		}
	}

	@Override
	public boolean extCmdExtractUrlInfo(String urlRemoteParty){
		boolean bExtractionOK = false;

		Uri extCmdUrl = null;
		String urlInfoAction = null;
		String urlInfoChargingVector = null;
		String urlInfoConf = null;
		String urlInfoEtat = null;

		Log.d(TAG, "extCmdExtractUrlInfo ["+urlRemoteParty+"]");
		try{
			extCmdUrl = Uri.parse(urlRemoteParty);

			// Only URLs with a path, a query and the expected authority are read. If there is no
			// authority, getAuthority returns null, and the exception from equals is caught below,
			// so the result stays false.
			if(extCmdUrl.getPath()!=null && extCmdUrl.getQuery() !=null && extCmdUrl.getAuthority().equals(URLINFO_IVES_AUTH)){

				// Each parameter overwrites its field only when present, so keys absent from this
				// URL keep the values from an earlier URL until a shutdown reset.
				urlInfoAction  = extCmdUrl.getQueryParameter(QUERY_URLINFO_ACTION);
				if (urlInfoAction!=null){
					Log.d(TAG, "extCmdExtractUrlInfo: urlInfoAction= "+ urlInfoAction);
					mUrlInfoAction = urlInfoAction;
				}
				
				urlInfoChargingVector = extCmdUrl.getQueryParameter(QUERY_URLINFO_CHARGING_VECTOR);
				if (urlInfoChargingVector!=null){
					Log.d(TAG, "extCmdExtractUrlInfo: urlInfoChargingVector= "+ urlInfoChargingVector);
					mUrlInfoChargingVector = urlInfoChargingVector;
				}
				
				urlInfoConf = extCmdUrl.getQueryParameter(QUERY_URLINFO_CONF);
				if (urlInfoConf!=null){
					mUrlInfoConf = urlInfoConf;
				}

				urlInfoEtat = extCmdUrl.getQueryParameter(QUERY_URLINFO_ETAT);
				if(urlInfoEtat!=null){
					Log.d(TAG, "extCmdExtractUrlInfo: urlInfoEtat= "+ urlInfoEtat);
					mUrlInfoEtat = urlInfoEtat;

					// The action compared here may come from this URL or an earlier one. For
					// example, action=voixAppeler with etat=entreeConference sets the flag, while
					// a pair that does not match leaves the flag as it was rather than clearing
					// it.
					if(urlInfoEtat.equals("entreeConferenceClient") && mUrlInfoAction.equals("MiseConfClient")){
						isRelayedCall = true;
					}else if(urlInfoEtat.equals("entreeConference") && mUrlInfoAction.equals("voixAppeler")){
						isRelayedCall = true;
					}
				}
				// Success means only that the URL passed the check above; it holds even when none
				// of the four keys was present.
				bExtractionOK = true;
			}
		}catch(Exception e){
			Log.e(TAG, "extCmdExtractUrlInfo exception: "+e.getMessage());
		}

		return bExtractionOK;
	}

	@Override
	public boolean endOfExtCmd(Activity refActivity, eExtCmdStatus status){
		// Stays true unless a URL was due and could not be opened: for example, an empty URL, or
		// an exception while starting the activity.
		boolean res= true;

		// With no activity nothing is opened, but the fields are still reset below.
		if(refActivity!=null){
			Log.d(TAG, "endOfExtCmd ["+refActivity.toString()+"] Status ["+status+"]");
			if(status == eExtCmdStatus.StatusTrue){
				// open browser on outUrl
				res = ExecuteOurUrl(refActivity );
			}
			else if (status != eExtCmdStatus.StatusUnknown){
				// error -> error url
				res = ExecuteErrorUrl(refActivity);
			}
			else{
				//... indetermined -> do nothing. 
			}
		}else{
			Log.d(TAG, "endOfExtCmd Status ["+status+"]");
		}

		// always clean
		resetExtCmdFields(false);
		setWebViewExecuteExtCmd(false);
		setExtCmdStatus(status);

		return res;
	}

	@Override
	synchronized public void setWebViewExecuteExtCmd(boolean bRunning){
		if(bRunning!= mWebViewExecuteExtCmd ){
			Log.d(TAG, "setWebViewExecuteExtCmd ["+mWebViewExecuteExtCmd+"] => ["+bRunning+"]");
			mWebViewExecuteExtCmd = bRunning;
		}
	}

	@Override
	synchronized public boolean isWebViewExecuteExtCmd(){
			return mWebViewExecuteExtCmd;
	}

	/* Execute default URL if error */
	public boolean ExecuteErrorUrl(Activity parentActivity ){

		// True only when a non-empty error URL was handed to startActivity; an empty URL or any
		// exception gives false.
		boolean res =false;
		String errorUrl;

		if(parentActivity == null){
			return false;
		}

		try{
			errorUrl = getExtCmdErrorUrl();

			Log.d(TAG, "ExecuteErrorUrl :"+errorUrl);

			// skip empty url
			if(errorUrl!=null && !errorUrl.equals("")){
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(errorUrl));
				// The new-task flag lets the viewing activity start in its own task.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Log.d(TAG, "ExecuteErrorUrl action["+i.getAction()+"] scheme["+i.getScheme()+"]  ");
				parentActivity.startActivity(i);
				res = true;
			}
		}catch(Exception e){
			Log.d(TAG, "ExecuteErrorUrl Exception:"+e.getMessage());
		}

		return res;
	}

	/* Execute interface URL extCmd given */
	public boolean ExecuteOurUrl(Activity parentActivity ){

		// Works like ExecuteErrorUrl, but opens the out URL; endOfExtCmd uses it on StatusTrue.
		boolean res =false;
		String supUrl;

		if(parentActivity == null){
			return false;
		}

		try{
			supUrl = getExtCmdOutUrl();

			Log.d(TAG, "ExecuteOurUrl :"+supUrl);

			// skip empty url
			if(supUrl!=null && !supUrl.equals("")){
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(supUrl));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Log.d(TAG, "ExecuteOurUrl action["+i.getAction()+"] scheme["+i.getScheme()+"]  ");
				parentActivity.startActivity(i);
				res = true;
			}
		}catch(Exception e){
			Log.d(TAG, "ExecuteOurUrl Exception:"+e.getMessage());
		}

		return res;
	}

	// ngnExtcmd FIELDS Accessors methods
	@Override
	public void setExtCmdOutCallHash(String urlOutCallHash){
		mExtCmdOutCallHash = urlOutCallHash;
	}
	@Override
	public String getExtCmdOutCallHash(){
		return mExtCmdOutCallHash;
	}

	@Override
	public void setExtCmdScreen(String supScreen){
		mExtCmdScreen = supScreen;
	}
	@Override
	public String getExtCmdScreen(){
		return mExtCmdScreen;
	}

	@Override
	public void setExtCmdOutUrl(String supUrl){
		mExtCmdOutUrl = supUrl;
	}
	@Override
	public String getExtCmdOutUrl(){
		return mExtCmdOutUrl;
	}

	@Override
	public void setExtCmdErrorUrl(String errorUrl){
		mExtCmdErrorUrl = errorUrl;
	}
	@Override
	public String getExtCmdErrorUrl(){
		return mExtCmdErrorUrl;
	}

	@Override
	public void setExtCmdOutCallNum(String urlOutCallNum){
		mExtCmdOutCallNum = urlOutCallNum;
	}
	@Override
	public String getExtCmdOutCallNum(){
		return mExtCmdOutCallNum;
	}

	@Override
	public void setExtCmdOutCallConf(String mExtCmdOutCallConf ) {
		this.mExtCmdOutCallConf = mExtCmdOutCallConf;
	}
	@Override
	public String getExtCmdOutCallConf (){
		return mExtCmdOutCallConf;
	}

	@Override
	public void setExtCmdLogin(String UrlLogin){
		mExtCmdLogin = UrlLogin;
	}
	@Override
	public String getExtCmdLogin(){
		return mExtCmdLogin;
	}

	@Override
	public void setExtCmdPwd(String UrlPwd){
		mExtCmdPwd = UrlPwd;
	}
	@Override
	public String getExtCmdPwd(){
		return mExtCmdPwd;
	}

	@Override
	public void setInfoRemotePartyUri(String infoRemotePartyUri){
		mInfoRemotePartyUri = infoRemotePartyUri;
	}
	@Override
	public String getInfoRemotePartyUri(){
		return mInfoRemotePartyUri;
	}

	@Override
	public String getUrlInfo(){
		String res="";
		boolean writeSeparator = false;

		// Appends each non-empty field as key=value, in the order action, chargingVector, conf,
		// etat, with & only between items and values written as stored. For example, action A and
		// etat B with the others empty give action=A&etat=B; with all four empty the result is an
		// empty string.
		if(!mUrlInfoAction.equals("")){
			res = String.format("%s=%s", QUERY_URLINFO_ACTION,  mUrlInfoAction);
			writeSeparator = true;
		}
		if(!mUrlInfoChargingVector.equals("")){
			res = String.format("%s%s%s=%s", res, (writeSeparator ? "&" : "" ),  QUERY_URLINFO_CHARGING_VECTOR, mUrlInfoChargingVector );
			writeSeparator = true;
		}
		if(!mUrlInfoConf.equals("")){
			res = String.format("%s%s%s=%s", res, (writeSeparator ? "&" : "" ),  QUERY_URLINFO_CONF, mUrlInfoConf);
			writeSeparator = true;
		}
		if(!mUrlInfoEtat.equals("")){
			res = String.format("%s%s%s=%s", res, (writeSeparator ? "&" : "" ),  QUERY_URLINFO_ETAT, mUrlInfoEtat );
			writeSeparator = true;
		}
		
			return res;
	}

	@Override
	public String getUrlInfoChargingVector(){
		return mUrlInfoChargingVector;
	}

	@Override
	public Boolean isRelayedCall(){
		return isRelayedCall;
	}

	@Override
	public void setExtCmdMode(eExtCmdMode extCmdMode){
		mExtCmdMode = extCmdMode;
	}
	@Override
	public eExtCmdMode getExtCmdMode(){
		return mExtCmdMode;
	}

	@Override
	public void setExtCmdStatus(eExtCmdStatus extCmdStatus){
		mExtCmdStatus = extCmdStatus;
	}
	@Override
	public eExtCmdStatus getExtCmdStatus(){
		return mExtCmdStatus;
	}

	@Override
	public void setExtCmdCallRequest(String callRequest){
		mRequestCall = callRequest;
	}
	@Override
	public String getExtCmdCallRequest(){
		return mRequestCall;
	}

	@Override
	public void setExtCmdCallMediaType(NgnMediaType mediaType){
		mCallMediaType = mediaType;
	}
	@Override
	public NgnMediaType getExtCmdCallMediaType(){
		return mCallMediaType;
	}

	@Override
	public String getExtCmdContent_title() {
		return mContentTitle;
	}
	@Override
	public void setExtCmdContent_title(String title) {
		// A null title is ignored, keeping the previous one.
		if(title!=null){
			mContentTitle = title;
		}
	}

	@Override
	public void setExtCmdSendText(String message){
		mExtCmdSendText = message;
	}
	@Override
	public String getExtCmdSendText(){
		return mExtCmdSendText;
	}

	@Override
	public void setExtCmdConfigValue(String val){
		mExtCmdConfigValue = val;
	}
	@Override
	public String getExtCmdConfigValue(){
		return mExtCmdConfigValue;
	}

	/**
	 * ModeUnknow is the value each resetExtCmdFields call restores.
	 */
	public enum eExtCmdMode {
		ModeUnknow,
		ModeInvitation,
		ModeConnect
	}

	/**
	 * In endOfExtCmd, StatusTrue opens the out URL, StatusUnknown opens nothing, and every other
	 * value opens the error URL.
	 */
	public enum eExtCmdStatus {
		StatusUnknown,
		StatusTrue,
		StatusFalse,
		StatusNetworkError,
		StatusIdentError,
		StatusHashError,
		StatusNumError
	}
}
