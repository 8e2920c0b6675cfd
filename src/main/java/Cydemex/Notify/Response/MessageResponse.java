package Cydemex.Notify.Response;

import Cydemex.Notify.Build.Reader.MessageReportReader;
import Cydemex.Notify.Collections.MessageReportList;
import Cydemex.Notify.Store.MessageReport;
import Cydemex.Notify.Utils.MessageUtil;

/**
 * Container class for holding message reports submitted as response (by the 
 * Cydemex Notify API service) from sending a message.
 */
public class MessageResponse extends APIResponse{
    protected MessageReportList _reports;
    /**
     * data is either empty or wraps a messages element holding one or more message elements.
     * isValidDataFragment anchors it to the whole string.
     */
    private static final String DATA_FRAGMENT_PATTERN = "<data>(<messages>(<message>(.*)<\\/message>)+<\\/messages>)?<\\/data>";

    /**
     * class constructor
     */
    protected MessageResponse(){}

    /**
     * Creates a MessageResponse object that extracts needed data from specified APIResponse object.
     * @param apiResp The APIResponse object to have its data extracted by this method.
     * @return A MessageResponse object.
     * @throws Exception
     */
    public static MessageResponse create(APIResponse apiResp) throws Exception{

        MessageResponse msgResponse = new MessageResponse();
        msgResponse._httpStatusCode = apiResp.getHttpStatusCode();
        msgResponse._requestHandShake = apiResp.getRequestHandShake();
        String dataFragment = apiResp.getDataFragment();

        // A null or empty fragment skips validation and parsing, and leaves _reports null.
        if(dataFragment != null && !dataFragment.isEmpty()){

            if(!isValidDataFragment(dataFragment))
                throw new Exception("Invalid response data fragment.");

            msgResponse._reports = extractMessages(dataFragment);
            // The raw fragment is dropped once the reports are built.
            msgResponse._dataFragment = null;
        }

        return msgResponse;
    }

    /**
     * Extracts submitted message reports from a specified data fragment.
     * @param dataFragment (String) Data fragment to have its message reports extracted.
     * @return A list containing reports extracted from the specified data fragment.
     * @throws Exception
     */
    private static MessageReportList extractMessages(String dataFragment) throws Exception{

        MessageReportReader reportReader = new MessageReportReader();
        MessageReportList reportList = new MessageReportList();
        reportReader.setData(dataFragment);

        MessageReport msgReport;

        // The loop ends only when the reader returns null.
        do{
            msgReport = reportReader.getNextReport();
            if(msgReport == null)
                break;

            //add report to list.
            reportList.addItem(msgReport);

        }while(true);

        return reportList;
    }

    /**
     * Determines whether a specified string matches the pattern of a Cydemex Notify API response data fragment.
     * @param dataFragment The response data string to be evaluated.
     * @return A boolean value that indicates whether the specified response data string matches the pattern 
     * of a Cydemex Notify API response data fragment.
     */
    public static boolean isValidDataFragment(String dataFragment){
        // With ^ and $ added, the whole fragment must match, so extra text around data is
        // rejected.
        return MessageUtil.isRegexMatch(String.format("^%s$", DATA_FRAGMENT_PATTERN),
                dataFragment, true);
    }

    /**
     * Gets the message reports submitted by Cydemex Notify API service for a message request.
     * @return (MessageReportList) The list of message reports submitted by the Cydemex Notify API 
     * service for a message submission.
     */
    public MessageReportList getReports(){
        // Null when the response carried no data fragment.
        return _reports;
    }
}
