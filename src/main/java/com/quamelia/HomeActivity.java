/*
 * Makes the launcher screen show home.plist instead of a landing extra.
 */
package com.quamelia;

/** The launcher screen: the client's home.plist. */
public class HomeActivity extends LandingActivity {
    @Override
    protected String getResource() {
        return "home.plist";
    }
}
