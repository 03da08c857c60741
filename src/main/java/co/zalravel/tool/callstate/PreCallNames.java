/*
 * Translates integer pre-call state codes and event codes into readable constant names. The two
 * static methods are separate lookups with their own numbering, so the same number names different
 * things in each.
 */
package co.zalravel.tool.callstate;

public class PreCallNames {

	public static String getPreCallStateName(int state) {
		String stateName = null;
		
		// Code 4 has no case. It returns null, like any code outside 0 to 10.
		switch(state) {	
		case 0:
			stateName = "PRE_CALL_IDLE";
			break;
		case 1:
			stateName = "PRE_CALL_REFRESH";
			break;
		case 2:
			stateName = "PRE_CALL_READY";
			break;
		case 3:
			stateName = "PRE_CALL_BUSY";
			break;
		case 5:
			stateName = "PRE_CALL_ONGOING";
			break;
		case 6:
				stateName = "PRE_CALL_CHANGE_TO_PSTN";
				break;
		case 7:
				stateName = "PRE_CALL_CALL_TO_PSTN";
				break;
		case 8:
				stateName = "PRE_CALL_RECEIVE_TO_PSTN";
				break;
		case 9:
				stateName = "PRE_CALL_DIALOG";
				break;
		case 10:
				stateName = "";
				break;
		}
		
		return stateName;
	}
	
	/**
	 * Event codes run from 0 to 13 with no gaps. The parameter is named state but carries an event
	 * code, and any other value returns null.
	 */
	public static String getPreCallEventName(int state) {
		String eventName = null;
		
		switch(state) { 
		case 0:
			eventName = "PRE_CALL_SEND_REFRESH";
			break;
		case 1:
			eventName = "PRE_CALL_ON_READY";
			break;
		case 2:
			eventName = "PRE_CALL_ON_BUSY";
			break;
		case 3:
			eventName = "PRE_CALL_ON_NOTUSE";
			break;
		case 4:
			eventName = "PRE_CALL_ON_USER_ABSENT";
			break;
		case 5:
			eventName = "PRE_CALL_ON_GCM_ERROR";
			break;
		case 6:
			eventName = "PRE_CALL_CALLING";
			break;
		case 7:
			eventName = "PRE_CALL_DIALOG_TIMEOUT";
			break;
		case 8:
			eventName = "PRE_CALL_END";
			break;
		case 9:
			eventName = "PRE_CALL_RECEIVED";
			break;
		case 10:
			eventName = "PRE_CALL_ON_CHANGE_TO_PSTN";
			break;
		case 11:
			eventName = "PRE_CALL_ON_READY_TO_PSTN";
			break;
		case 12:
			eventName = "PRE_CALL_ON_CANNOT_PSTN";
			break;
		case 13:
			eventName = "PRE_CALL_ON_NOT_WIFI";
			break;
		}
		return eventName;
	}
	
}
