/*
 * Base update hooks with empty bodies; current() returns the UpdateManager singleton that
 * overrides them.
 */
package com.opera.max.download;

public class UpdateHandler {

    public static UpdateHandler current() {
        return UpdateManager.getInstance();
    }

    public void onStart() {

    }

    public void onCheck() {

    }

    public void onInstallReady() {

    }

    public void onFinish() {

    }

}
