/*
 * Parses exercise records from a msgpack value tree and renders them as text. parseRecords walks
 * the top-level entries, picks a subclass from each entry's first element, and keeps only the
 * records whose parse succeeds. Records sort by start time with the latest first. They expose
 * feature bits from flags, and appendDetails is an empty hook that subclasses can use to add their
 * own text.
 */
package com.alvalin.protocal.exercise;

import androidx.annotation.NonNull;

import com.alvalin.protocal.util.TimeFormatter;

import java.util.List;

import org.msgpack.value.a_2;
import org.msgpack.value.u;

public class ExerciseRecord implements Comparable<ExerciseRecord> {
    /**
     * parse fills these fields from the first four entry elements in order: type, flags, start
     * time, end time.
     */
    int type;
    int flags;
    int startTime;
    int endTime;

    // Each entry is an array whose first element is the exercise type.
    public static void parseRecords(u root, List<ExerciseRecord> records) {

        // Returns with records unchanged when root.A() is false or the array is empty. Records are
        // only appended to the list, never cleared.
        if (!root.A()) {
            return;
        }
        a_2 array = root.e();
        if (array.size() < 1) {
            return;
        }
        for (u next : array.p()) {
            // An entry for which A() is false is skipped, and the loop goes on to the next entry.
            if (!next.A()) {
                continue;
            }
            ExerciseRecord exerciseRecord = null;
            int exerciseType = next.e().get(0).r().g();
            // Codes 1, 2, 3 and 9 all map to StepRecord. parse keeps the code itself in type so
            // that toString can still tell these apart.
            switch (exerciseType) {
                case 1:
                case 2:
                case 3:
                case 9: {
                    exerciseRecord = new StepRecord();
                    break;
                }
                case 7: {
                    exerciseRecord = new SquatRecord();
                    break;
                }
                case 8: {
                    exerciseRecord = new JumpingJackRecord();
                    break;
                }
                case 4: {
                    exerciseRecord = new RideRecord();
                    break;
                }
                case 5: {
                    exerciseRecord = new SwimRecord();
                    break;
                }
                case 6: {
                    exerciseRecord = new FreeTrainingRecord();
                    break;
                }
            }
            // With the base parse, an entry with fewer than four elements returns false and is
            // dropped here.
            if (null != exerciseRecord && exerciseRecord.parse(next)) {
                records.add(exerciseRecord);
            }
        }
    }

    @Override
    public int compareTo(@NonNull ExerciseRecord exerciseRecord) {
        // A null argument makes this record compare as greater, so it sorts after the null.
        if (exerciseRecord == null) {
            return 1;
        }
        // The comparison is reversed: a larger startTime compares as smaller, so sorting puts the
        // newest records first. Example: start times 100 and 200 sort as 200, then 100.
        if (this.startTime > exerciseRecord.getStartTime()) {
            return -1;
        } if (this.startTime < exerciseRecord.getStartTime()) {
            return 1;
        }
        return 0;
    }

    boolean parse(u root) {
        if (!root.A()) {
            return false;
        }
        if (root.e().size() < 4) {
            return false;
        }
        this.type = root.e().get(0).r().g();
        this.flags = root.e().get(1).r().g();
        this.startTime = (int)root.e().get(2).r().l();
        this.endTime = (int)root.e().get(3).r().l();
        return true;
    }

    public int getStartTime() {
        return this.startTime;
    }

    public boolean hasGps() {
        // Flag bits are: bit 0 GPS, bit 1 speed, bit 2 real-time heart rate, bit 3 step rate.
        // Example: flags 5 (binary 0101) makes hasGps and hasRealtimeHeartrate true and the other
        // two false.
        return (flags & (1 << 0)) != 0;
    }

    public boolean hasRealtimeHeartrate() {
        return (flags & (1 << 2)) != 0;
    }

    public boolean hasSpeed() {
        return (flags & (1 << 1)) != 0;
    }

    public boolean hasSteprate() {
        return (flags & (1 << 3)) != 0;
    }

    /**
     * Called at the end of toString after the common fields, so a subclass override appends after
     * the trailing separator.
     */
    protected void appendDetails(StringBuilder builder) {}

    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The label is chosen from type, not from the subclass. Codes outside 1 to 9 get the
        // default label.
        switch (type) {
            case 1:
                builder.append("健走");
                break;
            case 2:
                builder.append("室外跑步");
                break;
            case 3:
                builder.append("室内跑步");
                break;
            case 8:
                builder.append("开合跳");
                break;
            case 4:
                builder.append("骑行");
                break;
            case 5:
                builder.append("游泳");
                break;
            case 7:
                builder.append("深蹲");
                break;
            case 9:
                builder.append("减脂跑");
                break;
            case 6:
                builder.append("自由训练");
                break;
            default:
                builder.append("未知");
                break;
        }
        builder.append(" -- type: " + type + ", ");
        // Each time is printed twice: once as the raw number and once through
        // TimeFormatter.formatTime.
        builder.append("startTime: " + startTime + "-" + TimeFormatter.formatTime(startTime) + ", ");
        builder.append("endTime: " + endTime + "-" + TimeFormatter.formatTime(endTime) + ", ");
        builder.append("hasGps: " + hasGps() + ", ");
        builder.append("hasRealtimeHeartrate: " + hasRealtimeHeartrate() + ", ");
        builder.append("hasSpeed: " + hasSpeed() + ", ");
        builder.append("hasSteprate: " + hasSteprate() + ", ");
        this.appendDetails(builder);
        return builder.toString();
    }
}
