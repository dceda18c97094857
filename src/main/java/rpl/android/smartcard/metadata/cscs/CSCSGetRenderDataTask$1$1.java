package rpl.android.smartcard.metadata.cscs;

import rpl.android.cardrendertransform.models.CardRenderImage;
import rpl.android.cardrendertransform.models.CardRenderItem;
import rpl.android.smartcard.interfaces.IGetRenderDataResponse;

/**
 * View over a parsed response. GetSuccess is always true here, even if the response carries null
 * arrays. The other getters need a non-null response.
 */
class CSCSGetRenderDataTask$1$1 implements IGetRenderDataResponse {
    final CSCSGetRenderDataTask$1 owner;

    CSCSGetRenderDataTask$1$1(CSCSGetRenderDataTask$1 cscsgetRenderDataTask1) {
        owner = cscsgetRenderDataTask1;
    }

    @Override
    public String GetLastUpdated() {
        return owner.response.LastUpdated;
    }

    @Override
    public CardRenderImage[] GetRenderImages() {
        return owner.response.RenderImages;
    }

    @Override
    public CardRenderItem[] GetRenderItems() {
        return owner.response.RenderItems;
    }

    @Override
    public Boolean GetSuccess() {
        return true;
    }
}
