/*
 * Polls backend services with Retrofit and RxJava for the video mail count, call center status and
 * user competences, stores each result in the configuration service, and posts EventBus events so
 * screens can refresh and reschedule. The methods that take a Long tick are shaped to be driven by
 * a timer, and each reads the stored hash (plus the login for most calls) and sends nothing when a
 * required value is empty. mConfigurationService must be assigned before any method runs, since
 * every path reads or writes through it. The call center handler keeps its result in
 * callCenterStatus and isCallCenterOpen, which it resets on each successful response.
 */
package org.fenvavia.imsdroid.Utils;

import android.text.TextUtils;
import android.util.Log;

import fr.drasatra.djanah.MyEventBusIndex;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.fenvavia.imsdroid.CallCenterStatus.Model.GetStatus;
import org.fenvavia.imsdroid.CallCenterStatus.retrofit.CallCenterStatusService;
import org.fenvavia.imsdroid.Competence.Model.AvailableCompetences;
import org.fenvavia.imsdroid.Competence.Model.AvailableCompetencesResponse;
import org.fenvavia.imsdroid.Competence.Model.GetCompetence;
import org.fenvavia.imsdroid.Competence.Model.GetCompetenceMediaType;
import org.fenvavia.imsdroid.Competence.Model.GetCompetenceMediaTypeResponse;
import org.fenvavia.imsdroid.Competence.Model.Response;
import org.fenvavia.imsdroid.Competence.retrofit.CompetenceService;
import org.fenvavia.imsdroid.Utils.EventBusEvents.CompetenceEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.HideStatusEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.SetSkillEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.StatusEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.UpdateStatusEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.UpdateVMEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.UserSkillReceivedEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.VideoMailEvent;
import org.fenvavia.imsdroid.VideoMail.retrofit.VideoMailService;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

public class ObservablesHelper {
    private static final String TAG = ObservablesHelper.class.getCanonicalName();
    EventBus eventBus =  EventBus
                            .builder()
                            .addIndex(new MyEventBusIndex())
                            .build();

    public INgnConfigurationService mConfigurationService;

    // Status
    private boolean openingHoursRequestTerminated = false;
    /**
     * Set to true while parsing a response as soon as any top-level entry is a JSON object.
     */
    private Boolean isCallCenterOpen = false;
    /**
     * 0 means closed, 1 means open with no available agent and 2 means open with at least one
     * available agent, as worked out in handleCallCenterStatusResponse.
     */
    private int callCenterStatus = 0;

    /**
     * The tick value is ignored; it exists so a timer can call this directly. There is no
     * observeOn, so setMessagesNumber runs on an io thread. Failures while building the request
     * are only logged, and errors from the request itself go to handleVideoMailErrors.
     */
    public void updateVideoMailCountDisposable(Long m_tick) {
        String m_hashTemp;
        try {
            m_hashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");
            String m_loginSDC = mConfigurationService.getString("PROVISIONING_LOGIN.", "");
            if (!TextUtils.isEmpty(m_hashTemp) && !TextUtils.isEmpty(m_loginSDC)) {
                RetrofitClientRxJava.getRetrofitInstance().create(VideoMailService.class)
                        .getNewVideoMailDisposable(m_loginSDC, m_hashTemp).map(x -> x.getResponseCount())
                        .subscribeOn(Schedulers.io())
                        .subscribe(this::setMessagesNumber, this::handleVideoMailErrors);
            }
        } catch (Exception e) {
            Log.d(TAG, "updateVideoMailCountDisposable Exception: " + e.getMessage());
        }
    }

    /**
     * Caps the shown count: 150 is stored as "99+", 7 is stored as "7". After storing it, it posts
     * UpdateVMEvent, then VideoMailEvent(false) followed by VideoMailEvent(true, 30), in that
     * order.
     */
    public void setMessagesNumber(int p_nbMessage) {
        String m_vm_toDisplay;
        Log.d(TAG, "setMessagesNumber: " + p_nbMessage);
        if (p_nbMessage > 99) {
            m_vm_toDisplay = "99+";
        }
        else {
            m_vm_toDisplay = Integer.toString(p_nbMessage);
        }
        mConfigurationService.putString("IVES_VIDEO_MESSAGES_NUMBER.", m_vm_toDisplay, true);
        EventBus.getDefault().post(new UpdateVMEvent());
        EventBus.getDefault().post(new VideoMailEvent(false));
        EventBus.getDefault().post(new VideoMailEvent(true, 30));
    }

    private void handleVideoMailErrors(Throwable t) {
        Log.e(TAG, "handleVideoMailErrors: " + t.getMessage());
    }

    /**
     * Only the hash is needed here, not the login. The request runs on a new thread, and observeOn
     * moves the handler and error callback onto the Android main thread, so the events they post
     * come from the main thread.
     */
    public void updateCallCenterStatusDisposable(Long m_tick) {
        String m_hashTemp;
        try {
            m_hashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");
            if (!TextUtils.isEmpty(m_hashTemp)) {
                RetrofitClientRxJava.getRetrofitInstance()
                        .create(CallCenterStatusService.class)
                        .getStatusDisposable(m_hashTemp)
                        .subscribeOn(Schedulers.newThread())
                        .map(x -> x)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::handleCallCenterStatusResponse, this::handleCallCenterStatusErrors);
            }
        } catch (Exception e) {
            Log.d(TAG, "updateStatusDisposable Exception: " + e.getMessage());
        }
    }

    /**
     * Walks a nested JSON map: top-level groups hold queues, and each queue holds
     * availableagentcount and waitingusers as strings. Example: groups A with q1 {available "0",
     * waiting "3"} and B with q1 again plus q2 {available "1", waiting "0"} give 1 available
     * agent, 3 waiting users and status 2.
     */
    private void handleCallCenterStatusResponse(GetStatus m_status) {
        int m_waitingUsers = 0;
        int m_availableAgentsNum = 0;
        // A non-200 response hides the status and returns early, so the opening-hours request at
        // the end is skipped on this path.
        if (m_status.getHttpResponseCode() != 200) {
            EventBus.getDefault().post(new HideStatusEvent());
            return;
        }
        else {
            // The reset is needed so values from the previous poll never carry over into this one.
            callCenterStatus = 0;
            isCallCenterOpen = false;
            try {
                // The call center status arrives as a JSON string inside the response and is
                // parsed here. A parse failure ends in the catch below, which means no status is
                // stored and no StatusEvent is posted.
                JSONObject m_callCenterStatusJSONObject = new JSONObject(m_status.getResponse().getCallCenterStatus());
                JSONObject m_callCenterGroup;
                List<String> m_callToDistinct = new ArrayList<>();
                Log.d(TAG, "handleCallCenterStatusResponse object json: " + m_callCenterStatusJSONObject.toString());
                Iterator<String> m_callCenterGroups_iter = m_callCenterStatusJSONObject.keys();
                while (m_callCenterGroups_iter.hasNext()) {
                    String m_currKey = m_callCenterGroups_iter.next();
                    // Non-object values at the top level are skipped and do not mark the center as
                    // open.
                    if (m_callCenterStatusJSONObject.get(m_currKey) instanceof JSONObject) {
                        isCallCenterOpen = true;
                        m_callCenterGroup = (JSONObject) m_callCenterStatusJSONObject.get(m_currKey);
                        Iterator<String> m_groupAgent_iterator = m_callCenterGroup.keys();
                        while (m_groupAgent_iterator.hasNext()) {
                            String currQueue = m_groupAgent_iterator.next();
                            JSONObject m_groupAgents_HashtableJsonObj = (JSONObject) m_callCenterGroup.get(currQueue);
                            // A queue name seen in an earlier group is not counted again, so a
                            // queue shared by two groups is added once.
                            if (!m_callToDistinct.contains(currQueue)) {
                                m_callToDistinct.add(currQueue);
                                // org.json getString throws when the key is absent. One queue
                                // without either field therefore aborts the whole parse through
                                // the catch.
                                if (m_groupAgents_HashtableJsonObj.getString("availableagentcount") != null) {
                                    // The string is parsed as a double and truncated, so "2.0"
                                    // adds 2 and "1.9" adds 1.
                                    m_availableAgentsNum += (int) Double.parseDouble(m_groupAgents_HashtableJsonObj.getString("availableagentcount"));
                                }
                                if (m_groupAgents_HashtableJsonObj.getString("waitingusers") != null) {
                                    m_waitingUsers +=  (int) Double.parseDouble(m_groupAgents_HashtableJsonObj.getString("waitingusers"));
                                }
                            }
                        }
                    }
                }
                    // After the loop, so an empty map is stored as closed (0) and polling goes on.
                    if (isCallCenterOpen) {
                        if (m_availableAgentsNum > 0) {
                            callCenterStatus = 2;
                        }
                        else {
                            callCenterStatus = 1;
                        }
                    }
                    setCallCenterAvailability(callCenterStatus, m_waitingUsers);
                    // The StatusEvent pair is posted only after the availability is stored.
                    EventBus.getDefault().post(new StatusEvent(false));
                    EventBus.getDefault().post(new StatusEvent(true, 5));
            } catch (Exception e) {
                Log.d(TAG, "handleStatusResponse Exception: " + e.getMessage());
            }
        }
        // Reached after a successful parse and also after a parse exception, but not after a
        // non-200 response.
        AppConfigurationSingleton.getInstance().getCallCenterOpeningHours();
    }

    /**
     * Both values are written before UpdateStatusEvent is posted, so subscribers that react to it
     * read the new values.
     */
    private void setCallCenterAvailability(int p_status, int p_count) {
        Log.d(TAG, "setCallCenterAvailability: p_status= " + p_status + " / p_count= "+ p_count);
        mConfigurationService.putInt("IVES_CALL_CENTER_AVAILABILITY.", p_status, true);
        mConfigurationService.putInt("IVES_CALL_CENTER_WAITING_USERS.", p_count, true);
        EventBus.getDefault().post(new UpdateStatusEvent());
    }

    /**
     * A transport or decoding error hides the status, the same as a non-200 reply. It does not
     * request opening hours.
     */
    private void handleCallCenterStatusErrors(Throwable t) {
        Log.e(TAG, "handleCallCenterStatusErrors: " + t.getMessage());
        EventBus.getDefault().post(new HideStatusEvent());
    }

    /**
     * Sends two independent requests on io threads: the user's current competence and the list of
     * competences marked "On". Their handlers can finish in either order.
     */
    public void handleGetCompetenceDisposable(Long m_tick) {
        String m_hashTemp;
        try {
            m_hashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");
            String m_loginSDC = mConfigurationService.getString("PROVISIONING_LOGIN.", "");
            if (!TextUtils.isEmpty(m_hashTemp) && !TextUtils.isEmpty(m_loginSDC)) {
                CompetenceService m_competenceService = RetrofitClientRxJava.getRetrofitInstance().create(CompetenceService.class);
                m_competenceService.getCompetenceDisposable(m_loginSDC, m_hashTemp)
                                    .map(x -> x)
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(this::handleGetCompetenceResponse, this::handleGetCompetenceErrors);
                m_competenceService.getCompetenceAvailable(m_loginSDC, m_hashTemp, "On")
                                    .map(x -> x)
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(this::handleCompetenceAvailableResponse, this::handleCompetenceAvailableErrors);
            }
        } catch (Exception e) {
            Log.d(TAG, "handleGetCompetenceDisposable Exception: " + e.getMessage());
        }
    }

    /**
     * Collects every competence name into a JSON array string. The stored list is replaced only
     * when at least one name arrives, so an empty reply keeps the previous list. The
     * CompetenceEvent pair, false and then true with 90, is posted in both cases.
     */
    private void handleCompetenceAvailableResponse(AvailableCompetences p_available_comp) {
        List<AvailableCompetencesResponse> p_response = p_available_comp.getResponse();
        String currComp;
        if (p_response.size() > 0) {
            JSONArray m_jsonArray = new JSONArray();
            for (int i =0; i < p_response.size(); i++) {
                currComp = p_response.get(i).getCompetence();
                Log.d(TAG, "handleCompetenceAvailableResponse: currentComp= " + currComp);
                m_jsonArray.put(currComp);
            }
            if (m_jsonArray.length() > 0) {
                mConfigurationService.putString("IVES_DJANAH_COMMUNICATION_MODE_LIST.", m_jsonArray.toString(), true);
            }
        }
        EventBus.getDefault().post(new CompetenceEvent(false));
        EventBus.getDefault().post(new CompetenceEvent(true, 90));
    }

    private void handleCompetenceAvailableErrors(Throwable throwable) {
        Log.e(TAG, "handleCompetenceAvailableErrors: " + throwable.getMessage());
    }

    /**
     * Each entry overwrites the same key and posts its own UserSkillReceivedEvent, so with several
     * entries the last one stays stored. An empty list stores nothing and posts nothing.
     */
    private void handleGetCompetenceResponse(GetCompetence p_competence) {
        ArrayList<Response> p_response = p_competence.getResponse();
        String currComp;
        for (int i=0; i< p_response.size(); i++) {
            currComp = p_response.get(i).getCompetence();
            Log.d(TAG, "handleGetCompetenceResponse: competence User= "+currComp);
            mConfigurationService.putString("IVES_DJANAH_COMMUNICATION_MODE.", currComp, true);
            EventBus.getDefault().post(new UserSkillReceivedEvent(currComp));
        }
    }

    private void handleGetCompetenceMediaTypeResponse(GetCompetenceMediaType p_mediaType_Comp) {
        List<GetCompetenceMediaTypeResponse> p_response = p_mediaType_Comp.getResponse();
        NgnMediaType m_mediaTypeToOverride;
        String m_mediaType;
        String m_currComp;
        String m_muteSourd;
        String m_typeComp;
        if (p_response.size() > 0) {
            for (int i=0; i<p_response.size(); i++) {
                m_mediaType = p_response.get(i).getMediaType();
                m_currComp = p_response.get(i).getCompetence();
                m_muteSourd = p_response.get(i).getMuteAudioSourd();
                m_typeComp = p_response.get(i).getTypeComp();
                // "AT" maps to AudioT140; every other value maps to AudioVideoT140.
                switch (m_mediaType) {
                    case "AT":{
                        m_mediaTypeToOverride = NgnMediaType.AudioT140;
                        break;
                    }
                    default: {
                        m_mediaTypeToOverride = NgnMediaType.AudioVideoT140;
                        break;
                    }
                }
                // As in handleGetCompetenceResponse, each entry overwrites both keys, so the last
                // entry wins.
                mConfigurationService.putString("IVES_DJANAH_OVERRIDE_MEDIA_TYPE.", m_mediaTypeToOverride.toString(), true);
                mConfigurationService.putString("IVES_DJANAH_COMMUNICATION_MODE.", m_currComp, true);
                Log.d(TAG, "handleGetCompetenceMediaTypeResponse: mediatype= " + m_mediaTypeToOverride.toString()+ " / competence= " + m_currComp+ " / typeComp= " + m_typeComp);
                EventBus.getDefault().post(new UserSkillReceivedEvent(m_currComp));
            }
        }
    }

    /**
     * Stores the skill locally before the request is sent, so the local value changes even when
     * the server call fails. This path uses the callback-based RetrofitClient instead of the
     * RxJava client, and the result is reported only through SetSkillEvent.
     */
    public void storeCommunicationModeIntoDB(String p_skill) {
        mConfigurationService.putString("IVES_DJANAH_COMMUNICATION_MODE.", p_skill, true);
        try {
            String m_hashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");
            String m_competence = mConfigurationService.getString("PROVISIONING_LOGIN.", "");
            CompetenceService m_competenceService = RetrofitClient.getRetrofitInstance().create(CompetenceService.class);
            m_competenceService.putCompetence(m_competence, m_hashTemp, p_skill).enqueue(new Callback<GetCompetence>() {
                @Override
                public void onResponse(Call<GetCompetence> call, retrofit2.Response<GetCompetence> response) {
                    // isSuccessful holds for HTTP codes from 200 to 299; any other code is
                    // reported as an error event.
                    if (response.isSuccessful()) {
                        Log.d(TAG, "putCompetence finished with success.");
                        // getDefault is static, so calling it through the eventBus field posts to
                        // the default bus.
                        eventBus.getDefault().post(new SetSkillEvent("event-set-skill-request-success"));
                    } else {
                        Log.d(TAG, "putCompetence finished with error.");
                        Log.d(TAG,"No response from API. Error code= "+ response.code());
                        eventBus.getDefault().post(new SetSkillEvent("event-set-skill-request-error"));
                    }
                }
                @Override
                public void onFailure(Call<GetCompetence> call, Throwable t) {
                    Log.d(TAG, "putCompetence onFailure: " + t.getMessage());
                    // Reached on network or conversion failure, when no HTTP response was
                    // received.
                    eventBus.getDefault().post(new SetSkillEvent("event-set-skill-request-error"));
                }
            });
        } catch (Exception e) { Log.e(TAG,"storeCommunicationModeIntoDB failed " + e.getMessage()); }
    }

    private void handleGetCompetenceErrors(Throwable t) {
        Log.e(TAG, "handleGetCompetenceErrors: " + t.getMessage());
    }

    /**
     * When the media type request fails, this logs the error and falls back to requesting the
     * plain competence, under the same hash and login checks as the other requests.
     */
    private void handleGetCompetenceMediaTypeErrors(Throwable t) {
        Log.e(TAG, "handleGetCompetenceMediaTypeErrors: " + t.getMessage());
        String m_hashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");
        String m_loginSDC = mConfigurationService.getString("PROVISIONING_LOGIN.", "");
        if (!TextUtils.isEmpty(m_hashTemp) && !TextUtils.isEmpty(m_loginSDC)) {
            CompetenceService m_competenceService = RetrofitClientRxJava.getRetrofitInstance().create(CompetenceService.class);
            m_competenceService.getCompetenceDisposable(m_loginSDC, m_hashTemp)
                    .map(x -> x)
                    .subscribeOn(Schedulers.io())
                    .subscribe(this::handleGetCompetenceResponse, this::handleGetCompetenceErrors);
        }
    }

}
