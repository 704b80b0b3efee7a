package com.jalvira.anbdata.data;

import com.jalvira.anbdata.data.local.SpDataManager;

/**
 * The app's HTTP domain and its environment (production or test), both kept in SpDataManager.
 */
public class DomainMgr {

    public static final String RELEASE_DOMAIN = "https://api.example";
    public static final String TEST_DOMAIN = "https://test.api.example";
    private static final String SP_HTTP_DOMAIN = "SP_HTTP_DOMAIN";
    private static final String SP_TEST_EVM = "SP_TEST_EVM";
    private static final DomainMgr INSTANCE = new DomainMgr();

    public static DomainMgr getInstance() {
        return INSTANCE;
    }

    public String getHttpDomain() {
        return SpDataManager.getInstance().get(SP_HTTP_DOMAIN, isTestEvm() ? TEST_DOMAIN : RELEASE_DOMAIN);
    }

    public void setHttpDomain(String domain) {
        SpDataManager.getInstance().put(SP_HTTP_DOMAIN, domain);
    }

    public boolean isTestEvm() {
        return Boolean.parseBoolean(SpDataManager.getInstance().get(SP_TEST_EVM, "false"));
    }

    /**
     * Turns the environment over and sets the new environment's default domain.
     */
    public void switchEvm() {
        boolean test = !isTestEvm();
        SpDataManager.getInstance().put(SP_TEST_EVM, String.valueOf(test));
        setHttpDomain(test ? TEST_DOMAIN : RELEASE_DOMAIN);
    }
}
