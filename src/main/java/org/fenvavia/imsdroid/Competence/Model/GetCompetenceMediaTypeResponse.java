/*
 * Gson model of one competence entry with its media type, audio mute value and competence type;
 * each field is a raw string, null when its key is absent.
 */
package org.fenvavia.imsdroid.Competence.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A competence of the user with the media it implies.
 */
public class GetCompetenceMediaTypeResponse {

    /**
     * "AT" for audio and text only.
     */
    @SerializedName("mediaType")
    @Expose
    private String mediaType;
    @SerializedName("competence")
    @Expose
    private String competence;
    /**
     * Kept as the string of the reply; nothing here turns it into a boolean.
     */
    @SerializedName("muteAudioSourd")
    @Expose
    private String muteAudioSourd;
    /**
     * Same "typeComp" key as in Response, where "Out" marks the competence the user asks for.
     */
    @SerializedName("typeComp")
    @Expose
    private String typeComp;

    public String getMediaType() {
        return mediaType;
    }

    public String getCompetence() {
        return competence;
    }

    public String getMuteAudioSourd() {
        return muteAudioSourd;
    }

    public String getTypeComp() {
        return typeComp;
    }
}
