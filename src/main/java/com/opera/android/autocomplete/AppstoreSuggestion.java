/*
 * Holds one app-store suggestion: the title, description, URL, score and channel type assigned
 * during parsing. It reports the app-store suggestion type, is never deletable, and turns its
 * channel type into the channel name string that callers read.
 */
package com.opera.android.autocomplete;

public class AppstoreSuggestion extends Suggestion
{
    private final String title;
    private final String description;
    private final String url;
    private final int score;
    private ChannelType channelType;

    public AppstoreSuggestion(String title, String description, String url, int score, ChannelType channelType)
    {
        super(false);
        this.title = title;
        this.description = description;
        this.url = url;
        this.score = score;
        this.channelType = channelType;
    }

    @Override
    public Suggestion.Type getType()
    {
        return Suggestion.Type.DRARINO_APPSTORE;
    }

    @Override
    public String getTitle()
    {
        return this.title;
    }

    @Override
    public String getUrl()
    {
        return this.url;
    }

    @Override
    public boolean isDeletable()
    {
        return false;
    }

    @Override
    public int getScore()
    {
        return this.score;
    }

    @Override
    public String getDescription()
    {
        return this.description;
    }
    
    public ChannelType getChannelType()
    {
        return this.channelType;
    }
    
    @Override
    public String getChannelName()
    {
        // The search-view variants use the same names as the plain types, prefixed with "sv_".
        switch (this.channelType) {
            case APP:
                return "appstore";
            case READ:
                return "read";
            case APP_ON_SEARCHVIEW:
                return "sv_appstore";
            case READ_ON_SEARCHVIEW:
                return "sv_read";
            default:
                throw new RuntimeException("Not a valid suggestion");
        }
    }

    /**
     * APP and READ come from entry types "1" and "2"; the _ON_SEARCHVIEW variants are used when
     * the request came from the search view.
     */
    public enum ChannelType
    {
        APP, READ, APP_ON_SEARCHVIEW, READ_ON_SEARCHVIEW
    }
}
