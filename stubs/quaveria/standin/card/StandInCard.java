// Stand-in for a contactless JCOP smart card, which can't be had here: a card issued from
// quaveria/standin/data/cards.json that answers ISO 7816 APDUs as its readers send them: SELECT
// (card manager or applet; an applet answers its data checksum), GET DATA CPLC, GlobalPlatform SCP02
// INITIALIZE UPDATE / EXTERNAL AUTHENTICATE (it computes the card cryptogram and checks the host
// cryptogram and C-MAC), and its applets' data store commands (read, status, size, name, last
// updated; clear and write under an authenticated channel); the older card SDK also selects an applet
// by its legacyAid and asks for the last updated date and a garbage collection with no applet selected.
package quaveria.standin.card;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import quaveria.standin.StandInCrypto;
import quaveria.standin.StandInData;

public class StandInCard {

    private static final byte[] ISD_AID = StandInData.hex("A000000151000000");
    private static final int SW_OK = 0x9000;

    /** An applet on the card: its AID, load name, SCP02 keys and data stores. */
    static class Applet {
        byte[] aid;
        /** The AID the older card SDK selects this applet by, or null. */
        byte[] legacyAid;
        String name;
        boolean secured;
        int keySetVersion;
        byte[] encKey;
        byte[] macKey;
        Map<Integer, byte[]> stores;
    }

    private final byte[] uid;
    private final byte[] historicalBytes;
    private final byte[] cplc;
    private final List<Applet> applets = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long lastUpdated;
    private int sequenceCounter;

    // session state, cleared by reset()
    private Applet selected;
    private int selectedIndex = -1;
    private byte[] sessionEnc;
    private byte[] sessionMac;
    private byte[] hostChallenge;
    private byte[] cardChallenge;
    private boolean authenticated;

    private StandInCard(JsonObject card) {
        JsonObject keys = StandInData.load("keys").getAsJsonObject("scp02");
        JsonObject images = StandInData.load("images");
        uid = StandInData.hex(card.get("uid").getAsString());
        historicalBytes = StandInData.hex(card.get("historicalBytes").getAsString());
        cplc = StandInData.hex(card.get("cplc").getAsString());
        for (JsonElement element : card.getAsJsonArray("applets")) {
            JsonObject json = element.getAsJsonObject();
            JsonObject keySet = keys.getAsJsonObject(json.get("keySet").getAsString());
            Applet applet = new Applet();
            applet.aid = StandInData.hex(json.get("aid").getAsString());
            applet.legacyAid = json.has("legacyAid") ? StandInData.hex(json.get("legacyAid").getAsString()) : null;
            applet.name = json.get("name").getAsString();
            applet.secured = json.get("secured").getAsBoolean();
            applet.keySetVersion = keySet.get("keySetVersion").getAsInt();
            applet.encKey = StandInData.hex(keySet.get("enc").getAsString());
            applet.macKey = StandInData.hex(keySet.get("mac").getAsString());
            applet.stores = StandInData.stores(json, images);
            applets.add(applet);
        }
        lastUpdated = System.currentTimeMillis();
    }

    /** The card with this id in cards.json, as issued. */
    public static StandInCard load(String cardId) {
        JsonObject card = StandInData.find(StandInData.load("cards").getAsJsonArray("cards"), "id", cardId);
        if (card == null) {
            throw new IllegalArgumentException("No card " + cardId + " in cards.json");
        }
        return new StandInCard(card);
    }

    /** The tag id the reader sees. */
    public byte[] getUid() {
        return uid.clone();
    }

    public byte[] getHistoricalBytes() {
        return historicalBytes.clone();
    }

    /** Power cycle (reader connect or close): nothing selected, no secure channel. */
    public synchronized void reset() {
        selected = null;
        selectedIndex = -1;
        sessionEnc = null;
        authenticated = false;
    }

    /** A data store of the applet with this load name as the card holds it now, or null. */
    public synchronized byte[] getStore(String appletName, int index) {
        for (Applet applet : applets) {
            if (applet.name.equals(appletName)) {
                return applet.stores.get(index);
            }
        }
        return null;
    }

    public synchronized byte[] transceive(byte[] apdu) throws IOException {
        if (apdu == null || apdu.length < 4) {
            return sw(0x6700);
        }
        int cla = apdu[0] & 0xff;
        int ins = apdu[1] & 0xff;
        int p1 = apdu[2] & 0xff;
        int p2 = apdu[3] & 0xff;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xff))) : new byte[0];

        if (cla == 0x00 && ins == 0xA4) {
            return select(p1, p2, data);
        }
        if (cla == 0x80 && ins == 0xCA) {
            return getData(p1, p2);
        }
        if (cla == 0x80 && ins == 0x50) {
            return initializeUpdate(p1, data);
        }
        if (cla == 0x84 && ins == 0x82) {
            return externalAuthenticate(apdu, data);
        }
        if (cla != 0x80) {
            return sw(0x6E00);
        }
        // card-level: last updated date, garbage collection
        if (ins == 0x86) {
            return ok(lastUpdatedBytes());
        }
        if (ins == 0x26) {
            return sw(SW_OK);
        }
        if (selected == null) {
            return sw(0x6985);
        }
        switch (ins) {
            case 0x24: // read applet name
                return ok(selected.name.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            case 0x81: // read data: store p1, record p2
                return readRecord(p1, p2);
            case 0x83: // store status (p2 01) or size (p2 02)
                return storeInfo(p1, p2);
            case 0x80: // clear store
                return clearStore(p1);
            case 0x82: // write record
                return writeRecord(p1, p2, data);
            default:
                return sw(0x6D00);
        }
    }

    private byte[] select(int p1, int p2, byte[] aid) {
        if (p1 != 0x04) {
            return sw(0x6A86);
        }
        selected = null;
        sessionEnc = null;
        authenticated = false;
        if (aid.length == 0 || Arrays.equals(aid, ISD_AID)) {
            // the card manager
            selectedIndex = -1;
            return ok(StandInData.concat(StandInData.hex("6F10" + "8408"), ISD_AID, StandInData.hex("A5049F6501FF")));
        }
        // P2 00: first applet whose AID starts with the given bytes; 02: the next one after the last selected
        int start = 0;
        if (p2 == 0x02 && selectedIndex >= 0) {
            start = selectedIndex + 1;
        }
        for (int i = start; i < applets.size(); i++) {
            Applet applet = applets.get(i);
            if (applet.aid.length >= aid.length && Arrays.equals(Arrays.copyOf(applet.aid, aid.length), aid)
                    || Arrays.equals(applet.legacyAid, aid)) {
                selected = applet;
                selectedIndex = i;
                return ok(StandInData.checksum(applet.stores));
            }
        }
        // not found: a next-occurrence search still goes on from the applet last selected
        return sw(0x6A82);
    }

    private byte[] getData(int p1, int p2) {
        if (p1 != 0x9F || p2 != 0x7F) {
            return sw(0x6A88);
        }
        // CPLC is the card manager's
        return selected == null ? ok(cplc) : sw(0x6D00);
    }

    private byte[] initializeUpdate(int keyVersion, byte[] challenge) {
        if (selected == null) {
            return sw(0x6985);
        }
        if (challenge.length != 8) {
            return sw(0x6700);
        }
        if (keyVersion != 0 && keyVersion != selected.keySetVersion) {
            return sw(0x6A88);
        }
        authenticated = false;
        sequenceCounter = (sequenceCounter + 1) & 0xffff;
        byte[] counter = {(byte) (sequenceCounter >> 8), (byte) sequenceCounter};
        hostChallenge = challenge;
        cardChallenge = new byte[6];
        random.nextBytes(cardChallenge);
        sessionEnc = StandInCrypto.sessionKey(selected.encKey, 0x82, counter);
        sessionMac = StandInCrypto.sessionKey(selected.macKey, 0x01, counter);
        byte[] diversification = Arrays.copyOf(StandInData.concat(uid, cplc), 10);
        return ok(StandInData.concat(diversification, new byte[]{(byte) selected.keySetVersion, 0x02}, counter, cardChallenge,
                StandInCrypto.cardCryptogram(sessionEnc, hostChallenge, counter, cardChallenge)));
    }

    private byte[] externalAuthenticate(byte[] apdu, byte[] data) {
        if (sessionEnc == null) {
            return sw(0x6985);
        }
        byte[] counter = {(byte) (sequenceCounter >> 8), (byte) sequenceCounter};
        byte[] expectedHost = StandInCrypto.hostCryptogram(sessionEnc, counter, cardChallenge, hostChallenge);
        byte[] expectedMac = StandInCrypto.mac(sessionMac, Arrays.copyOf(apdu, 5 + 8));
        boolean valid = data.length == 16
                && Arrays.equals(Arrays.copyOf(data, 8), expectedHost)
                && Arrays.equals(Arrays.copyOfRange(data, 8, 16), expectedMac);
        sessionEnc = null;
        authenticated = valid;
        return sw(valid ? SW_OK : 0x6300);
    }

    private byte[] readRecord(int store, int record) {
        if (selected.secured && !authenticated) {
            return sw(0x6982);
        }
        byte[] bytes = selected.stores.get(store);
        if (bytes == null) {
            return sw(0x6A83);
        }
        int from = Math.min(bytes.length, record * StandInData.RECORD_SIZE);
        return ok(Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + StandInData.RECORD_SIZE)));
    }

    private byte[] storeInfo(int store, int what) {
        byte[] bytes = selected.stores.get(store);
        if (bytes == null) {
            return sw(0x6A83);
        }
        if (what == 0x02) {
            // one non-zero byte per record in use
            byte[] records = new byte[(bytes.length + StandInData.RECORD_SIZE - 1) / StandInData.RECORD_SIZE];
            Arrays.fill(records, (byte) 0x01);
            return ok(records);
        }
        byte[] checksum = StandInData.checksum(Map.of(store, bytes));
        return ok(new byte[]{(byte) store, 0, (byte) (bytes.length >> 8), (byte) bytes.length, 0, 0, 0, 0, checksum[0], checksum[1]});
    }

    private byte[] clearStore(int store) {
        if (!authenticated) {
            return sw(0x6982);
        }
        selected.stores.put(store, new byte[0]);
        lastUpdated = System.currentTimeMillis();
        return sw(SW_OK);
    }

    private byte[] writeRecord(int store, int record, byte[] data) {
        if (!authenticated) {
            return sw(0x6982);
        }
        byte[] bytes = selected.stores.getOrDefault(store, new byte[0]);
        int offset = record * StandInData.RECORD_SIZE;
        if (data.length > StandInData.RECORD_SIZE || offset > bytes.length) {
            return sw(0x6A84);
        }
        byte[] updated = Arrays.copyOf(bytes, Math.max(bytes.length, offset + data.length));
        System.arraycopy(data, 0, updated, offset, data.length);
        selected.stores.put(store, updated);
        lastUpdated = System.currentTimeMillis();
        return sw(SW_OK);
    }

    private byte[] lastUpdatedBytes() {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        utc.setTimeInMillis(lastUpdated);
        int year = utc.get(Calendar.YEAR);
        return new byte[]{(byte) (year >> 8), (byte) year, (byte) (utc.get(Calendar.MONTH) + 1), (byte) utc.get(Calendar.DAY_OF_MONTH),
                (byte) utc.get(Calendar.HOUR_OF_DAY), (byte) utc.get(Calendar.MINUTE), (byte) utc.get(Calendar.SECOND)};
    }

    private static byte[] ok(byte[] data) {
        return StandInData.concat(data, sw(SW_OK));
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }
}
