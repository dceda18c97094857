package quaveria.model.coursesight;

import java.util.HashMap;
import java.util.Map;

/**
 * Model representing a card holder course outcome details
 **/

public class CourseOutcome {

    /**
     * Holds values with no matching field; final, and handed out directly by
     * getAdditionalProperties.
     */
    private final Map<String, Object> additionalProperties = new HashMap<>();
    /**
     * Kept as the string given, with no date parsing or validation.
     */
    private String dateCompleted;
    private String outcome;

    /**
     * No args constructor
     */
    public CourseOutcome() {
    }

    /**
     * Get the additional properties set
     *
     * @return the additional properties set
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * Get the date complete
     *
     * @return the date complete
     */
    public String getDateCompleted() {
        return dateCompleted;
    }

    /**
     * Get the outcome
     *
     * @return the outcome
     */
    public String getOutcome() {
        return outcome;
    }

    /**
     * Set the additional property
     *
     * @param name the name of the additional property
     * @param value the value of the additional property
     */
    public void setAdditionalProperty(String name, Object value) {
        // An existing name is overwritten by the new value.
        this.additionalProperties.put(name, value);
    }

    /**
     * Set the date completed
     *
     * @param dateCompleted the date completed
     */
    public void setDateCompleted(String dateCompleted) {
        this.dateCompleted = dateCompleted;
    }

    /**
     * Set the outcome
     *
     * @param outcome the outcome
     */
    public void setOutcome(String outcome) {
        this.outcome = outcome;
    }

}
