/*
 * Plain holder pairing a user id string with a marketplace string, read and written through
 * getters and setters without any checks.
 */
package com.privanix.amazoninapp.model;

public class UserInappModel
{
    private String userId;
    private String marketPlace;

    public String getUserId()
    {
        return this.userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public String getMarketPlace()
    {
        return marketPlace;
    }

    public void setMarketPlace(String marketPlace)
    {
        this.marketPlace = marketPlace;
    }
}
