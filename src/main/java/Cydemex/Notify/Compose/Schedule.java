package Cydemex.Notify.Compose;

import Cydemex.Notify.Utils.MessageUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Date and time of a message schedule, with the UTC offset of its time zone (null or empty when
 * none is given).
 */
public class Schedule {

    private Date _dateTime = null;
    private String _utcOffset = null;

    public void setScheduleDateTime(Date dateTime) throws Exception {
        setScheduleDateTime(dateTime, null);
    }

    public void setScheduleDateTime(Date dateTime, String utcOffset) throws Exception {
        if (utcOffset != null && !utcOffset.isEmpty() && !MessageUtil.isValidTimeZoneUTCOffset(utcOffset)) {
            throw new Exception("Invalid time zone UTC offset for scheduling message.");
        }
        _dateTime = dateTime;
        _utcOffset = utcOffset;
    }

    /**
     * The offset is the one the loaded time zones give for the city of the region.
     */
    public void setScheduleDateTime(Date dateTime, String region, String city) throws Exception {
        HashMap<String, List<String[]>> timeZones = MessageUtil.getTimeZones();
        if (timeZones == null || !timeZones.containsKey(region)) {
            throw new Exception(String.format("Time zone region '%s' was not found.", region));
        }
        for (String[] cityInfo : timeZones.get(region)) {
            if (cityInfo[0].equals(city)) {
                setScheduleDateTime(dateTime, cityInfo[1]);
                return;
            }
        }
        throw new Exception(String.format("City '%s' was not found in time zone region '%s'.", city, region));
    }

    public Date getDateTime() {
        return _dateTime;
    }

    public String getUTCOffset() {
        return _utcOffset;
    }
}
