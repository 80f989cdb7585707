/*
 * Orders StaticData ascending by SubjectTypeID through subtraction, e.g. IDs 7 and 2 give 5, so 7
 * sorts later.
 */
package uz.bilimdon.android;

import java.util.Comparator;

public class StaticDataSubjectTypeComparator implements Comparator<StaticData> {

    @Override
    public int compare(StaticData lhs, StaticData rhs) {
        return lhs.SubjectTypeID - rhs.SubjectTypeID;
    }
}
