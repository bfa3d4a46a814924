package org.ellaria.common.cli.objects;

/**
 * Counts of successful and failed actions.
 */
public class TrackingCounts
{
    /**
     * Both counters start at zero and only ever go up.
     */
    protected int good = 0;
    protected int bad = 0;

    public void addGood()
    {
        good++;
    }

    public void addBad()
    {
        bad++;
    }

    /**
     * True while no action has failed.
     */
    public boolean noBad()
    {
        return bad == 0;
    }

    public int getGood()
    {
        return good;
    }

    public int getBad()
    {
        return bad;
    }
}
