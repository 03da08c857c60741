package io.draveza.service.main.diagnostics;

import io.draveza.service.main.DravezaManager;
import io.draveza.service.main.screen.ErrorInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

/**
 *
 * Error manager class
 * If an error occurs, it records with message and according index.(HashMap)
 * and you can send to server with error table
 *
 */
public class ErrorReporter {

    /**
     * Maps each distinct exception text to a small index. It is created on the first recorded
     * exception, so it stays null until then.
     */
    private static HashMap<String,Integer> errorIndex = null;

    /**
     * reinitialize error message index table
     */
    public static void resetErrorIndex(){
        // The table may still be null if no exception has been recorded yet. Clearing keeps the
        // map, and numbering restarts at 0.
        if(errorIndex != null)
            errorIndex.clear();

    }

    /**
     *
     *
     * It won't generate error table.
     * It sends the fail error(transfered error) directly.
     *
     * @param errorCode   failed transfer
     * @param rawData   all request data
     */
    public static void reportSendFailure(int errorCode, String rawData){
        try {
            String errorLog = rawData + "::" + errorCode;
            ErrorInfo item = new ErrorInfo("SEND_FAIL_TYPE", errorLog);
            // This is sent whatever the manager state is, unlike reportException, and it does not
            // touch the index table.
            DravezaManager.getInstance().sendMessage(16, item);
        }catch (Exception ignored){}
    }

    /**
     *
     * Records the error in the table
     * Call drainErrorTable() for reporting all errors once
     *
     * @param from   error place
     * @param ex   exception info
     *
     */
    public static void reportException(String from, Exception ex){
        try {
            // Exceptions are neither recorded nor sent unless the manager state is 1.
            if(DravezaManager.getState() == 1) {
                String msg = ex.toString();
                String idx;
                if (errorIndex == null) {
                    errorIndex = new HashMap<>();
                }

                // The same toString text reuses its index. For example, the first new message gets
                // 0 and the second gets 1, and a repeat of the first sends "0" again.
                if(errorIndex.containsKey(msg)){
                    idx = String.valueOf(errorIndex.get(msg));
                }else{
                    int pos = errorIndex.size();
                    errorIndex.put(msg,pos);
                    idx = String.valueOf(pos);
                }
                // Only the index is sent here. The full text goes out later in the TABLE item
                // built by drainErrorTable().
                ErrorInfo item = new ErrorInfo(from, idx);
                DravezaManager.getInstance().sendMessage(16, item);
            }
        } catch (Exception e2) {
            // A failure here is sent once as SELF_ERROR rather than passed back into
            // reportException, so it cannot loop.
            if(DravezaManager.getState() == 1) {
                ErrorInfo ex2 = new ErrorInfo("SELF_ERROR", e2.toString());
                DravezaManager.getInstance().sendMessage(16, ex2);
            }
        }
    }

    /**
     *
     * reporting uncaught exception
     *
     * @param throwable   uncaught throwable
     *
     */
    public static void reportCritical(Throwable throwable) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // The stack trace includes causes, and it is escaped below so quotes and newlines
            // survive as text.
            throwable.printStackTrace(pw);
            pw.close();
            String stackTrace = sw.toString();
            stackTrace = DeviceUtils.escapeString(stackTrace);
            ErrorInfo item = new ErrorInfo("CRITICAL_ERROR", stackTrace);

            // The item is built before the state check, but it is dropped unless the state is 1.
            if(DravezaManager.getState() == 1) {
                DravezaManager.getInstance().sendMessage(16, item);
            }
        }catch (Exception ignored){}
    }

    /**
     * 에러테이블을 초기화하고(다음에 오는 중복 에러방지)
     * 에러테이블을 리턴함.
     *
     * @return  ErrorInfo
     */
    public static ErrorInfo drainErrorTable(){
        ErrorInfo errorItem = null;
        try {
            // Returns null when nothing has been recorded since the last drain.
            if(errorIndex == null || errorIndex.isEmpty()){
                return errorItem;
            }
            // The table is serialized through HashMap.toString as "{text=index, ...}", in no fixed
            // order. It is cleared after the snapshot so the next batch starts at index 0.
            errorItem = new ErrorInfo("TABLE", errorIndex.toString());
            errorIndex.clear();
        }catch (Exception e){
            try {
                // On failure the SELF_ERROR item is both sent now and returned.
                errorItem = new ErrorInfo("SELF_ERROR", e.toString());
                DravezaManager.getInstance().sendMessage(16, errorItem);
                errorIndex.clear();
            }catch (Throwable ignored){}
        }catch (Throwable ignored){}

        return errorItem;
    }

}
