package quaveria.model.coursesight;

import java.util.List;

/**
 * Model representing a course outcome with its qualifications and certificates
 **/
public class Outcome {

    /**
     * All fields stay null until their setters run, so callers must allow for a null course,
     * outcome or list.
     */
    private Course course;
    private CourseOutcome courseOutcome;
    /**
     * The lists are stored and returned as given, so changes to a returned list change this
     * outcome.
     */
    private List<Qualification> qualifications;
    /**
     * Refers to the Certificate in this package, not the parcelable one in quaveria.model.
     */
    private List<Certificate> certificates;

    /**
     * No args constructor
     */
    public Outcome() { }

    /**
     * Get the outcome certificates
     *
     * @return the outcome certificates
     */
    public List<Certificate> getCertificates() {
        return certificates;
    }

    /**
     * Get the course
     *
     * @return the course
     */
    public Course getCourse() {
        return course;
    }

    /**
     * Get the course outcome
     *
     * @return the course outcome
     */
    public CourseOutcome getCourseOutcome() {
        return courseOutcome;
    }

    /**
     * Get the outcome qualifications
     *
     * @return the outcome qualifications
     */
    public List<Qualification> getQualifications() {
        return qualifications;
    }

    /**
     * Set the outcome certificates
     *
     * @param certificates the outcome certificates
     */
    public void setCertificates(List<Certificate> certificates) {
        this.certificates = certificates;
    }

    /**
     * Set the course
     *
     * @param course the course
     */
    public void setCourse(Course course) {
        this.course = course;
    }

    /**
     * Set the course outcome
     *
     * @param courseOutcome the course outcome
     */
    public void setCourseOutcome(CourseOutcome courseOutcome) {
        this.courseOutcome = courseOutcome;
    }

    /**
     * Set the outcome qualifications
     *
     * @param qualifications the outcome qualifications
     */
    public void setQualifications(List<Qualification> qualifications) {
        this.qualifications = qualifications;
    }

}
