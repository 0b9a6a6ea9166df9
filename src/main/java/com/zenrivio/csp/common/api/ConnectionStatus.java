/*
 * Turns an integer connection status code into a readable name: codes 0 to 7 each map to a fixed
 * name, and any other value, negative ones included, gives UNKNOWN_ERROR_CODE with the number, so
 * 9 yields UNKNOWN_ERROR_CODE(9).
 */
package com.zenrivio.csp.common.api;

/**
 *  Status of Connect/disconnect for the service being started.
 * 
 */
public class ConnectionStatus {

	/**
	 * Stored without any range check; only getStatusName interprets it.
	 */
	private int code;
	
	public ConnectionStatus(int statCode) {
		code = statCode;
	}

	public String getStatusName() {
		String status = null;
		switch (code) {
			case 0:
				status = "CONNECT_SUCCESSFUL";
				break;
	
			case 1:
				status = "STOPPED";
				break;
				
			case 2:
				status = "FAILURE_DEVELOPER_ERROR";
				break;
				
			case 3:
				status = "FAILURE_NETWORK_ERROR";
				break;
	
			case 4:
				status = "FAILURE_INTERNAL_ERROR";
				break;
	
			case 5:
				status = "FAILURE_TIMEOUT";
				break;
	
			case 6:
				status = "FAILURE_INTERRUPTED";
				break;
	
            case 7:
                status = "DISCONNECT_SUCCESFULL";
                break;

			default:
				status = "UNKNOWN_ERROR_CODE(" + code + ")";
				break;
			}
		return status;
	}
}
