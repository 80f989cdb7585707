/*
 * Mutable pair of subject and subject-type names with their integer IDs.
 */
package uz.bilimdon.android;

public class StaticData {

    public String Subject = "";
    public int SubjectID = 0;
    public String SubjectType = "";
    public int SubjectTypeID = 0;

}
