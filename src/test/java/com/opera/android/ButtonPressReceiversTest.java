package com.opera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import unnamed.ButtonPressHost;

public class ButtonPressReceiversTest {
    private final List<String> presses = new ArrayList<String>();

    private ButtonPressProvider.Receiver receiver(final String name) {
        return new ButtonPressProvider.Receiver() {
            @Override
            public void onBackPressed() {
                presses.add(name + ":back");
            }

            @Override
            public void onButtonPress() {
                presses.add(name + ":menu");
            }
        };
    }

    @Test
    public void onlyTheNewestReceiverHearsBackAndMenu() {
        ButtonPressReceivers receivers = new ButtonPressReceivers();
        assertFalse(receivers.handleBackPress());

        ButtonPressProvider.Receiver page = receiver("page");
        ButtonPressProvider.Receiver dialog = receiver("dialog");
        receivers.addReceiver(page);
        receivers.addReceiver(dialog);
        assertTrue(receivers.handleBackPress());
        receivers.handleButtonPress();

        receivers.removeReceiver(dialog);
        assertTrue(receivers.handleBackPress());
        receivers.removeReceiver(page);
        assertFalse(receivers.hasReceiver());
        assertEquals("[dialog:back, dialog:menu, page:back]", presses.toString());
    }

    @Test
    public void aHostListenerHearsBackAndMenuUnderItsOwnNames() {
        final ButtonPressReceivers receivers = new ButtonPressReceivers();
        ButtonPressHost host = new ButtonPressHost() {
            @Override
            public void addReceiver(ButtonPressProvider.Receiver receiver) {
                receivers.addReceiver(receiver);
            }

            @Override
            public void removeReceiver(ButtonPressProvider.Receiver receiver) {
                receivers.removeReceiver(receiver);
            }
        };
        ButtonPressHost.ButtonPressListener fragment = new ButtonPressHost.ButtonPressListener() {
            @Override
            public void onBackButtonPressed() {
                presses.add("fragment:back");
            }

            @Override
            public void onMenuButtonPressed() {
                presses.add("fragment:menu");
            }
        };
        receivers.addReceiver(receiver("page"));
        host.registerButtonPressReceiver(fragment);
        receivers.handleBackPress();
        receivers.handleButtonPress();
        host.unregisterButtonPressReceiver(fragment);
        receivers.handleBackPress();
        assertEquals("[fragment:back, fragment:menu, page:back]", presses.toString());
    }
}
