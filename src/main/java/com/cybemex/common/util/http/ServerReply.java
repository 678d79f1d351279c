package com.cybemex.common.util.http;

import org.apache.http.HttpResponse;

public abstract class ServerReply {
	
	/**
	 * A new reply has status 0, which equals STATUS_OK until init or a subclass sets it. NOTSET
	 * marks an unrecognised server status.
	 */
	public static final int STATUS_NOTSET = -1;
	public static final int STATUS_OK = 0; 
	public static final int STATUS_WARN = 1; 
	public static final int STATUS_ERROR = 2; 
	public static final int STATUS_CANCEL = 3; 
	
	
	/**
	 * original request that generated this reply.
	 */
	public ServerRequest request;

	/** the raw server reply. **/
	public HttpResponse rawResponse;
	
	/** status of the service call */
	public int status;
	
	/** The message that is allocated to the service calls */
	public String message;

	
	public ServerReply(){
		
	}

	/**
	 * Init the ServerReply status and message.
	 * @param status one of the STATUS_ values
	 * @param message reply message
	 * @return this reply
	 */
	public ServerReply init(int status, String message){
		// Both init overloads return this so they can be chained. Each sets only its own fields.
		this.status = status;
		this.message = message;
		return this;
	}

    /**
     * Init the ServerReply request and raw response.
     * @param request original request
     * @param rawResponse raw HTTP response
     * @return this reply
     */
    public ServerReply init(ServerRequest request, HttpResponse rawResponse){
        this.request = request;
        this.rawResponse = rawResponse;
        return this;
    }

	
}
