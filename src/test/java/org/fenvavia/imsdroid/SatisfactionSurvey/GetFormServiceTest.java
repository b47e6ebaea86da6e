/*
 * Checks the survey REST interface against the relay that a RelayUser starts. A two-question form
 * is stored on the relay for "fr" and fetched through the shared Retrofit instance. The item with
 * a string "behaviour" must come back as BehaviourString, and the item with an object "behaviour"
 * as BehaviourObject with its link and condition fields. The answers are then posted and read back
 * from the account state the relay records.
 */
package org.fenvavia.imsdroid.SatisfactionSurvey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitModel.BehaviourObject;
import org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitModel.BehaviourString;
import org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitModel.PostForm.PostSurveyForm;
import org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitModel.PostForm.SatisfactionSurvey;
import org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitModel.SurveyForm;
import org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitService.GetFormService;
import org.fenvavia.imsdroid.Screens.RelayUser;
import org.fenvavia.imsdroid.Utils.RetrofitClientRxJavaRestAPI;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetFormServiceTest {
    private RelayUser user;

    @After
    public void stopStandIns() {
        user.stop();
    }

    @Test
    public void fetchesTheFormWithEachBehaviourParsedAndPostsTheAnswers() throws Exception {
        // The constructor signs alice in and waits for the dialer, so the uid and hashTemp read
        // below are the ones that sign-in produced.
        user = new RelayUser("alice");
        user.relay.setSurveyForm("fr", "[{\"id\":1,\"behaviour\":\"always\",\"media\":{\"mime_type\":\"video/mp4\",\"url\":\"q1.mp4\"}},"
                + "{\"id\":2,\"behaviour\":{},\"linkedTo\":1,\"conditionType\":\"equals\",\"conditionValue\":4}]");
        GetFormService service = RetrofitClientRxJavaRestAPI.getRetrofitInstance().create(GetFormService.class);

        // blockingFirst holds the test thread until the first emission, that is until the reply
        // has been parsed into a SurveyForm.
        SurveyForm form = service.getForm(user.state.account.uid, "fr", user.state.hashTemp).blockingFirst();
        assertTrue(form.getResponse().get(0) instanceof BehaviourString);
        assertEquals("q1.mp4", form.getResponse().get(0).getMedia().getUrl());
        // The cast succeeds only if the object-valued "behaviour" selected the other subtype;
        // linkedTo 1, conditionType "equals" and conditionValue 4 are read from that same JSON
        // item.
        BehaviourObject second = (BehaviourObject) form.getResponse().get(1);
        assertEquals(Integer.valueOf(1), second.getLinkedTo());
        assertEquals("equals", second.getConditionType());
        assertEquals(Integer.valueOf(4), second.getConditionValue());

        PostSurveyForm answers = new PostSurveyForm();
        answers.addSatisfactionSurvey(new SatisfactionSurvey(1, "4"));
        // The relay records each post as the first argument, a space, then the JSON body, and the
        // next assertion compares that text exactly, so field names and order in the serialized
        // answers matter.
        assertEquals(200, service.postForm("cv-42", user.state.account.uid, user.state.hashTemp, answers).blockingFirst().code());
        assertEquals("cv-42 {\"satisfactionSurvey\":[{\"id\":1,\"value\":\"4\"}]}", user.state.surveyAnswers.get(0));
    }
}
