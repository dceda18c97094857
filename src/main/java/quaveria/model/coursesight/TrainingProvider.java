package quaveria.model.coursesight;

import java.util.HashMap;
import java.util.Map;

/**
 * Model representing a card holder course training provider details
 **/

public class TrainingProvider {

    /**
     * Collects values without a matching field; the getter returns the map itself.
     */
    private final Map<String, Object> additionalProperties = new HashMap<>();
    private String name;
    /**
     * Typed as Object, so any value is accepted and callers must check its type before use.
     */
    private Object website;

    /**
     * No args constructor
     */
    public TrainingProvider() {
    }

    /**
     * Get the additional properties
     *
     *@return the additional properties
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * Get the name
     *@return the name */
    public String getName() {
        return name;
    }

    /**
     * Get the website
     *@return the website
     */
    public Object getWebsite() {
        return website;
    }

    /**
     * Set an additional property
     *
     * @param name the name of the additional property
     * @param value the value of the additional property
     */
    public void setAdditionalProperty(String name, Object value) {
        // An existing name is overwritten.
        this.additionalProperties.put(name, value);
    }

    /**
     * Set the name
     *@param name the name */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set the website
     *@param website the website
     */
    public void setWebsite(Object website) {
        this.website = website;
    }

}
