/*
 * Base for the JSON entities. It reads the numeric id and self URL that its subclasses share, and
 * provides getLink to pull a named URL out of a links object, either on the given JSON or one
 * level down under a child key.
 */
package org.ellaria.hipchat.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.JsonUtils;

/**
 * Basic json entity, one with an id and a self link.
 */
public class RemoteSimpleEntity
{
    protected long id;
    protected String selfLink;    
    
    RemoteSimpleEntity(long id, String selfLink)
    {
        this.id = id;
        this.selfLink = selfLink;
    }
    
    /**
     * A RemoteRestException while reading the self link is swallowed, so selfLink stays null and
     * construction still succeeds; the id is read regardless.
     */
    RemoteSimpleEntity(JSONObject json)
    {
        id = JsonUtils.getLong(json, "id");
        try
        {
            selfLink = getLink(json, "self");
        }
        catch (CliClient.RemoteRestException exp)
        {
            // can ignore
        }
    }

    public long getId()
    {
        return id;
    }

    public String getIdString()
    {
        return Long.toString(id);
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getSelfLink()
    {
        return selfLink;
    }

    public void setSelfLink(String selfLink)
    {
        this.selfLink = selfLink;
    }
    
    public String getLink(JSONObject json, String name) throws CliClient.RemoteRestException
    {
        return JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(json, "links")), name);
    }
    
    /**
     * For example, getLink(json, "statistics", "self") reads json.statistics, then its links
     * object, then the self entry.
     */
    public String getLink(JSONObject json, String child, String name) throws CliClient.RemoteRestException
    {
        return getLink(JsonUtils.getJson(JsonUtils.getString(json, child)), name);
    }
}
