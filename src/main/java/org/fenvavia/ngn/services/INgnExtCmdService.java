/*
 * Declares the accessors for an external command's fields. Most are strings held in setter and
 * getter pairs, joined by the command's mode, status and requested media type. Further operations
 * reset the fields, read a remote party URL and end the command from an Activity. Mode and status
 * are enum types nested in the implementing class NgnExtCmdService, so the interface imports its
 * own implementation.
 */
package org.fenvavia.ngn.services;

import android.app.Activity;

import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.impl.NgnExtCmdService;

/**
 * State of an external command that launched the application (call hash, login, return URLs)
 * and the URL info of the current call.
 */
public interface INgnExtCmdService {
    void resetExtCmdFields(boolean bCallShutdown);
    /**
     * Overload with one more flag, bResetMediaType, beside the call-shutdown flag that the
     * one-argument form takes.
     */
    void resetExtCmdFields(boolean bCallShutdown, boolean bResetMediaType);
    boolean extCmdExtractUrlInfo(String urlRemoteParty);
    boolean endOfExtCmd(Activity refActivity, NgnExtCmdService.eExtCmdStatus status);
    void setWebViewExecuteExtCmd(boolean bRunning);
    boolean isWebViewExecuteExtCmd();
    void setExtCmdOutCallHash(String urlOutCallHash);
    String getExtCmdOutCallHash();
    void setExtCmdScreen(String supScreen);
    String getExtCmdScreen();
    void setExtCmdOutUrl(String supUrl);
    String getExtCmdOutUrl();
    void setExtCmdErrorUrl(String errorUrl);
    String getExtCmdErrorUrl();
    void setExtCmdOutCallNum(String urlOutCallNum);
    String getExtCmdOutCallNum();
    void setExtCmdOutCallConf(String mExtCmdOutCallConf);
    String getExtCmdOutCallConf();
    void setExtCmdLogin(String UrlLogin);
    String getExtCmdLogin();
    void setExtCmdPwd(String UrlPwd);
    String getExtCmdPwd();
    void setInfoRemotePartyUri(String infoRemotePartyUri);
    String getInfoRemotePartyUri();
    String getUrlInfo();
    String getUrlInfoChargingVector();
    /**
     * Returns a boxed Boolean, unlike the other predicates, so unboxing the result directly
     * assumes the value is not null.
     */
    Boolean isRelayedCall();
    void setExtCmdMode(NgnExtCmdService.eExtCmdMode extCmdMode);
    NgnExtCmdService.eExtCmdMode getExtCmdMode();
    void setExtCmdStatus(NgnExtCmdService.eExtCmdStatus extCmdStatus);
    NgnExtCmdService.eExtCmdStatus getExtCmdStatus();
    void setExtCmdCallRequest(String callRequest);
    String getExtCmdCallRequest();
    void setExtCmdCallMediaType(NgnMediaType mediaType);
    NgnMediaType getExtCmdCallMediaType();
    String getExtCmdContent_title();
    void setExtCmdContent_title(String title);
    void setExtCmdSendText(String message);
    String getExtCmdSendText();
    void setExtCmdConfigValue(String val);
    String getExtCmdConfigValue();
}
