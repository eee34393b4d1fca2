/*
 * Runs MyWorker directly with welcome-style input and checks that it fails when the listener
 * answers 500 or cannot be reached, and succeeds without sending anything when no posturl is
 * given.
 */
package com.valteren.akra;

import static org.junit.Assert.assertEquals;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyWorkerTest {

    @Test
    public void refusedOrUnreachableWelcomePostIsNoSuccess() throws Exception {
        try (TestApp.Listener refusing = new TestApp.Listener(500, new byte[0])) {
            assertEquals(Result.failure(), run(refusing.url()));
            assertEquals("package=com.valteren.akra&nid=1", refusing.body);
        }
        // Closing the listener before the run leaves its port with no server, so the connection
        // attempt fails with an IOException.
        TestApp.Listener gone = new TestApp.Listener(200, new byte[0]);
        gone.close();
        assertEquals(Result.failure(), run(gone.url()));
    }

    @Test
    public void withoutPosturlNothingIsSent() {
        assertEquals(Result.success(), run(null));
    }

    private static Result run(String posturl) {
        Data input = new Data.Builder().putString("status", "start")
                .putString("postparams", "package=com.valteren.akra&nid=1").putString("posturl", posturl).build();
        return TestApp.runWelcomeWork(input);
    }
}
