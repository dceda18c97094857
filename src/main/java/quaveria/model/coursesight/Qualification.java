package quaveria.model.coursesight;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one qualification; the active dates are kept as plain strings with no date checks.
 */
public class Qualification {

    /**
     * Holds values with no matching field; final, and getAdditionalProperties returns this same
     * map.
     */
    private final Map<String, Object> additionalProperties = new HashMap<>();
    private String activeFromDate;
    private String activeToDate;
    private String name;

    /**
     * No args constructor
     */
    public Qualification() {
    }

    /**
     * Get the qualification start date
     *
     * @return the qualification start date
     */
    public String getActiveFromDate() {
        return activeFromDate;
    }

    /**
     * Get the qualification end date
     *
     * @return the qualification end date
     */
    public String getActiveToDate() {
        return activeToDate;
    }

    /**
     * Get the additional properties
     *
     * @return the additional properties
     */
    public Map<String, Object> getAdditionalProperties() {
        // The returned map is the stored one, so callers can change it directly.
        return this.additionalProperties;
    }

    /**
     * Get the qualification name
     *
     * @return the qualification name
     */
    public String getName() {
        return name;
    }

    /**
     * Set the qualification start date
     *
     * @param activeFromDate the qualification start date
     */
    public void setActiveFromDate(String activeFromDate) {
        this.activeFromDate = activeFromDate;
    }

    /**
     * Set the qualification end date
     *
     * @param activeToDate the qualification end date
     */
    public void setActiveToDate(String activeToDate) {
        this.activeToDate = activeToDate;
    }

    /**
     * Set an additional property
     *
     * @param name the name of the additional property
     * @param value the value of the additional property
     */
    public void setAdditionalProperty(String name, Object value) {
        // An existing name is replaced by the new value.
        this.additionalProperties.put(name, value);
    }

    /**
     * Set the qualification name
     *
     * @param name the qualification name
     */
    public void setName(String name) {
        this.name = name;
    }

}
