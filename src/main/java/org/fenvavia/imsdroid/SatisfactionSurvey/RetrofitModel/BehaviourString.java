/*
 * Subtype chosen for form entries whose "behaviour" member is not a JSON object.
 */
package org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitModel;

public class BehaviourString extends SurveyFormContent{
}
