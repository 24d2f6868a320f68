/*
 * Runs InitCustomField.main end to end against an in-memory HTTP server that is started fresh
 * before each test and stopped after it, then reads back what that server stored. Each run names
 * project "Demo App" version "1.0" and passes comma-separated lists of field names, values and
 * types, where the n-th entry of each list describes one field.
 */
package com.telsarix.blackduck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telsarix.blackduck.stub.BlackDuckStub;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs InitCustomField.main against the stand-in server seeded from stubs/seed.json. */
class InitCustomFieldTest {
    private static final String TOKEN = "local-api-token";

    private BlackDuckStub server;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the operating system pick a free port, which url() then reads back through
        // server.port().
        server = new BlackDuckStub(0, new File("stubs/seed.json"));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private void run(String token, String names, String values, String types) throws Exception {
        InitCustomField.main(new String[] {
            "--blackduck.url=" + url() + "/",
            "--blackduck.api.token=" + token,
            "--detect.project.name=Demo App",
            "--detect.project.version=1.0",
            "--customfield.names.list=" + names,
            "--customfield.values.list=" + values,
            "--customfield.types.list=" + types
        });
    }

    private String url() {
        return "http://localhost:" + server.port();
    }

    @Test
    void setsTextFieldsOfTheVersion() throws Exception {
        // The values hold a double quote and a trailing backslash, and they must be stored
        // verbatim, so the request body that carries them has to escape both.
        run(TOKEN, "Owner,Notes", "Team \"A\",C:\\builds\\", "TEXT,TEXT");

        assertEquals(Arrays.asList("Team \"A\""), server.values("Demo App", "1.0", "Owner"));
        assertEquals(Arrays.asList("C:\\builds\\"), server.values("Demo App", "1.0", "Notes"));
        // The server's name searches match by substring, so "Demo App" also finds "Demo App
        // Legacy" and "1.0" also finds "1.0.1"; these two checks show main picks only the exact
        // project and version.
        assertEquals(Collections.emptyList(), server.values("Demo App", "1.0.1", "Owner"));
        assertEquals(Collections.emptyList(), server.values("Demo App Legacy", "1.0", "Owner"));
    }

    @Test
    void setsDropdownFieldToTheOptionOfItsLabel() throws Exception {
        run(TOKEN, "Tier", "Silver", "DROPDOWN");

        // A dropdown stores the absolute option URL (base URL plus the option's _meta.href path),
        // not the label "Silver".
        assertEquals(Arrays.asList(url() + server.optionPath("Tier", "Silver")),
            server.values("Demo App", "1.0", "Tier"));
    }

    @Test
    void unknownDropdownOptionLeavesThatFieldAndSetsTheOthers() throws Exception {
        // "Platinum" is not an option of Tier, yet Owner must still be set, so one rejected field
        // must not abort the whole run.
        run(TOKEN, "Tier,Owner", "Platinum,Team A", "DROPDOWN,TEXT");

        assertEquals(Collections.emptyList(), server.values("Demo App", "1.0", "Tier"));
        assertEquals(Arrays.asList("Team A"), server.values("Demo App", "1.0", "Owner"));
    }

    @Test
    void wrongApiTokenStopsAtTheProjectLookup() {
        // The server answers 401 to an unknown token, and main must surface that as an IOException
        // before writing any value.
        assertThrows(IOException.class, () -> run("wrong-token", "Owner", "Team A", "TEXT"));

        assertEquals(Collections.emptyList(), server.values("Demo App", "1.0", "Owner"));
    }
}
