package ru.valrotra.mobile;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;

import ru.valrotra.stubs.IrisServer;

/** Tests that run the app against the Iris server stand-in; each names its own accounts. */
abstract class ServerTest {
    private static final AtomicInteger names = new AtomicInteger();
    IrisServer server;

    @Before public void startServer() throws IOException {
        server = IrisServer.shared();
    }

    @After public void closePhones() {
        Phone.closeAll();
    }

    static String nick(String base) {
        return base + names.incrementAndGet() + System.nanoTime() % 1000;
    }
}
