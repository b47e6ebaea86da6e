/*
 * Gson deserializer that picks the concrete SurveyFormContent subtype for each JSON entry:
 * BehaviourObject when its "behaviour" member is a JSON object, and BehaviourString otherwise,
 * which includes a member that is absent, JSON null or a primitive.
 */
package org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitModel;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class BehaviourResponseDeserializer implements JsonDeserializer<SurveyFormContent> {

    @Override
    public SurveyFormContent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // The cast requires each entry to be a JSON object. A fresh Gson without this adapter
        // registered parses the subtype, so this method is not re-entered for it.
        if (((JsonObject) json).get("behaviour") instanceof JsonObject)
            return new Gson().fromJson(json, BehaviourObject.class);
        else
            return new Gson().fromJson(json, BehaviourString.class);
    }

}
