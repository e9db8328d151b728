/*
 * Checks the decision and parsing rules behind the app without driving any screen. It covers
 * manifest parsing and cache age, DSH routing, home URL choice, legal and legacy bridge URL
 * policies, CA handling, gateway reply parsing, the network wait loop, panel card order and build
 * info. Most calls take plain strings or JSON and return values compared with assertEquals. It
 * runs under Robolectric because ManifestStore and BuildInfoStore use the application and its
 * SharedPreferences.
 */
package cn.jaltavio.link

import cn.jaltavio.link.data.BuildInfoStore
import cn.jaltavio.link.data.CaChainVerifier
import cn.jaltavio.link.data.CaPolicy
import cn.jaltavio.link.data.DshRoute
import cn.jaltavio.link.data.DshRoute.Reason
import cn.jaltavio.link.data.DshRouteGate
import cn.jaltavio.link.data.GatewayAuth
import cn.jaltavio.link.data.GatewayAuth.AppEntry
import cn.jaltavio.link.data.HomeUrlPicker
import cn.jaltavio.link.data.LegacyHclinkPolicy
import cn.jaltavio.link.data.LegalUrlPolicy
import cn.jaltavio.link.data.ManifestStore
import cn.jaltavio.link.data.NetWait
import cn.jaltavio.link.data.PanelModel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun manifestParseFiltersAndCacheFreshness() {
        // An object without schemaVersion gives null. A version that is too new also gives null
        // and records the reason in lastError.
        assertNull(ManifestStore.parse(JSONObject("{}")))
        assertNull(ManifestStore.parse(JSONObject("""{"schemaVersion":2}""")))
        assertEquals("schema-too-new:2", ManifestStore.lastError)
        // Of this mixed input only one host and one CA survive. The host is lowercased, and the
        // entries with no dot in the name or a non-numeric IP are dropped. Only the https root
        // entry without a hash is kept. The discovery entry is trimmed.
        val m = ManifestStore.parse(JSONObject("""{"schemaVersion":1,"network":{
            "hosts":[{"host":"DSH.Vault.Example","ip":"127.0.0.1"},{"host":"nodot","ip":"1.2.3.4"},
                     {"host":"pi.vault.example","ip":"not-an-ip"}],
            "caCerts":[{"name":"root","url":"https://a/1.pem","sha256":"AB"},{"name":"plain","url":"http://a/2.pem"},
                       {"name":"root","url":"https://a/3.pem"}]},
            "workspace":{"discoveryEntry":" https://dsh.vault.example/ "}}"""))!!
        assertEquals(listOf(ManifestStore.HostMapping("dsh.vault.example", "127.0.0.1")), m.hosts)
        assertEquals(listOf(ManifestStore.CaCert("root", "https://a/3.pem", null)), m.caCerts)
        assertEquals("https://dsh.vault.example/", m.discoveryEntry)

        val app = Stands.app
        // With downloadCa off, adopt stores the manifest and stamps the cache time without
        // fetching any certificate.
        runBlocking { ManifestStore.adopt(app, m, downloadCa = false) }
        assertTrue(ManifestStore.cacheIsFresh(app))
        // App's start-up refresh may stamp the cache again from an IO thread: stamp it old until a
        // check sees that stamp.
        Stands.waitUntil {
            // An age of 301 seconds must count as stale. The write is repeated on each round
            // because another thread may stamp the cache again in between.
            app.getSharedPreferences("hclink_manifest", 0).edit()
                .putLong("saved_at", System.currentTimeMillis() - 301_000).commit()
            !ManifestStore.cacheIsFresh(app)
        }
    }

    @Test
    fun dshRouteDecisionsAndGate() {
        // An https entry on the internal host goes through the tunnel unchanged and names that
        // host. The second argument is used only when the first is unusable, and it is trimmed.
        val tunnel = DshRoute.decide("https://dsh.vault.example/?token=t", "https://x.example/")
        assertEquals(DshRoute.Decision(DshRoute.Transport.TUNNEL, Reason.TUNNEL, "https://dsh.vault.example/?token=t", "dsh.vault.example"), tunnel)
        assertEquals("https://x.example/", DshRoute.decide("ftp://bad", " https://x.example/ ").url)
        // With gatewayDirect on, an empty entry is reported missing, and a gateway dsh path yields
        // its URL-decoded user, bob%40x becoming bob@x.
        assertEquals(Reason.ENTRY_MISSING, DshRoute.decide("", gatewayDirect = true).reason)
        val gwPath = DshRoute.decide("https://gw.vault.example/gw/v1/dsh/bob%40x/", gatewayDirect = true)
        assertEquals(Reason.GATEWAY_PATH to "bob@x", gwPath.reason to gwPath.gatewayUser)
        // A tailnet address with a port is rewritten to the gateway path of the login user,
        // keeping only the token parameter. The same host without a port or login user is reported
        // as a tailnet host.
        val rewritten = DshRoute.decide("http://100.64.1.2:8080/?a=1&token=abc", gatewayDirect = true, loginUser = "alice")
        assertEquals("https://gw.vault.example/gw/v1/dsh/alice/?token=abc", rewritten.url)
        assertEquals(Reason.TAILNET_HOST, DshRoute.decide("http://100.64.1.2/?token=abc", gatewayDirect = true).reason)
        assertEquals(Reason.PUBLIC_HOST, DshRoute.decide("https://www.example.org/", gatewayDirect = true).reason)

        // The env switch accepts only 1 after trimming, and an explicit override of false wins
        // over it.
        assertTrue(DshRouteGate.gatewayDirect(env = " 1 "))
        assertFalse(DshRouteGate.gatewayDirect(env = "true"))
        assertFalse(DshRouteGate.gatewayDirect(env = "1", override = false))
    }

    @Test
    fun homeUrlPickerSources() {
        val home = GatewayAuth.HomeApp("dsh", "/", "DSH", true, "dsh.vault.example", "https://dsh.vault.example/?token=t")
        // Every pick uses the home app above and the same login user. Only the tunnel state, the
        // fallback, the direct switch and the entry URL vary.
        fun pick(running: Boolean, fallback: String?, direct: Boolean = false, url: String? = home.entryUrl) =
            HomeUrlPicker.pick(home, url, fallback, running, gatewayDirect = direct, loginUser = "alice")
        // With the tunnel running, the tunnel source wins. Without it, a fallback URL is taken
        // first, then the home entry, and with direct on the source is direct. With no entry and
        // an empty fallback, nothing is picked.
        assertEquals(HomeUrlPicker.Source.TUNNEL, pick(true, "https://pi.vault.example/").source)
        assertEquals("https://pi.vault.example/", pick(false, "https://pi.vault.example/").url)
        assertEquals(HomeUrlPicker.Source.FALLBACK to home.entryUrl, pick(false, null).let { it.source to it.url })
        assertEquals(HomeUrlPicker.Source.DIRECT, pick(false, null, direct = true).source)
        assertEquals(HomeUrlPicker.Source.NONE, pick(true, "", url = null).source)
        assertFalse(HomeUrlPicker.isDirectUsable(home.entryUrl, gatewayDirect = false))
        // Through the running tunnel the unrewritten tunnel-only entry loads, so it keeps the proxy.
        val tunnelOnly = "http://100.64.1.2/?token=abc"
        // bypassProxy false keeps the WebView on the tunnel proxy for this address.
        val viaTunnel = HomeUrlPicker.pick(null, tunnelOnly, null, true, gatewayDirect = true, loginUser = "alice")
        assertEquals(Triple(tunnelOnly, HomeUrlPicker.Source.TUNNEL, false), Triple(viaTunnel.url, viaTunnel.source, viaTunnel.bypassProxy))
    }

    @Test
    fun legalAndLegacyBridgePolicies() {
        assertTrue(LegalUrlPolicy.isAllowed(LegalUrlPolicy.TERMS_URL))
        // Only the exact https terms URL passes. Plain http, an added query, another path, another
        // host and an empty string are all refused.
        for (bad in listOf("http://docs.example/terms.html", "https://docs.example/terms.html?x=1",
                "https://docs.example/other.html", "https://pi.company.example/terms.html", "")) {
            assertFalse(bad, LegalUrlPolicy.isAllowed(bad))
        }

        // The legacy bridge stays off unless enabled is passed. When enabled, it needs a host
        // matching the expected one regardless of case. It refuses plain http for the internal
        // host but allows it for localhost, and a null expected host means no bridge.
        assertFalse(LegacyHclinkPolicy.shouldInstall("https://pi.vault.example/", "pi.vault.example"))
        fun on(url: String, host: String?) = LegacyHclinkPolicy.shouldInstall(url, host, enabled = true)
        assertTrue(on("https://PI.vault.example/a", "pi.vault.example"))
        assertFalse(on("https://evil.example/", "pi.vault.example"))
        assertFalse(on("http://pi.vault.example/", "pi.vault.example"))
        assertTrue(on("http://localhost:8080/", "localhost"))
        assertFalse(on("https://pi.vault.example/", null))
    }

    @Test
    fun caPolicyAndHostMatching() {
        // An SSL error is let through only for an internal host whose chain the gateway CA trusts.
        // The active CA set follows the direct switch.
        assertTrue(CaPolicy.shouldProceedSslError(isInternalHost = true, trustedByGatewayCa = true))
        assertFalse(CaPolicy.shouldProceedSslError(isInternalHost = false, trustedByGatewayCa = true))
        assertEquals(CaPolicy.Active.TUNNEL, CaPolicy.active(true, gatewayDirect = false))
        assertEquals(CaPolicy.Active.DIRECT, CaPolicy.active(true, gatewayDirect = true))

        val server = Stands.cert("stubs/tls/server.pem")
        // Host matching ignores case, a deeper subdomain does not match, and the rogue certificate
        // fails for the internal host.
        assertTrue(CaChainVerifier.matchesHost(server, "DSH.vault.example"))
        assertFalse(CaChainVerifier.matchesHost(server, "a.b.vault.example"))
        assertFalse(CaChainVerifier.matchesHost(Stands.cert("src/test/resources/rogue.pem"), "pi.vault.example"))
    }

    @Test
    fun gatewayAuthParsingAndFallbacks() {
        // Non-JSON and a blank access token are errors. A blank username falls back to the
        // manifest's user and, with neither, to the typed name. A tenantId in the reply replaces
        // the one passed in.
        assertTrue(GatewayAuth.parseLoginForTest("<html>", "a", "t") is GatewayAuth.Result.Error)
        assertTrue(GatewayAuth.parseLoginForTest("""{"accessToken":" "}""", "a", "t") is GatewayAuth.Result.Error)
        val ok = GatewayAuth.parseLoginForTest("""{"accessToken":"k","username":" ","manifest":{"user":{"username":"m"}}}""", "typed", "t")
            as GatewayAuth.Result.Ok
        assertEquals(Triple("k", "t", "m"), Triple(ok.accessToken, ok.tenantId, ok.userName))
        val named = GatewayAuth.parseLoginForTest("""{"accessToken":"k","tenantId":"x"}""", "typed", "t") as GatewayAuth.Result.Ok
        assertEquals("typed" to "x", named.userName to named.tenantId)

        val home = GatewayAuth.HomeApp("dsh", "/", "DSH", false)
        // A blank entry URL keeps the probe connecting. A real one makes it ready and fills the
        // home app's path, host and entry.
        assertEquals(NetWait.Probe.Connecting, GatewayAuth.readyProbe(home, " "))
        val ready = GatewayAuth.readyProbe(home, "https://dsh.vault.example/s?token=t") as NetWait.Probe.Ready
        assertEquals(GatewayAuth.HomeApp("dsh", "/s", "DSH", true, "dsh.vault.example", "https://dsh.vault.example/s?token=t"), ready.homeApp)
        // Only a 404 on the entry path yields the alternate path. 502 counts as service
        // unavailable, and 503 does not.
        assertEquals("/gw/v1/dsh-entry", GatewayAuth.dshEntryFallbackPath("/gw/v1/dsh/entry", 404))
        assertNull(GatewayAuth.dshEntryFallbackPath("/gw/v1/dsh/entry", 500))
        assertFalse(GatewayAuth.isServiceUnavailableStatus(503))
        assertTrue(GatewayAuth.isServiceUnavailableStatus(502))

        // Only pi survives: the dsh entry, the blank id and the bare string are dropped. Its URL
        // is trimmed, its name copies the id, its status reads ready, enabled keeps false, and the
        // order of -3 becomes null.
        val apps = GatewayAuth.parseAppsForTest("""{"apps":[{"id":"dsh"},{"id":" "},"x",
            {"id":"pi","url":" https://pi/ ","enabled":false,"order":-3}]}""")
        assertEquals(listOf(AppEntry("pi", "pi", "https://pi/", "ready", null, false, null)), apps)
        assertEquals(emptyList<AppEntry>(), GatewayAuth.parseAppsForTest("{}"))
    }

    @Test
    fun netWaitEndsOnTimeoutAndRepeatedUnavailable() = runBlocking {
        val states = mutableListOf<NetWait.State>()
        // Every probe answers connecting, so the 50 ms cap ends the run with a timeout. onChange
        // sees connecting, then failed.
        val timeout = NetWait.run(totalWaitCapMs = 50, probeTimeoutMs = 10, onChange = { s, _ -> states += s }) {
            NetWait.Probe.Connecting
        }
        assertEquals(NetWait.Outcome(NetWait.State.FAILED, reason = "timeout"), timeout)
        assertEquals(listOf(NetWait.State.CONNECTING, NetWait.State.FAILED), states)
        assertEquals("等太久了，请稍后再试", NetWait.describe(NetWait.State.FAILED, "timeout").hint)

        val probes = ArrayDeque(listOf(NetWait.Probe.Unavailable(code = 502), NetWait.Probe.Connecting,
            NetWait.Probe.Unavailable(code = 502), NetWait.Probe.Unavailable(code = 503)))
        // The run probes through both 502s and the connecting reply, and ends on the fourth probe
        // with reason service-503. The empty queue shows that no probe beyond it was taken.
        val service = NetWait.run(probeTimeoutMs = 1) { probes.removeFirst() }
        assertEquals("service-503", service.reason)
        assertTrue(probes.isEmpty())
    }

    @Test
    fun panelModelOrderingAndFiltering() {
        fun e(id: String, order: Int? = null, enabled: Boolean? = null, sso: String? = null) =
            AppEntry(id, id, "https://$id/", "ready", sso, enabled, order)
        // Cards without an order keep their input order. Cards with an order come first, sorted
        // ascending, disabled cards are dropped, and an sso URL replaces a card's url.
        assertEquals(listOf("b", "a"), PanelModel.businessCards(listOf(e("b"), e("a"))).map { it.id })
        val ordered = PanelModel.businessCards(listOf(e("x"), e("y", 2), e("off", 0, enabled = false), e("z", 1, sso = "https://sso/")))
        assertEquals(listOf("z", "y", "x"), ordered.map { it.id })
        assertEquals("https://sso/", ordered.first().url)
        // With no home app, panelCards still puts a home card with an empty URL before the
        // business cards.
        val cards = PanelModel.panelCards(null, listOf(e("a")))
        assertEquals(listOf(true to "", false to "https://a/"), cards.map { it.isDsh to it.url })
    }

    @Test
    fun buildInfoParsing() {
        // A blank version or non-JSON text gives null. The string "null" and an empty value read
        // as absent, system defaults to L1-ANDROID and commit to unknown. load reads the build
        // info packaged with the app.
        assertNull(BuildInfoStore.parse("""{"version":" "}"""))
        assertNull(BuildInfoStore.parse("not json"))
        val info = BuildInfoStore.parse("""{"version":"1.0","build":"null","arch":""}""")!!
        assertEquals(listOf<Any?>("L1-ANDROID", "unknown", null, null), listOf(info.system, info.commit, info.build, info.arch))
        assertEquals("0.100.12", BuildInfoStore.load(Stands.app)!!.version)
    }
}
