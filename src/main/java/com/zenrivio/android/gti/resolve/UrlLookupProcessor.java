package com.zenrivio.android.gti.resolve;

import android.content.Context;

import com.zenrivio.android.gti.GtiContent;
import com.zenrivio.android.gti.GtiContentType;
import com.zenrivio.android.gti.model.RatingRequest;
import com.zenrivio.android.gti.model.UrlRedirectRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes URL requests from content, and the query object of a request for the rating server.
 */
public class UrlLookupProcessor implements Processor {
    public UrlLookupProcessor(Context context) {
    }

    @Override
    public RatingRequest process(GtiContent content) {
        if (content instanceof RatingRequest) {
            return (RatingRequest) content;
        }
        if (content == null || content.getUrl() == null || content.getContentType() != GtiContentType.URL) {
            return null;
        }
        return new UrlRedirectRequest(content.getUrl());
    }

    /**
     * The query object for one request: its lookup URL, and the redirect and categories where known.
     */
    public JSONObject process(RatingRequest request) {
        try {
            JSONObject o = new JSONObject();
            o.put("url", request.getUrls().get(0));
            if (request instanceof UrlRedirectRequest) {
                UrlRedirectRequest r = (UrlRedirectRequest) request;
                o.putOpt("rurl", r.getRedirectUrl());
                o.putOpt("cat", r.getCategories());
            }
            return o;
        } catch (JSONException e) {
            return null;
        }
    }
}
