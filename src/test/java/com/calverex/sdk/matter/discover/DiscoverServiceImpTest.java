/*
 * Robolectric tests of DiscoverServiceImp's DNS-SD search for commissionable Matter devices, and
 * of the two parsers it uses. Each test starts a search on the singleton, feeds browse and resolve
 * answers through MatterTestSupport, and drains the main looper with settle. It then checks what
 * the listener recorded in found and errors. Because the service is a singleton, setUp starts the
 * SDK and tearDown cancels discovery, so no browse or listener carries into the next test.
 */
package com.calverex.sdk.matter.discover;

import static com.calverex.testing.MatterTestSupport.browseAnswer;
import static com.calverex.testing.MatterTestSupport.isResolving;
import static com.calverex.testing.MatterTestSupport.resolveAnswer;
import static com.calverex.testing.MatterTestSupport.resolveFailure;
import static com.calverex.testing.MatterTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calverex.sdk.matter.api.IMatterNsdDiscoverListener;
import com.calverex.sdk.matter.util.uuid.ThingMatterUUIDParser;
import com.calverex.sdk.matterlib.MatterInfoParser;
import com.calverex.smart.sdk.bean.MatterDiscoveryInfo;
import com.calverex.smart.sdk.bean.UuidInfo;
import com.calverex.testing.MatterTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DiscoverServiceImpTest {
    /**
     * Package-private so DiscoveryDeviceManagerTest browses the same service type.
     */
    static final String TYPE = "_matterc._udp.";
    /**
     * flags 01 (node id reusable), counter 0005, uuid "uuid1234", encrypted abcd.
     */
    static final String SDK_ID = "010005087575696431323334abcd";

    /**
     * Filled in callback order, so the assertions can index results by the order in which resolves
     * were answered.
     */
    private final List<MatterDiscoveryInfo> found = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    /**
     * Records only the error code, which is all the assertions compare.
     */
    private final IMatterNsdDiscoverListener listener = new IMatterNsdDiscoverListener() {
        @Override
        public void matterDnsDiscover(MatterDiscoveryInfo info) {
            found.add(info);
        }

        @Override
        public void onError(String errorCode, String errorMsg) {
            errors.add(errorCode);
        }
    };

    @Before
    public void setUp() {
        MatterTestSupport.startSdk();
    }

    @After
    public void tearDown() {
        // Without this, the next test would see a second browse listener for TYPE and fail its
        // size-one check.
        DiscoverServiceImp.getInstance().cancelDiscover();
    }

    @Test
    public void resolvedServicesReachListenerParsedAndTxtWithoutDiscriminatorIsDropped() throws Exception {
        // The 60_000 ms window is long enough that no timeout fires while the answers are fed in.
        DiscoverServiceImp.getInstance().startDiscoveryServicesByNsd(true, 60_000, 1001L, 2001L, listener);
        settle();

        // All three services are browsed before any resolve is answered, so the service must keep
        // several resolves pending at once.
        browseAnswer(TYPE, "plain-1");
        browseAnswer(TYPE, "sdk-1");
        browseAnswer(TYPE, "broken-1");
        settle();
        // VP is split at the plus into vendorId 65521 and productId 32769, and CM 1 is not
        // enhanced commissioning; the asserts below check both.
        resolveAnswer(TYPE, "plain-1", "127.0.0.21", 5540, Map.of("D", "3840", "VP", "65521+32769", "CM", "1"));
        // TRI carries SDK_ID and fills uuidInfo, TA 1 sets thingActive, and CM 2 marks enhanced
        // commissioning.
        resolveAnswer(TYPE, "sdk-1", "127.0.0.22", 5541,
                Map.of("D", "100", "VP", "4660+22136", "CM", "2", "TRI", SDK_ID, "TA", "1"));
        // There is no D key, so this service is dropped: found ends with two entries and no error
        // is raised.
        resolveAnswer(TYPE, "broken-1", "127.0.0.23", 5542, Map.of("VP", "1+2"));
        settle();

        assertEquals(2, found.size());
        MatterDiscoveryInfo plain = found.get(0);
        assertEquals(3840, plain.discriminator);
        assertEquals(65521, plain.vendorId);
        assertEquals(32769, plain.productId);
        assertEquals("127.0.0.21", plain.ipAddress);
        assertEquals(5540, plain.port);
        assertFalse(plain.isEnhanceCommissioningMethod());
        // A TXT record without TRI leaves uuidInfo null.
        assertNull(plain.uuidInfo);
        MatterDiscoveryInfo sdk = found.get(1);
        assertTrue(sdk.isEnhanceCommissioningMethod());
        assertTrue(sdk.thingActive);
        assertEquals("uuid1234", sdk.uuidInfo.uuid);
        assertEquals(5, sdk.uuidInfo.counter);
        assertEquals("abcd", sdk.uuidInfo.encryptedData);
        assertTrue(sdk.uuidInfo.nodeIdReuseFlag);
        // Dropping the record without a discriminator is silent rather than reported through
        // onError.
        assertTrue(errors.isEmpty());
    }

    @Test
    public void noAnswerReportsTimeoutAndCancelStopsBrowsing() throws Exception {
        // Only 1_000 ms, short enough that advancing the main looper by one RETRY_INTERVAL_MS lets
        // the timeout be reported.
        DiscoverServiceImp.getInstance().startDiscoveryServicesByNsd(true, 1_000, 1001L, 2001L, listener);
        settle();
        // Exactly one browse listener for TYPE, which also depends on tearDown having cleared the
        // earlier tests.
        assertEquals(1, MatterTestSupport.nsd().getDiscoveryListeners(TYPE).size());

        MatterTestSupport.advanceMain(DiscoverServiceImp.RETRY_INTERVAL_MS);

        // 3004 is the code the listener receives when the window ends with no answer, and it is
        // the only error.
        assertEquals(List.of("3004"), errors);
        DiscoverServiceImp.getInstance().cancelDiscover();
        // After cancel, the listener list for TYPE is null, not just empty.
        assertNull("no browse left", MatterTestSupport.nsd().getDiscoveryListeners(TYPE));
    }

    @Test
    public void failedResolveLeavesNothingCachedSoTheNextBrowseResolvesAgain() throws Exception {
        DiscoverServiceImp.getInstance().startDiscoveryServicesByNsd(true, 60_000, 1001L, 2001L, listener);
        settle();
        browseAnswer(TYPE, "flaky-1");
        settle();
        // The failed resolve must not record the name, or the repeated browse answer below would
        // be skipped.
        resolveFailure(TYPE, "flaky-1");
        settle();
        assertTrue(found.isEmpty());

        browseAnswer(TYPE, "flaky-1");
        settle();
        // The same name is resolved again, which shows the failure left nothing cached.
        assertTrue(isResolving(TYPE, "flaky-1"));
        // A TXT record holding only D is enough for the device to be reported.
        resolveAnswer(TYPE, "flaky-1", "127.0.0.24", 5540, Map.of("D", "7"));
        settle();
        assertEquals(1, found.size());
        assertEquals(7, found.get(0).discriminator);
    }

    @Test
    public void rejectedAddressWaitsForALaterPassInsteadOfResolvingAgainAtOnce() throws Exception {
        DiscoverServiceImp.getInstance().startDiscoveryServicesByNsd(true, 60_000, 1001L, 2001L, listener);
        settle();
        browseAnswer(TYPE, "gw-1");
        settle();
        // The service turns this resolved address down. It reports nothing and makes no immediate
        // second resolve, so one resolve listener remains.
        resolveAnswer(TYPE, "gw-1", "192.168.1.254", 5540, Map.of("D", "7"));
        settle();
        assertEquals(1, MatterTestSupport.resolveListeners(TYPE, "gw-1").size());

        // A browse answer for another service starts the next pass, and that pass is when gw-1
        // gets its second resolve; it is still not reported.
        browseAnswer(TYPE, "next-1");
        settle();
        assertEquals("retried on the next pass", 2, MatterTestSupport.resolveListeners(TYPE, "gw-1").size());
        assertTrue(found.isEmpty());
    }

    @Test
    public void parsersRejectWhatTheyCannotRead() {
        // parse returns null both for a missing map and for a D value that is not a number, rather
        // than throwing.
        assertNull(MatterInfoParser.parse(null, "127.0.0.1", 1));
        assertNull(MatterInfoParser.parse(Map.of("D", "x".getBytes(StandardCharsets.UTF_8)), "127.0.0.1", 1));
        // parseUuidInfo returns null for input it cannot read. For the readable input below, the
        // asserts fix the uuid and a cleared reuse flag.
        assertNull("no uuid", ThingMatterUUIDParser.INSTANCE.parseUuidInfo("01000500abcd"));
        assertNull("not hex", ThingMatterUUIDParser.INSTANCE.parseUuidInfo("zz"));
        UuidInfo info = ThingMatterUUIDParser.INSTANCE.parseUuidInfo("000001027879");
        assertEquals("xy", info.uuid);
        assertFalse(info.nodeIdReuseFlag);
    }
}
