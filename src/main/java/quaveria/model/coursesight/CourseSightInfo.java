package quaveria.model.coursesight;

import java.util.List;

/**
 * A card's CourseSight record (the "coursesight" card field, as JSON): its course outcomes.
 */
public class CourseSightInfo {
    private List<Outcome> outcomes;

    public List<Outcome> getOutcomes() {
        return outcomes;
    }
}
