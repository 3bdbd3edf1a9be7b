/*
 * Drives /antivpn through TestServer's console: each test types command lines, awaits reply text
 * and asserts on whole lines. await only searches past its previous match, so the awaits in each
 * test must follow the order in which replies are printed. Expected strings come from the
 * plug-in's bundled messages.yml and from what LookupServices answers for fixed addresses.
 */
package com.alletro.antivpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The /antivpn jobs, typed at the console of the server stand-in that loaded the plug-in. */
class CommandTest {

    /**
     * The second add differs from the first only in case and is refused as present, so names
     * compare without case. The list then shows the stored form name:steve.
     */
    @Test
    void whitelistAddListRemoveAndSave() throws Exception {
        try (TestServer server = new TestServer()) {
            server.type("antivpn whitelist add name Steve");
            server.await("Added name Steve to the whitelist.");
            server.type("antivpn whitelist add name steve");
            server.await("name steve is already on the whitelist.");
            server.type("antivpn whitelist add ip 192.0.2.7");
            server.await("Added ip 192.0.2.7");
            server.type("antivpn whitelist list");
            String list = server.await("Whitelist (2 entries)");
            assertTrue(list.contains("name:steve") && list.contains("ip:192.0.2.7"), list);
            // Reading the file needs no wait because the command saves before replying, and that
            // reply was already awaited.
            String saved = Files.readString(new File(server.dataFolder, "whitelist.yml").toPath());
            assertTrue(saved.contains("steve") && saved.contains("192.0.2.7"), saved);

            server.type("antivpn whitelist remove name Steve");
            server.await("Removed name Steve from the whitelist.");
            // A second remove of the same name gets whitelist-missing and echoes the value as
            // typed.
            server.type("antivpn whitelist remove name Steve");
            server.await("name Steve is not on the whitelist.");
            assertFalse(Files.readString(new File(server.dataFolder, "whitelist.yml").toPath()).contains("steve"));
        }
    }

    @Test
    void statsCountLookupsAndBlocksByReason() throws Exception {
        try (TestServer server = new TestServer()) {
            server.type("antivpn whitelist add name Alice");
            server.await("Added");
            server.type("connect Eve 203.0.113.10");
            server.await("Eve was refused");
            server.type("connect Steve 192.0.2.7");
            server.await("Steve joined the game.");
            server.type("antivpn stats");
            assertEquals("[AntiVPN] Lookups 2, allowed 1, blocked 1 {vpn=1}, cache 2, whitelist 1", server.await("Lookups"));
        }
    }

    @Test
    void cacheClearCountsTheEntries() throws Exception {
        try (TestServer server = new TestServer()) {
            server.type("antivpn check 203.0.113.10");
            server.await("Verdict");
            server.type("antivpn check 192.0.2.7");
            server.await("Verdict");
            server.type("antivpn cache clear");
            server.await("Cleared 2 cached lookups.");
            server.type("antivpn cache clear");
            server.await("Cleared 0 cached lookups.");
        }
    }

    @Test
    void reloadReadsEditedFiles() throws Exception {
        try (TestServer server = new TestServer()) {
            File messages = new File(server.dataFolder, "messages.yml");
            Files.writeString(messages.toPath(), Files.readString(messages.toPath()).replace("[&cAntiVPN&8]", "[Guard]"));
            Files.writeString(new File(server.dataFolder, "whitelist.yml").toPath(), "names: [Steve]\n");
            server.type("antivpn reload");
            server.await("[Guard] Configuration, messages and whitelist reloaded.");
            server.type("antivpn whitelist list");
            server.await("[Guard] Whitelist (1 entries): name:steve");
        }
    }

    @Test
    void tabCompletesSubcommandsActionsAndTypes() throws Exception {
        try (TestServer server = new TestServer()) {
            // The trailing space makes the last argument empty, so every subcommand matches, in
            // SUBCOMMANDS order.
            server.type("tab antivpn ");
            assertEquals("Completions: check, whitelist, cache, stats, reload", server.await("Completions"));
            server.type("tab antivpn w");
            assertEquals("Completions: whitelist", server.await("Completions"));
            server.type("tab antivpn whitelist re");
            assertEquals("Completions: remove", server.await("Completions"));
            // Three arguments with an empty last one reach the type branch.
            server.type("tab antivpn whitelist add ");
            assertEquals("Completions: ip, uuid, name", server.await("Completions"));
        }
    }

    @Test
    void missingOrUnknownArgumentsShowUsage() throws Exception {
        try (TestServer server = new TestServer()) {
            // Each line takes a different usage path: no subcommand, add without type and value,
            // an unknown type, check without an address, and an unknown subcommand. The first and
            // last usage lines are awaited for each.
            for (String line : new String[]{"antivpn", "antivpn whitelist add", "antivpn whitelist add planet Mars", "antivpn check", "antivpn nope"}) {
                server.type(line);
                server.await("/antivpn check <ip>");
                server.await("/antivpn reload");
            }
            // The unknown type returned before save, so the value never reaches the file in any
            // case.
            assertFalse(Files.readString(new File(server.dataFolder, "whitelist.yml").toPath()).contains("mars"));
        }
    }

    @Test
    void checkShowsFlagsAndVerdictOrTheFailure() throws Exception {
        try (TestServer server = new TestServer()) {
            server.type("antivpn check 203.0.113.10");
            assertEquals("[AntiVPN] 203.0.113.10 via IP_API: vpn=true proxy=true tor=false hosting=false risk=85"
                    + " country=NL asn=AS64499 isp=Example VPN", server.await("via IP_API"));
            assertEquals("[AntiVPN] Verdict: blocked (vpn)", server.await("Verdict"));
            server.type("antivpn check 192.0.2.7");
            server.await("vpn=false proxy=false tor=false hosting=false risk=0 country=GB asn=AS64496");
            assertEquals("[AntiVPN] Verdict: allowed", server.await("Verdict"));
            // The lookup service answers this private-range address with a failure, which is shown
            // as check-failed with its error text.
            server.type("antivpn check 10.1.2.3");
            server.await("Lookup of 10.1.2.3 via IP_API failed: private range");
        }
    }
}
