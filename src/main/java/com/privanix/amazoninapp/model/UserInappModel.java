package com.privanix.amazoninapp.model;

/**
 * Plain holder for a user id and marketplace; setters store any value, null included.
 */
public class UserInappModel
{
    private String Userid;
    private String Market_place;

    public String getUserId()
    {
        return this.Userid;
    }

    public void setUserId(String mUserId)
    {
        this.Userid = mUserId;
    }

    public String getMarketPlace()
    {
        return Market_place;
    }

    public void setMarketPlace(String mMarketPlace)
    {
        this.Market_place = mMarketPlace;
    }
}
