// Stand-in for com.opera.eternity.AppConfig of the keep-alive library (not served by any
// registry): the names of the two guard processes and of the service and receiver that each runs.
package com.opera.eternity;

public class AppConfig {
    public final String packageName;
    public final String daemonProcess;
    public final String daemonService;
    public final String daemonReceiver;
    public final String serviceProcess;
    public final String serviceService;
    public final String serviceReceiver;
    /** The library's optional callback; the callers pass null and this stand-in never calls it. */
    public final Object listener;

    public AppConfig(String packageName,
                     String daemonProcess, String daemonService, String daemonReceiver,
                     String serviceProcess, String serviceService, String serviceReceiver,
                     Object listener) {
        this.packageName = packageName;
        this.daemonProcess = daemonProcess;
        this.daemonService = daemonService;
        this.daemonReceiver = daemonReceiver;
        this.serviceProcess = serviceProcess;
        this.serviceService = serviceService;
        this.serviceReceiver = serviceReceiver;
        this.listener = listener;
    }
}
