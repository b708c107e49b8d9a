package com.ralvolin.rtt.stubs.device;

import com.ralvolin.rtt.MainApplication;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the phone the app is installed on, under Robolectric (robolectric.properties names it
 * as the application): the SIM, the owner's card and the contacts are there before MainApplication
 * starts, as on a real phone. Set by system properties: rtt.device.phone (the own number, default
 * +12015550100), rtt.device.owner (the owner's name), rtt.device.firstStart ("true": the SIM does
 * not show the number, so the app asks for it), rtt.device.contacts (a "Name,+number" file).
 */
public class DeviceApplication extends MainApplication {
    @Override
    public void onCreate() {
        DeviceStandIns.clear();
        DeviceStandIns.setOwner(System.getProperty("rtt.device.owner", "Olivia Owner"),
                System.getProperty("rtt.device.phone", "+12015550100"));
        String contacts = System.getProperty("rtt.device.contacts");
        if (contacts != null) {
            try {
                DeviceStandIns.loadContacts(new File(contacts));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        DeviceStandIns.install(this, !Boolean.getBoolean("rtt.device.firstStart"));
        super.onCreate();
    }
}
