/*
 * Turns an elapsed time and a distance in metres into short readable labels, each chosen by
 * stepping through fixed thresholds from the largest down.
 */
package com.evdedex.utility;

import java.util.Date;

public class PrettifyInfo {

    public static String dateString(Date date) {
        Date now;
        if(date==null) {
            // A null date is treated as now, so the result is "Just now".
            date = new Date();
        }
        now = new Date();
        String result = "";
        // Whole seconds elapsed, truncated; a future date gives a negative value and so also
        // yields "Just now".
        long diff = (now.getTime() - date.getTime())/1000;
        String unit = "second";
        int number = 1;
        // The thresholds are strict: exactly 86400 s is not over a day, so it falls to the hour
        // branch: 86400000 / 3600000 = 24, giving "24 hours ago".
        if(diff > 365 * 24 * 60 * 60) {
            unit = "year";
            // Each count is the seconds value times 1000 divided by the period in ms as a long,
            // which rounds down; e.g. 10 days is 864000 s, more than a week, giving 1 week and
            // "Last week".
            number = (int)((1000*diff)/(365 * 24 * 60 * 60 * 1000L));
        } else if (diff > 30 * 24 * 60 * 60) {
            unit = "month";
            number = (int)((1000*diff)/(30 * 24 * 60 * 60 * 1000L));
        } else if (diff > 7 * 24 * 60 * 60) {
            unit = "week";
            number = (int)((1000*diff)/(7 * 24 * 60 * 60 * 1000L));
        } else if (diff > 24 * 60 * 60) {
            unit = "day";
            number = (int)((1000*diff)/(24 * 60 * 60 * 1000L));
        } else if (diff > 60 * 60) {
            unit = "hour";
            number = (int)((1000*diff)/(60 * 60 * 1000L));
        } else if (diff > 60) {
            unit = "minute";
            number = (int)((1000*diff)/(60 * 1000L));
        } else {
            unit = "second";
            number = (int)diff;
            // Anything under 6 seconds, including a negative difference, is reported as "Just
            // now".
            if(number < 6) {
                return "Just now";
            }
        }

        // A count of 1 gets a singular label: a day becomes "Yesterday"; a week, month or year
        // becomes "Last …"; an hour, minute or second stays "1 … ago".
        if(number==1) {
            if(unit.equals("day")) {
                result = "Yesterday";
            }
            else if (unit.equals("week") ||unit.equals("month") ||unit.equals("year")) {
                result = "Last " + unit;
            } else {
                result = number + " " + unit + " ago";
            }
        } else {
            result = number + " " + unit + "s ago";
        }
        return result;
    }

    public static String distanceString(int initialDistance) {
        String distance = "";
        // Distances below 2000 are rounded up to the next band label, e.g. 620 gives "750 mts";
        // from 2000 up, whole km are truncated, so 2999 gives "2 km".
        if(initialDistance < 150) {
            distance = distance + "Nearby";
        } else if(initialDistance < 250) {
            distance = distance + "250 mts";
        } else if(initialDistance < 500) {
            distance = distance + "500 mts";
        } else if(initialDistance < 750) {
            distance = distance + "750 mts";
        } else if(initialDistance < 1000) {
            distance = distance + "1 km";
        } else if(initialDistance < 2000) {
            distance = distance + "2 km";
        } else {
            int kilometres = initialDistance/1000;
            distance = distance + Integer.toString(kilometres) + " km";
        }
        return distance;
    }
}
