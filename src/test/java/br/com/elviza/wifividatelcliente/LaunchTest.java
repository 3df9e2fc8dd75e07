package br.com.elviza.wifividatelcliente;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Starts the app as a user would, from its launcher activity, and prints the screen it lands on. */
public class LaunchTest extends HotspotTest {

    @Test
    public void launchWithoutCpfLandsOnLoginWithTheHotspotEnvironment() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runServices();
        LoginActivity login = next(main, LoginActivity.class);
        System.out.println(describe(login));
        assertEquals("1", login.getIntent().getStringExtra(LoginActivity.EXTRA_ENVIRONMENT));
    }
}
