package quaveria.model.coursesight;

import java.util.HashMap;
import java.util.Map;

/**
 * Model for a card holder course detail
 **/

public class Course {
    /**
     * Collects values that have no matching field. The map is final and getAdditionalProperties
     * returns it directly, so changes made through the returned map are kept.
     */
    private final Map<String, Object> additionalProperties = new HashMap<>();
    private String approvedBy;
    /**
     * Typed as Object, so any value is accepted and callers must check its type before use.
     */
    private Object awardingBody;
    private Object endorsedBy;
    /**
     * A Boolean object, so null means unset; unboxing it with a plain boolean throws a
     * NullPointerException.
     */
    private Boolean isApprovedByIndustryBody;
    private String title;
    private TrainingProvider trainingProvider;

    /**
     * No args constructor
     */
    public Course() {
    }

    /**
     * Get the additional properties set
     *
     * @return the additional properties set
     */
    public Map<String, Object> getAdditionalProperties() {
        // The returned map is the stored map, not a copy.
        return this.additionalProperties;
    }

    /**
     * Get the body approving this course
     *
     * @return the body approving this course
     */
    public String getApprovedBy() {
        return approvedBy;
    }

    /**
     * Get the awarding body
     *
     * @return the awarding body
     */
    public Object getAwardingBody() {
        return awardingBody;
    }

    /**
     * Get the body endorsing the course
     *
     * @return the body endorsing the course
     */
    public Object getEndorsedBy() {
        return endorsedBy;
    }

    /**
     * Get if the industry body approves of the course
     *
     * @return if the industry body approves of the course
     */
    public Boolean getIsApprovedByIndustryBody() {
        return isApprovedByIndustryBody;
    }

    /**
     * Get the course title
     *
     * @return the course title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get the course training provider
     *
     * @return the course training provider
     */
    public TrainingProvider getTrainingProvider() {
        return trainingProvider;
    }

    /**
     * Set an additional property
     *
     * @param name the name of the additional property
     * @param value the value of the additional property
     */
    public void setAdditionalProperty(String name, Object value) {
        // Putting an existing name replaces its value; HashMap also accepts null names and values.
        this.additionalProperties.put(name, value);
    }

    /**
     * Set the body approving the course
     *
     * @param approvedBy the body approving the course
     */
    public void setApprovedBy(String approvedBy) {
        this.approvedBy = approvedBy;
    }

    /**
     * Set the awarding body
     *
     * @param awardingBody the awarding body
     */
    public void setAwardingBody(Object awardingBody) {
        this.awardingBody = awardingBody;
    }

    /**
     * Set the body endorsing the course
     *
     * @param endorsedBy the body endorsing the course
     */
    public void setEndorsedBy(Object endorsedBy) {
        this.endorsedBy = endorsedBy;
    }

    /**
     * Set if the course is approved by industry body
     *
     * @param isApprovedByIndustryBody if the course is approved by industry body
     */
    public void setIsApprovedByIndustryBody(Boolean isApprovedByIndustryBody) {
        this.isApprovedByIndustryBody = isApprovedByIndustryBody;
    }

    /**
     * Set the course title
     *
     * @param title the course title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Set the course training provider
     *
     * @param trainingProvider the course training provider
     */
    public void setTrainingProvider(TrainingProvider trainingProvider) {
        this.trainingProvider = trainingProvider;
    }

}
