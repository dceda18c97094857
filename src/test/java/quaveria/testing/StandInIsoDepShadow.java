package quaveria.testing;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import quaveria.standin.StandInData;
import quaveria.standin.card.StandInCard;

/**
 * Test glue for a tapped stand-in card: intentFor(card) is what the system delivers for it, and an
 * IsoDep got from its tag (this shadow: @Config(shadows = StandInIsoDepShadow.class)) sends its APDUs
 * to the card. Connecting and closing power-cycle the card.
 */
@Implements(IsoDep.class)
public class StandInIsoDepShadow extends ShadowIsoDep {

    private static final Map<String, StandInCard> CARDS = new HashMap<>();

    private Tag tag;

    /** A mock ISO-DEP tag with the card's id that reaches the card. */
    public static Tag tagFor(StandInCard card) {
        synchronized (CARDS) {
            CARDS.put(StandInData.hex(card.getUid()), card);
        }
        Bundle isoDep = new Bundle();
        isoDep.putByteArray("histbytes", card.getHistoricalBytes());
        return Tag.createMockTag(card.getUid(), new int[]{TagTechnology.ISO_DEP}, new Bundle[]{isoDep}, 0);
    }

    /** The intent of a tapped card: ACTION_TECH_DISCOVERED with its tag and id. */
    public static Intent intentFor(StandInCard card) {
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tagFor(card));
        intent.putExtra(NfcAdapter.EXTRA_ID, card.getUid());
        return intent;
    }

    private StandInCard card() throws IOException {
        synchronized (CARDS) {
            StandInCard card = tag == null ? null : CARDS.get(StandInData.hex(tag.getId()));
            if (card == null) {
                throw new IOException("Tag was lost.");
            }
            return card;
        }
    }

    @Implementation
    @Override
    protected void __constructor__(Tag tag) {
        this.tag = tag;
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        card().reset();
        super.connect();
    }

    @Implementation
    @Override
    protected void close() {
        try {
            card().reset();
        } catch (IOException ignored) {
            // a card gone from the field has nothing to reset
        }
        super.close();
    }

    @Implementation
    protected byte[] getHistoricalBytes() throws IOException {
        return card().getHistoricalBytes();
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        return card().transceive(data);
    }
}
