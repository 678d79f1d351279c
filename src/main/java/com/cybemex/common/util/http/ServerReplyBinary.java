package com.cybemex.common.util.http;

import java.io.File;

import org.apache.http.HttpResponse;

/**
 * Server reply carrying a downloaded binary file.
*/
public class ServerReplyBinary extends ServerReply {

    /**
     * size of the downloaded data.
     */
    public long length;

    /**
     * Binary object downloaded from the service (image, gzip, etc...)
     */
    public File binaryFile;

    /**
     * content type of the downloaded file.
     */
    public String contentType;

    public ServerReplyBinary(){
        super();
    }

    /**
     * Init the derived ServerReplyBinary data contents.
     * @param request original request
     * @param rawResponse raw HTTP response
     * @param _length size of the downloaded data
     * @param _binaryFile downloaded file
     * @return this reply
     */
    public ServerReply init(ServerRequest request, HttpResponse rawResponse, long _length, File _binaryFile){
        // Only request and rawResponse are set here. Status and message are left as they were.
        super.init(request, rawResponse);
        this.length = _length;
        this.binaryFile = _binaryFile;
        // The response must have an entity with a Content-Type header. Otherwise this line throws
        // NullPointerException.
        this.contentType = rawResponse.getEntity().getContentType().getValue();
        return this;
    }

}
