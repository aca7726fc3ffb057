/*
 * Turns a DVR playlist request's query string into a start/end window. Both public entry points
 * build the default window over the DVR time scale, for one or for many stream stores, and hand it
 * to applyQueryRange. That method reads the query parameter names and a logging flag from the DVR
 * properties, then narrows the window with a start value and a duration. Values that fail to parse
 * or fall outside the default window are ignored, so the matching default bound stays.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{

    private static final Class<DvrStartDurationPlaylistRequestDelegate> logClass = DvrStartDurationPlaylistRequestDelegate.class;

    public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
    public static final String DVR_QUERYSTR_PLAYLIST_START = "";
    public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
    public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
    public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";
    /**
     * This is overwritten from the properties on every applyQueryRange call, so it holds the last
     * request's setting and is shared by all requests through this delegate.
     */
    private boolean logRequests = false;

    public DvrStartDurationPlaylistRequestDelegate()
    {
        super();
    }

    @Override
    public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext wmsHttpStreamerAppCtx, IDvrStreamStore dvrStreamStore, Map<String, String> queryParams)
    {
        return applyQueryRange(wmsHttpStreamerAppCtx, queryParams, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStore));
    }

    @Override
    public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext wmsHttpStreamerAppCtx, List<IDvrStreamStore> dvrStreamStores, Map<String, String> queryParams)
    {
        return applyQueryRange(wmsHttpStreamerAppCtx, queryParams, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStores));
    }

    private final DvrPlaylistRequest applyQueryRange(IHTTPStreamerApplicationContext wmsHttpStreamerAppCtx, Map<String, String> queryParams, DvrPlaylistRequest defaultPlaylist)
    {
        // A fresh request is filled and returned, so the default one is never changed; with a null
        // default it keeps whatever DvrPlaylistRequest starts with.
        DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();

        if (defaultPlaylist != null)
        {
            dvrPlaylistRequest.setPlaylistEnd(defaultPlaylist.getPlaylistEnd());
            dvrPlaylistRequest.setPlaylistStart(defaultPlaylist.getPlaylistStart());
        }

        WMSProperties dvrProps = getDvrProperties(wmsHttpStreamerAppCtx);

        // The property values name which query keys to read; when a property is absent, the
        // matching class constant is used as the key.
        String timeStartParameter = dvrProps.getPropertyStr(FileChunk.split(43 * 7, ""), DVR_QUERYSTR_PLAYLIST_START);
        String timeDurationParameter = dvrProps.getPropertyStr(FileChunk.split(662 / 97, ""), DVR_QUERYSTR_PLAYLIST_DURATION);
        // The current flag is the fallback, so a value set by an earlier request stays when the
        // property is absent.
        logRequests = dvrProps.getPropertyBoolean(FileChunk.split(11 * 63, ""), logRequests);

        String startParamValStr = queryParams.get(timeStartParameter);
        String durationParamValStr = queryParams.get(timeDurationParameter);

        if (logRequests)
        {
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 35 - 4),Base64.insert("", 1109 / 159), timeStartParameter, startParamValStr, timeDurationParameter,
                    durationParamValStr));
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 33 * 31),FileChunk.split(66 - 4, ""),
                    defaultPlaylist));
        }

        // A start is accepted only inside the default window. It is dropped if below the default
        // start or, when an end is set, beyond the default end. Example: with a default of 1000 to
        // 5000, start=800 is dropped and 1000 stays, while start=2000 becomes the start.
        if (startParamValStr != null)
        {
            try
            {
                // Non-numeric text throws NumberFormatException, which the empty catch below
                // absorbs, leaving the start unchanged.
                long qsStart = Long.parseLong(startParamValStr);
                if (qsStart < defaultPlaylist.getPlaylistStart())
                {
                    if (logRequests)
                        WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(29 * 27, ""),FileChunk.split(660 / 129, ""),
                            qsStart, defaultPlaylist.getPlaylistStart()));
                }
                else if (defaultPlaylist.hasSpecifiedEnd() && qsStart > defaultPlaylist.getPlaylistEnd())
                {
                    if (logRequests)
                        WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", -65 - 37),Base64.insert("", 32 - -51),
                            qsStart, defaultPlaylist.getPlaylistEnd()));
                }
                else
                {
                    dvrPlaylistRequest.setPlaylistStart(qsStart);
                }
            }
            catch (Exception e)
            {
            }
        }

        if (durationParamValStr != null)
        {
            try
            {
                long qsDuration = Long.parseLong(durationParamValStr);
                // The duration counts from the start chosen above, not from the default start, so
                // this step depends on the start step running first.
                long calcStart = dvrPlaylistRequest.getPlaylistStart();
                // Example: with a default of 1000 to 5000, start=2000 and duration=1500 give an
                // end of 3500. A duration of 4000 gives 6000, which is past 5000, so the default
                // end stays.
                long calcEnd = calcStart + qsDuration;

                // calc equivalent end value and check if it's out of bounds

                if (calcEnd < defaultPlaylist.getPlaylistStart())
                {
                    if (logRequests)
                        WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.split(9 * 43, ""),FileChunk.split(120 + 56, ""),
                            calcEnd, defaultPlaylist.getPlaylistStart()));
                }
                else if (defaultPlaylist.hasSpecifiedEnd() && calcEnd > defaultPlaylist.getPlaylistEnd())
                {
                    if (logRequests)
                        WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 18 - 8),FileChunk.split(597 / 127, ""),
                            calcEnd, defaultPlaylist.getPlaylistEnd()));
                }
                else
                {
                    // Only the end is set from the duration; the start decided above is kept as it
                    // is.
                    dvrPlaylistRequest.setPlaylistEnd(calcEnd);
                }
            }
            catch (Exception e)
            {
            }
        }

        if (logRequests)
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 3 + 19),FileChunk.split(-25 - -55, ""), dvrPlaylistRequest));

        return dvrPlaylistRequest;
    }

}
