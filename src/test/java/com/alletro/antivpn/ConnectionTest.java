/*
 * Tests the connection path: console connect lines join a player from an address, and the
 * plug-in's pre-login or join checks look the address up, apply the verdict rules and enforce
 * them. Settings are changed through TestServer.config, which rewrites config.yml and reloads, so
 * each assertion sees the newest values. Each fixed address gets a known kind of answer from
 * LookupServices, so verdicts can be predicted, and antivpn check reads a verdict without
 * connecting anyone.
 */
package com.alletro.antivpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Players connecting to the server stand-in, looked up through the lookup services stand-in. */
class ConnectionTest {
    /**
     * From the assertions below: VPN is flagged vpn in NL, PROXY and TOR are flagged proxy and tor
     * by PROXYCHECK, HOSTING is a US host, and HOME is a residential GB address.
     */
    private static final String VPN = "203.0.113.10";
    private static final String PROXY = "203.0.113.70";
    private static final String TOR = "198.51.100.70";
    private static final String HOSTING = "198.51.100.5";
    private static final String HOME = "192.0.2.7";

    /**
     * Strips the prefix and leaves "allowed" or "blocked (reason)", so it depends on the default
     * prefix staying unchanged.
     */
    private static String verdict(TestServer server, String ip) throws Exception {
        server.type("antivpn check " + ip);
        return server.await("Verdict: ").replace("[AntiVPN] Verdict: ", "");
    }

    @Test
    void preLoginRefusesVpnAndLetsResidentialIn() throws Exception {
        try (TestServer server = new TestServer()) {
            // Under the default config a VPN is refused at pre-login. The log line carries the
            // provider, country and ASN of the lookup.
            server.type("connect Eve " + VPN);
            assertTrue(server.await("[Blocked] player=Eve").contains("reason=vpn provider=IP_API country=NL asn=AS64499"));
            server.await("Eve was refused: VPNs, proxies, and anonymizers are not allowed on this server.");
            server.type("connect Steve " + HOME);
            server.await("Steve joined the game.");
        }
    }

    @Test
    void verdictRulesFollowTheConfigSwitches() throws Exception {
        // HOSTING is allowed until block-hosting is on. With hosting blocking off again, a score
        // threshold of 85 alone blocks it, and -1 restores the earlier state before the geo cases.
        try (TestServer server = new TestServer()) {
            assertEquals("allowed", verdict(server, HOSTING));
            server.config("blocking.block-hosting", true);
            assertEquals("blocked (hosting)", verdict(server, HOSTING));
            server.config("blocking.block-hosting", false);
            server.config("blocking.min-risk-score", 85);
            assertEquals("blocked (risk-score)", verdict(server, HOSTING));
            server.config("blocking.min-risk-score", -1);

            // The list entry is lowercase while HOME reports GB, so countries must compare without
            // case. The mode is written in both lower and upper case, which GeoMode.from accepts.
            server.config("geo.countries", List.of("gb"));
            server.config("geo.mode", "allowlist");
            assertEquals("blocked (country-not-allowed)", verdict(server, HOSTING));
            assertEquals("allowed", verdict(server, HOME));
            server.config("geo.mode", "BLOCKLIST");
            assertEquals("blocked (country-blocked)", verdict(server, HOME));
            server.config("geo.mode", "NONE");

            // The entry is a bare number while lookups report AS64496, so the ASN comparison must
            // accept both forms. Under ALLOWLIST only HOME's ASN passes.
            server.config("asn.asns", List.of(64496));
            server.config("asn.mode", "BLOCKLIST");
            assertEquals("blocked (asn-blocked)", verdict(server, HOME));
            server.config("asn.mode", "ALLOWLIST");
            assertEquals("allowed", verdict(server, HOME));
            assertEquals("blocked (asn-not-allowed)", verdict(server, HOSTING));
            server.config("asn.mode", "NONE");

            // The cache is cleared so no earlier IP_API answers are reused once the provider
            // changes.
            server.config("settings.api-key", TestServer.API_KEY);
            server.config("settings.provider", "PROXYCHECK");
            server.type("antivpn cache clear");
            assertEquals("blocked (proxy)", verdict(server, PROXY));
            server.config("blocking.block-proxy", false);
            assertEquals("allowed", verdict(server, PROXY));
            assertEquals("blocked (tor)", verdict(server, TOR));
            server.config("blocking.block-tor", false);
            assertEquals("allowed", verdict(server, TOR));
        }
    }

    @Test
    void whitelistAndCacheAnswerWithoutALookup() throws Exception {
        try (TestServer server = new TestServer()) {
            server.type("connect Steve " + HOME);
            server.await("Steve joined the game.");
            // From here on every new lookup fails, and a failure refuses the player.
            server.config("settings.provider", "PROXYCHECK");
            server.config("settings.treat-lookup-failure-as-block", true);
            // This is the offline-mode UUID that Minecraft derives from a player name, so it
            // matches Trudy when she joins.
            UUID trudy = UUID.nameUUIDFromBytes("OfflinePlayer:Trudy".getBytes(StandardCharsets.UTF_8));
            for (String entry : new String[]{"ip " + VPN, "uuid " + trudy, "name Mallory"}) {
                server.type("antivpn whitelist add " + entry);
                server.await("Added");
            }
            // Alice passes on the IP entry alone, although her address is the VPN one.
            server.type("connect Alice " + VPN);
            server.await("Alice joined the game.");
            server.type("connect Trudy " + TOR);
            server.await("Trudy joined the game.");
            // The lowercase name matches the entry Mallory, so name entries ignore case.
            server.type("connect mallory " + PROXY);
            server.await("mallory joined the game.");
            // Sam gets in from HOME because Steve's earlier successful lookup of that address is
            // answered from cache, without a new lookup.
            server.type("connect Sam " + HOME);
            server.await("Sam joined the game.");
            // A neighbouring address has no cached answer, so it needs a fresh lookup.
            server.type("connect Bob 192.0.2.8");
            server.await("Bob was refused");
        }
    }

    @Test
    void failedLookupLetsInUnlessTreatedAsBlock() throws Exception {
        try (TestServer server = new TestServer()) {
            server.type("connect Ann 10.0.0.5");
            server.await("Ann joined the game.");
            server.config("settings.treat-lookup-failure-as-block", true);
            server.type("connect Bob 10.0.0.6");
            assertTrue(server.await("[Blocked] player=Bob").contains("reason=lookup-failed provider=IP_API"));
            server.await("Bob was refused");
        }
    }

    @Test
    void keyedProvidersReadTheirAnswersAndNeedTheKey() throws Exception {
        try (TestServer server = new TestServer()) {
            for (String provider : new String[]{"PROXYCHECK", "IP_QUALITY_SCORE"}) {
                server.config("settings.provider", provider);
                server.config("settings.api-key", "");
                server.type("antivpn check " + VPN);
                server.await("failed: API key is required for " + provider);
                server.config("settings.api-key", "wrong");
                server.type("antivpn check " + VPN);
                server.await("failed: " + (provider.equals("PROXYCHECK") ? "API Key supplied is not valid." : "Invalid or unauthorized key."));
                server.config("settings.api-key", TestServer.API_KEY);

                server.type("antivpn check " + VPN);
                // hosting may be either value because the providers disagree on the VPN address.
                assertTrue(server.await("via " + provider).matches(".* vpn=true .*hosting=(true|false) .*country=NL asn=AS64499 isp=Example VPN"));
                server.type("antivpn check " + TOR);
                assertTrue(server.await("via " + provider).contains("tor=true"));
                server.type("antivpn check " + HOSTING);
                String hosting = server.await("via " + provider);
                assertTrue(hosting.contains("vpn=false") && hosting.contains("country=US asn=AS64497"), hosting);
                // Only PROXYCHECK flags the HOSTING address as hosting.
                assertEquals(provider.equals("PROXYCHECK"), hosting.contains("hosting=true"), hosting);
                server.type("antivpn cache clear");
            }
        }
    }

    @Test
    void enforcementLogsAlertsStaffOnceAndDispatchesTheCommand() throws Exception {
        try (TestServer server = new TestServer()) {
            server.config("enforcement.actions", List.of("KICK", "LOG", "NOTIFY_STAFF", "COMMAND"));
            server.config("enforcement.command-action.command", "ban %player% %uuid% %ip% %reason% %country% %asn%");
            server.config("enforcement.command-action.enabled", true);
            server.type("op Alice");
            server.type("connect Alice " + HOME);
            server.await("Alice joined the game.");

            server.type("connect Eve " + VPN);
            server.await("[Blocked] player=Eve");
            server.await("[to Alice] [AntiVPN] Eve was blocked (vpn) from " + VPN + " country NL");
            server.await("Eve was refused");
            UUID eve = UUID.nameUUIDFromBytes("OfflinePlayer:Eve".getBytes(StandardCharsets.UTF_8));
            server.await("Dispatched command: ban Eve " + eve + " " + VPN + " vpn NL AS64499");

            // A second player from the same address is still refused and still gets the dispatched
            // command.
            server.type("connect Eve2 " + VPN);
            server.await("Eve2 was refused");
            server.await("Dispatched command: ban Eve2");
            // A limit of -1 keeps trailing empty pieces, so the piece count minus one is the exact
            // number of alerts, which must stay one after two blocks.
            assertEquals(1, server.output().split("\\[to Alice]", -1).length - 1);
        }
    }

    @Test
    void joinRecheckKicksAfterFortyTicksUnlessBypassed() throws Exception {
        try (TestServer server = new TestServer()) {
            server.config("checks.on-pre-login", false);
            server.config("checks.on-join-verify", true);
            server.type("op Bob");
            server.type("connect Bob " + VPN);
            server.await("Bob joined the game.");
            server.type("connect Eve " + VPN);
            server.await("Eve joined the game.");
            long joined = System.currentTimeMillis();
            server.await("Eve was kicked: VPNs, proxies");
            assertTrue(System.currentTimeMillis() - joined >= 1800);
            server.await("reason=vpn");
            assertFalse(server.output().contains("Bob was kicked"));
        }
    }
}
