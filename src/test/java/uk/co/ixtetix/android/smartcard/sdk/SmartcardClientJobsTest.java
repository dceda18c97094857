package uk.co.ixtetix.android.smartcard.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;

import java.util.Date;
import java.util.HashMap;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import quaveria.standin.card.StandInCard;
import quaveria.standin.server.StandInServer;
import quaveria.testing.StandInIsoDepShadow;
import uk.co.ixtetix.android.smartcard.sdk.client.CITBCourseList;
import uk.co.ixtetix.android.smartcard.sdk.client.CardReadInfo;
import uk.co.ixtetix.android.smartcard.sdk.client.GetStatusTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.GetValidatedCardDataTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationSearchTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.IntegrationSearchTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardByQRCodeTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardByQRCodeTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.ReadCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.RenderCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.client.UpdateSchemeConfigTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.client.ValidateCardTaskResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumConnectionStatus;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumQRCodeReadResult;
import uk.co.ixtetix.android.smartcard.sdk.enums.enumSyncOption;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSMetadata;

/**
 * The SDK's jobs through SmartcardClient, as the app calls them, against the stand-in servers and
 * cards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInIsoDepShadow.class)
public class SmartcardClientJobsTest {

    private static StandInServer server;
    private static boolean initialised;
    private final Context context = RuntimeEnvironment.getApplication();

    static class Handler<T> implements ISmartcardClientEventHandler<T> {
        SmartcardClientResult<T> result;

        @Override
        public void onProgressUpdate(String progressMessage) {
        }

        @Override
        public void onPostExecute(SmartcardClientResult<T> result) {
            this.result = result;
        }

        /** Runs the main looper until the task has posted its result, and returns it. */
        T await() throws InterruptedException {
            for (int i = 0; i < 1500 && result == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertNotNull("no result posted", result);
            assertTrue(result.isSuccess() ? "" : result.getError().getFullErrorMessage(), result.isSuccess());
            return result.getResult();
        }
    }

    @Before
    public void initialise() throws Exception {
        if (server == null) {
            server = new StandInServer(0);
            server.start();
        }
        server.setServiceUp(StandInServer.VIRCARDA, true);
        if (!initialised) {
            // the SDK may still be registered with another test class's server
            HashMap<String, String> options = new HashMap<>();
            options.put("force-re-init", "true");
            init(options);
            initialised = true;
        }
    }

    private InitTaskResult init(HashMap<String, String> options) throws InterruptedException {
        options.put("management-service-url", server.getManagementUrl());
        options.put("vircarda-service-url", server.getVircardaUrl());
        options.put("vircarda-api-key", server.getVircardaApiKey());
        Handler<InitTaskResult> handler = new Handler<>();
        SmartcardClient.init(context, handler, new InitTaskParams("1.2.0", server.getApiKey(), server.getAppIdentifierName(), "Gate 1", "15", "Pixel"), options);
        return handler.await();
    }

    private ReadCardByQRCodeTaskResult readQr(String qr, boolean forceOffline) throws InterruptedException {
        ReadCardByQRCodeTaskParams params = new ReadCardByQRCodeTaskParams(qr, new CardReadInfo(new Date(), "Reader", "Gate 1", -0.1, 51.5, null));
        params.forceOfflineMode = forceOffline;
        Handler<ReadCardByQRCodeTaskResult> handler = new Handler<>();
        SmartcardClient.readCardByQRCode(context, handler, params);
        return handler.await();
    }

    private ReadCardTaskResult readCard(String cardId, enumSyncOption syncOption) throws InterruptedException {
        Handler<ReadCardTaskResult> handler = new Handler<>();
        SmartcardClient.readCard(context, handler, StandInIsoDepShadow.intentFor(StandInCard.load(cardId)), syncOption);
        return handler.await();
    }

    @Test
    public void initRegistersANewDeviceThenUpdatesTheKnownOne() throws Exception {
        HashMap<String, String> options = new HashMap<>();
        options.put("force-re-init", "true");
        int instances = server.getInstanceCount();
        init(options);
        assertEquals(instances + 1, server.getInstanceCount());

        InitTaskResult known = init(new HashMap<>());
        assertEquals(instances + 1, server.getInstanceCount());
        assertNotNull(known.timeDriftMS);
    }

    @Test
    public void initOfAKnownDeviceOfflineStillInitialises() throws Exception {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        init(new HashMap<>());
        assertTrue(SmartcardClient.isInitialised());
    }

    @Test
    public void statusTellsWhichServerIsDown() throws Exception {
        Handler<GetStatusTaskResult> good = new Handler<>();
        SmartcardClient.getStatus(context, good);
        assertEquals(enumConnectionStatus.GOOD, good.await().getConnectionStatus());

        server.setServiceUp(StandInServer.VIRCARDA, false);
        Handler<GetStatusTaskResult> noVirtual = new Handler<>();
        SmartcardClient.getStatus(context, noVirtual);
        assertEquals(enumConnectionStatus.NO_ONLINE_VIRTUAL, noVirtual.await().getConnectionStatus());
    }

    @Test
    public void schemeListAndOneScheme() {
        assertTrue(SmartcardClient.getSchemeList().getSchemeInfoList().size() >= 2);
        assertTrue(SmartcardClient.getSchemeList().getImageLibraryCount() > 0);
        assertEquals("CSCS", SmartcardClient.getScheme("cscs").getSchemeShortName());
    }

    @Test
    public void schemeUpdateFetchesAChangedScheme() throws Exception {
        server.editScheme("cscs", scheme -> scheme.addProperty("name", "Renamed scheme"));
        Handler<UpdateSchemeConfigTaskResult> handler = new Handler<>();
        SmartcardClient.updateSchemeConfig(context, handler);
        handler.await();
        assertEquals("Renamed scheme", SmartcardClient.getScheme("cscs").getSchemeName());
    }

    @Test
    public void validateATappedCardThenGetItsValidatedData() throws Exception {
        Handler<ValidateCardTaskResult> validate = new Handler<>();
        SmartcardClient.validateCard(context, validate, StandInIsoDepShadow.intentFor(StandInCard.load("cscs-1001")));
        ValidateCardTaskResult validated = validate.await();
        assertTrue(validated.isValid());

        Handler<GetValidatedCardDataTaskResult> data = new Handler<>();
        SmartcardClient.getValidatedCardData(context, data, validated);
        GetValidatedCardDataTaskResult cardData = data.await();
        assertTrue(cardData.isCardSyncRequired() || "cscs".equals(cardData.getCardData().scheme.identifier));
    }

    @Test
    public void readACardWithoutAndWithSync() throws Exception {
        ReadCardTaskResult offline = readCard("cscs-1001", enumSyncOption.NO_SYNC);
        assertEquals("cscs", offline.cardData.scheme.identifier);
        assertTrue(!offline.isCardSynced);

        ReadCardTaskResult synced = readCard("cscs-1001", enumSyncOption.SYNC);
        assertTrue(synced.isCardSynced);
        assertEquals("cscs", synced.cardData.scheme.identifier);
    }

    @Test
    public void readQrCodes() throws Exception {
        ReadCardByQRCodeTaskResult staticQr = readQr(server.getStaticQr("cscs-1001"), false);
        assertEquals(enumQRCodeReadResult.SUCCESS, staticQr.qrCodeReadResult);
        assertNotNull(staticQr.cardData);

        ReadCardByQRCodeTaskResult dynamic = readQr(server.dynamicQr("cscs-1001"), false);
        assertEquals(enumQRCodeReadResult.SUCCESS, dynamic.qrCodeReadResult);
        assertEquals("cscs", dynamic.cardData.scheme.identifier);

        assertEquals(enumQRCodeReadResult.QRCODE_EXPIRED,
                readQr(server.dynamicQr("cscs-1001", System.currentTimeMillis() - 11 * 60 * 1000), false).qrCodeReadResult);
        assertEquals(enumQRCodeReadResult.OFFLINE, readQr(server.dynamicQr("cscs-1001"), true).qrCodeReadResult);
    }

    @Test
    public void renderACardsFrontAndBack() throws Exception {
        ReadCardTaskResult read = readCard("cscs-1001", enumSyncOption.NO_SYNC);
        HashMap<String, String> renderData = new CSCSMetadata().getRenderData(read.cardData);
        Handler<RenderCardTaskResult> handler = new Handler<>();
        SmartcardClient.renderCard(context, handler, new RenderCardTaskParams("cscs", renderData));
        RenderCardTaskResult rendered = handler.await();
        assertNotNull(rendered.cardFront);
        assertNotNull(rendered.cardBack);
    }

    @Test
    public void citbCourseSearch() throws Exception {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("regno", "10012345");
        fields.put("surname", "Smith");
        Handler<IntegrationSearchTaskResult> handler = new Handler<>();
        SmartcardClient.integrationSearch(context, handler, new IntegrationSearchTaskParams("citb-ctr", "cscs", fields));
        String json = new String(Base64.decode(handler.await().getResponse(), Base64.DEFAULT));
        assertEquals("SSSTS", new Gson().fromJson(json, CITBCourseList.class).getCourses().get(0).getCourseCode());
    }
}
