package com.ucweb.union.ads.common.admaster;

import com.ucweb.union.net.HttpException;
import com.ucweb.union.net.Request;
import com.ucweb.union.net.Response;

/**
 * The business protocol of uploader.
 */
public interface AdmasterTask {

    /**
     * Ad id.
     */
    String getAdId();

    /**
     * Create admaster request.
     */
    Request createRequest();

    /**
     * The tracking key.
     */
    String getTrackKey();

    /**
     * The tracking key duration.
     */
     long getCacheDuration();

    /**
     * Validate the admaster http response for the cache duration.
     */
    boolean validateResponse(Response response);

    /**
     * Handle the result of this task.
     */
    void handleResult(Request request, HttpException e);
}
