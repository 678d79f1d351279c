/*
 * Checked exception that carries an Android string resource id in errorCode, which getErrorMessage
 * turns into a localized text for display.
 */
package com.cybemex.common.util.http;

import android.content.Context;

import com.cybemex.R;
import com.cybemex.common.util.Utils;

public class ServerConnectionException extends Exception {

	private static final long serialVersionUID = 8335530056949159836L;
    
    /** string resource id identifying the error */
    public int errorCode;

    public ServerConnectionException(int errorCode){
    	super();
        this.errorCode = errorCode;
    }

    public ServerConnectionException(int errorCode, String detailMessage){
    	super(detailMessage);
        this.errorCode = errorCode;
    }

    public ServerConnectionException(int errorCode, Throwable throwable){
        super(throwable);
        this.errorCode = errorCode;
    }

    public ServerConnectionException(int errorCode, String detailMessage, Throwable throwable){
        super(detailMessage, throwable);
        this.errorCode = errorCode;
    }
    
    /**
     * Known resource ids are checked first, in this order. replyError appends getMessage() to the
     * resource text, so a message "timeout" yields that text followed by "timeout".
     * replyStatusError passes it as a format argument instead. For any other code, a cause's
     * non-empty message is returned. A cause with an empty message falls back to the
     * network-not-available text. With no cause at all, the unknown-error text is returned.
     */
    public String getErrorMessage(Context context){
    	if (errorCode == R.string.error_server_replyError){
			return context.getString(R.string.error_server_replyError) + getMessage();
    	}
    	
    	if (errorCode == R.string.error_server_replyStatusError){
			return context.getString(R.string.error_server_replyStatusError, getMessage());
    	}

    	if (errorCode == R.string.error_network_certificationNotVerified){
			return context.getString(R.string.error_network_certificationNotVerified);
    	}

    	if (errorCode == R.string.error_network_notAvailable){
			return context.getString(R.string.error_network_notAvailable);
    	}

    	if (errorCode == R.string.error_download_incomplete){
			return context.getString(R.string.error_download_incomplete);
		}

        if (getCause() != null){
            if (!Utils.isEmptyString(getCause().getMessage()))
                return getCause().getMessage();
            else
                return context.getString(R.string.error_network_notAvailable);
        }
		
		return context.getString(R.string.error_unknown);
	}


}
