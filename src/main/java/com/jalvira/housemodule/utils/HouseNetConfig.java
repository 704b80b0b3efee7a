package com.jalvira.housemodule.utils;

import com.jalvira.anbdata.data.DomainMgr;
import com.jalvira.anbdata.data.local.SpDataManager;

/**
 * The house API's domain (DomainMgr's until one is set) and the base path its names hang on.
 */
public class HouseNetConfig {

    private static final String SP_HOUSE_DOMAIN = "SP_HOUSE_DOMAIN";
    private static final HouseNetConfig INSTANCE = new HouseNetConfig();

    public static HouseNetConfig getInstance() {
        return INSTANCE;
    }

    public void setHttpDomain(String domain) {
        SpDataManager.getInstance().put(SP_HOUSE_DOMAIN, domain);
    }

    public String getHousePath() {
        return SpDataManager.getInstance().get(SP_HOUSE_DOMAIN, DomainMgr.getInstance().getHttpDomain()) + "/house/";
    }
}
