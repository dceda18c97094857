package rpl.android.smartcard.metadata.cscs;

import rpl.android.cardrendertransform.models.CardRenderImage;
import rpl.android.cardrendertransform.models.CardRenderItem;
import rpl.android.smartcard.interfaces.IGetRenderDataResponse;

/**
 * Response used for a failed call: every getter returns null and GetSuccess returns false. Callers
 * can test success without checking getError.
 */
class CSCSGetRenderDataTask$2$1 implements IGetRenderDataResponse {
    final CSCSGetRenderDataTask$2 owner;

    CSCSGetRenderDataTask$2$1(CSCSGetRenderDataTask$2 cscsgetRenderDataTask2) {
        owner = cscsgetRenderDataTask2;
    }

    @Override
    public String GetLastUpdated() {
        return null;
    }

    @Override
    public CardRenderImage[] GetRenderImages() {
        return null;
    }

    @Override
    public CardRenderItem[] GetRenderItems() {
        return null;
    }

    @Override
    public Boolean GetSuccess() {
        return false;
    }
}
