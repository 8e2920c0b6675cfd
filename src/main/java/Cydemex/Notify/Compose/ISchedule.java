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
     * The overloads add an optional time zone, then an optional reference id, to the date and
     * time.
     */
    void setScheduleDateTime(Date dateTime, String timeZone) throws Exception;
    void setScheduleDateTime(Date dateTime, String timeZone, String referenceId) throws Exception;
    void refreshScheduledDestinationsUpdate(MessageDestinationsList destinations) throws Exception;
}
