/*
 * Orders StaticData ascending by SubjectID using the difference, e.g. IDs 3 and 5 give -2.
 */
package uz.bilimdon.android;

import java.util.Comparator;

public class StaticDataComparator implements Comparator<StaticData> {

    @Override
    public int compare(StaticData lhs, StaticData rhs) {
        return lhs.SubjectID - rhs.SubjectID;
    }
}
