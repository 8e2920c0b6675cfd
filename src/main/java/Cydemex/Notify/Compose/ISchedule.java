package Cydemex.Notify.Compose;

import Cydemex.Notify.Collections.MessageDestinationsList;

import java.util.Date;

public interface ISchedule {
    String getTemplateId() throws Exception;
    String getReferenceId() throws Exception;
    Object[] getScheduleInfo() throws Exception;
    boolean schedule() throws Exception;
    boolean isScheduled() throws Exception;
    void setScheduleDateTime(Date dateTime) throws Exception;
    /**
     * The overloads add a time zone to the date and time, either as its UTC offset or as a region
     * and a city of the loaded time zones.
     */
    void setScheduleDateTime(Date dateTime, String utcOffset) throws Exception;
    void setScheduleDateTime(Date dateTime, String region, String city) throws Exception;
    void refreshScheduledDestinationsUpdate(MessageDestinationsList destinations) throws Exception;
}
