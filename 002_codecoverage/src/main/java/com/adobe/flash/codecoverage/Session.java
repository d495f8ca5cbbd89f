package com.adobe.flash.codecoverage;

import java.util.Map;

/**
 * Gives access to a connected player session: its identity, movie metadata, trace messages and
 * logger.
 */
public interface Session {

    /**
     * provides session information.
     *
     * @return session
     */
    public SessionInfo getSessionInfo();

    /*
     * Returns meta data about the movie.
     */
    public MovieMetaData getMovieMetaData(String type);

    /**
     * Returns a map of all the meta data about the movies.
     *
     * @return movie meta data.
     */
    public Map<String, MovieMetaData> getMovieMetaData();

    /***
     * Add a trace listener to listen to traces from a message having the type trace.
     *
     * @param listener The trace listener to add.
     */
    public void addTraceListener(TraceListener listener);

    /**
     * Returns the Logger of this session.
     *
     * @return The logger.
     */
    public Logger getLogger();

}
