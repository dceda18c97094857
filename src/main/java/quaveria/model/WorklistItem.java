package quaveria.model;

/**
 * A course on the SkillSight worklist and its provider.
 */
public class WorklistItem {
    public String title;
    public String provider;
}
