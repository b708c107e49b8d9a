/*
 * Stand-in for the SMS network under Robolectric: Robolectric's ShadowSmsManager only records a
 * sent text, so this shadow records it the same way and then carries it on, so a text sent to the
 * phone's own number (DeviceStandIns.setOwner) comes back as an SMS_RECEIVED broadcast. Robolectric
 * has no SMS service to name the subscription divideMessage asks for; the default one answers.
 * Registered by robolectric.properties: shadows=com.ralvolin.rtt.stubs.device.SmsNetworkShadow
 */
package com.ralvolin.rtt.stubs.device;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

@Implements(SmsManager.class)
public class SmsNetworkShadow extends ShadowSmsManager {

    @Implementation
    protected int getSubscriptionId() {
        return SmsManager.getDefaultSmsSubscriptionId();
    }

    @Implementation
    @Override
    protected void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
        DeviceStandIns.carry(destinationAddress, parts);
    }
}
