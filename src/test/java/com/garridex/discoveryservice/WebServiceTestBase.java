/*
 * Gives every subclass test a new DiscoveryWebService on a free local port. It points
 * WebRequester's configuration URL system property at that service and registers an account
 * holding an auth token for USER_ID. After each test it clears the property and stops the server.
 */
package com.garridex.discoveryservice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.garridex.webrequest.WebRequester;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Shadows;

import webservice.DiscoveryWebService;

/**
 * Starts the stand-in web service, points WebRequester at it and signs the reader in.
 */
public abstract class WebServiceTestBase extends DeviceTestBase {

    protected static final String USER_ID = "reader-1";
    /**
     * ACCOUNT_TYPE is also the auth token type that the token is stored under.
     */
    protected static final String ACCOUNT_TYPE = "com.kobobooks.android.account";

    protected DiscoveryWebService service;
    protected String base;

    @Before
    public void startWebService() throws Exception {
        service = new DiscoveryWebService(catalog());
        // base is only known once start has bound the port; subclasses use it to set the service
        // URLs in the preferences.
        base = service.start();
        // configurationUrl is built from base, so it is only valid after start.
        System.setProperty(WebRequester.CONFIGURATION_URL_PROPERTY, service.configurationUrl());
        Account account = new Account("reader@example.org", ACCOUNT_TYPE);
        Shadows.shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, ACCOUNT_TYPE, USER_ID + "_key-1");
    }

    /**
     * Subclasses can override this to serve another catalog; the path is relative to the working
     * directory.
     */
    protected File catalog() {
        return new File("stubs/catalog.xml");
    }

    @After
    public void stopWebService() {
        // Clearing the property keeps a URL changed by one test, as in the failed-configuration
        // test, from reaching the next test.
        System.clearProperty(WebRequester.CONFIGURATION_URL_PROPERTY);
        service.stop();
    }

    protected SharedPreferences prefs() {
        // This is the preferences file that all the assertions read and that the tests seed before
        // they act.
        return app.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }
}
