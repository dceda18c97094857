package uk.co.ixtetix.android.smartcard.sdk.implementation;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import uk.co.ixtetix.android.smartcard.sdk.common.CardData;
import uk.co.ixtetix.android.smartcard.sdk.common.CardDataBlock;

/**
 * Picks the scheme of a card whose AID several schemes share. Each candidate's resolver is a
 * regular expression looked for in the card's core data (block 0, as text); the first scheme, in
 * the map's order, whose resolver is found wins.
 */
public class CardSchemeResolver {

    private final LinkedHashMap<String, String> resolvers;
    private final CardData cardData;

    public CardSchemeResolver(LinkedHashMap<String, String> resolvers, CardData cardData) {
        this.resolvers = resolvers;
        this.cardData = cardData;
    }

    /**
     * The matching scheme's id, or null.
     */
    public String resolve() {
        CardDataBlock coreBlock = cardData.scheme.getDataBlock(0);
        if (coreBlock == null || coreBlock.data == null) {
            return null;
        }
        String coreData = new String(coreBlock.data, StandardCharsets.UTF_8);
        for (Map.Entry<String, String> resolver : resolvers.entrySet()) {
            if (Pattern.compile(resolver.getValue()).matcher(coreData).find()) {
                return resolver.getKey();
            }
        }
        return null;
    }
}
